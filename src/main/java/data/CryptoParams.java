/*
 * Immutable wrapper of one file id, which file lookups compare against card ids.
 */
package data;

/** Names the file an LC message or a lookup is about. */
public class CryptoParams {
    private final String fileId;

    public CryptoParams(String fileId) {
        this.fileId = fileId;
    }

    public String getFileId() {
        return fileId;
    }

    @Override
    public String toString() {
        return "file " + fileId;
    }
}
