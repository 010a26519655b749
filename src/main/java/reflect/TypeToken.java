package reflect;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Represents a generic type {@code T}. Forces clients to create a
 * subclass of this class which enables retrieval the type information even at
 * runtime.
 *
 * <p>For example, to create a type literal for {@code List<String>}, you can
 * create an empty anonymous inner class:
 *
 * <pre>
 * TypeToken&lt;List&lt;String&gt;&gt; type = new TypeToken&lt;List&lt;String&gt;&gt;() {};
 * </pre>
 *
 */
public class TypeToken<T> {

  /**
   * Hash of type, taken once at construction; hashCode returns it without recomputing, which holds
   * because type is final.
   */
  final int hashCode;
  final Type type;
  final Class<? super T> rawType;

  /**
   * Constructs a new type literal. Derives represented class from type
   * parameter.
   *
   * <p>Clients create an empty anonymous subclass. Doing so embeds the type
   * parameter in the anonymous class's type hierarchy so we can reconstitute it
   * at runtime despite erasure.
   *
   */
  @SuppressWarnings("unchecked")
  protected TypeToken() {
    // Reads T from the anonymous subclass's generic superclass, so type must be set first; rawType
    // and hashCode below both read it.
    this.type = getSuperclassTypeParameter(getClass());
    this.rawType = (Class<? super T>) $Gson$Types.getRawType(type);
    this.hashCode = type.hashCode();
  }

  /**
   * Unsafe. Constructs a type literal manually.
   */
  @SuppressWarnings("unchecked")
  TypeToken(Type type) {
    // The given type is stored only after the null check and canonicalization, and rawType and
    // the hash are taken from this stored value.
    this.type = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(type));
    this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
    this.hashCode = this.type.hashCode();
  }

  /**
   * Returns the first type argument of the generic superclass of {@code subclass}.
   */
  static Type getSuperclassTypeParameter(Class<?> subclass) {
    Type superclass = subclass.getGenericSuperclass();
    // A raw subclass such as new TypeToken() {} has a plain Class superclass and carries no type
    // argument to read.
    if (superclass instanceof Class) {
      throw new RuntimeException("Missing type parameter.");
    }
    ParameterizedType parameterized = (ParameterizedType) superclass;
    // For a direct subclass of TypeToken<T>, index 0 is T, the only type argument.
    return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
  }

  /**
   * Returns a type literal for {@code type}.
   *
   */
  public static TypeToken<?> get(Type type) {
    // The type is known only at run time, so the token is typed with a wildcard.
    return new TypeToken<Object>(type);
  }

  /**
   * Returns a type literal for {@code type}.
   *
   */
  public static <T> TypeToken<T> get(Class<T> type) {
    return new TypeToken<T>(type);
  }

  /**
   * Returns the raw (non-generic) type for this type.
   */
  public final Class<? super T> getRawType() {
    return rawType;
  }

  /**
   * Gets underlying {@code Type} instance.
   */
  public final Type getType() {
    return type;
  }

  /**
   * Compares the specified object to this instance.
   */
  @Override public final boolean equals(Object o) {
    // Tokens compare by type alone, so a token from either constructor can equal one from the
    // other.
    return o instanceof TypeToken
        && $Gson$Types.equals(this.type, ((TypeToken<?>) o).type);
  }

  /**
   * Returns the hash code for this instance.
   */
  @Override public final int hashCode() {
    return this.hashCode;
  }

  /**
   * Returns a string representation for this type.
   */
  @Override public final String toString() {
    return $Gson$Types.typeToString(type);
  }
}
