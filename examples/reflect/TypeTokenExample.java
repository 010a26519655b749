/*
 * Builds a TypeToken for a nested generic type and reads back its raw type and Type. It then
 * rebuilds a token from that Type, compares the two, and finally makes one from a plain class.
 */
package reflect;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Example: plays a caller of TypeToken and prints each input and what comes back. */
@RunWith(RobolectricTestRunner.class)
public class TypeTokenExample {
  @Test
  public void run() {
    System.out.println("input: new TypeToken<Map<String, List<Integer>>>() {}");
    // The trailing {} creates an anonymous subclass, so Map<String, List<Integer>> is recorded in
    // its generic superclass and survives erasure at run time.
    TypeToken<Map<String, List<Integer>>> token = new TypeToken<Map<String, List<Integer>>>() {};
    System.out.println("token: " + token + ", raw type: " + token.getRawType().getName());
    Type type = token.getType();
    System.out.println("input: TypeToken.get(" + type + ")");
    TypeToken<?> fromType = TypeToken.get(type);
    System.out.println("equal to the first: " + fromType.equals(token));
    System.out.println("input: TypeToken.get(String.class)");
    System.out.println("token: " + TypeToken.get(String.class));
  }
}
