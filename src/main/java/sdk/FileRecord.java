package sdk;

import java.util.Map;

/**
 * Public interface of SDK returned as final result for a file request.
 */
public interface FileRecord {
  /** Get File ID. */
  String getId();
  /** Get properties as map of <key,value> pairs. */
  Map<String, TypedValue> getProperties();
  /** Check if file state is valid. */
  boolean isEnabled();
  /** Check if file is pinned. */
  boolean isPinned();
  /** Get file state. */
  FileStatus getStatus();
  /** Get file size. */
  long getSize();
  /** Get file content. */
  byte[] getData();
}
