/*
 * Checks TypeToken: capturing a generic type from an anonymous subclass, refusing a raw subclass
 * with "Missing type parameter.", and equality between tokens built from a Type, a Class or a
 * subclass. Tokens for the same type must be equal and hash alike.
 */
package reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class TypeTokenTest {
  @Test
  public void capturesGenericTypeOfAnonymousSubclass() {
    TypeToken<Map<String, List<Integer>>> token = new TypeToken<Map<String, List<Integer>>>() {};
    assertEquals(Map.class, token.getRawType());
    // getType is a ParameterizedType whose first argument is String, and toString writes the
    // nested arguments in full, separated by ", ".
    assertEquals(String.class, ((ParameterizedType) token.getType()).getActualTypeArguments()[0]);
    assertEquals("java.util.Map<java.lang.String, java.util.List<java.lang.Integer>>",
        token.toString());
  }

  @Test
  @SuppressWarnings("rawtypes")
  public void rawSubclassIsRefused() {
    // A raw anonymous subclass has no type argument to read, so its construction throws.
    RuntimeException e = assertThrows(RuntimeException.class, () -> new TypeToken() {});
    assertEquals("Missing type parameter.", e.getMessage());
  }

  @Test
  public void tokensFromClassTypeAndSubclassCompareByType() {
    TypeToken<List<String>> captured = new TypeToken<List<String>>() {};
    TypeToken<?> fromType = TypeToken.get(captured.getType());
    assertEquals(captured, fromType);
    assertEquals(captured.hashCode(), fromType.hashCode());
    assertEquals(List.class, fromType.getRawType());

    TypeToken<String> fromClass = TypeToken.get(String.class);
    assertEquals(new TypeToken<String>() {}, fromClass);
    assertEquals(String.class, fromClass.getRawType());
    // Tokens for String and for List<String> must not compare equal.
    assertNotEquals(fromClass, captured);
  }
}
