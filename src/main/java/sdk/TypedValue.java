package sdk;

/** Property entry returned as part of files' metadata. */
public interface TypedValue {
  /** Get key string. */
  String getKey();

  /** Get long value. */
  Long getLongValue();

  /** Get string value. */
  String getStringValue();
}
