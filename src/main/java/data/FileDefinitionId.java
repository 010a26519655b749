/*
 * Value type over one string, compared by that string. String.valueOf keeps equals and hashCode
 * from throwing when the value is null.
 */
package data;

/** Id of the definition a file was made from. */
public class FileDefinitionId {
    private final String value;

    public FileDefinitionId(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileDefinitionId && String.valueOf(value).equals(((FileDefinitionId) o).value);
    }

    @Override
    public int hashCode() {
        return String.valueOf(value).hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
