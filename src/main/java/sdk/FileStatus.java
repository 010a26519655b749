/*
 * Lists file states with codes 0 to 7 in declaration order, and gives each one a lowercase,
 * space-separated label through toString.
 */
package sdk;

/**
 * Enum with File status values.
 */
public enum FileStatus {

         /** AVAILABLE. */
         AVAILABLE(0),
         /** DEPLOY_IN_PROGRESS. */
         DEPLOY_IN_PROGRESS(1),
         /** DEPLOYED. */
         DEPLOYED(2),
         /** REMOVE_IN_PROGRESS. */
         REMOVE_IN_PROGRESS(3),
         /** REMOVED. */
         REMOVED(4),
         /** REQUEST ADD. */
         REQUEST_ADD(5),
         /** REQUEST REMOVE. */
         REQUEST_REMOVE(6),
         /** REJECTED. */
         REJECTED(7);

  private int code;
  FileStatus(int i) {
    code = i;
  }
  
  @Override
  public String toString() {
    // The label is chosen by the stored number rather than by the constant. The default branch
    // runs only for a code outside 0 to 7, and no declared constant has such a code.
    switch (code) {
      case 0:
        return "available";
      case 1:
        return "deploy in progress";
      case 2:
        return "deployed";
      case 3:
        return "remove in progress";
      case 4:
        return "removed";
      case 5:
        return "request add";
      case 6:
        return "request remove";
      case 7:
        return "rejected";
      default: 
        return "unknown file status";
    }
  }
}
