/*
 * Keeps the given array by reference, without copying it; readFile fills it from decoded
 * preferences text.
 */
package plugin;

/** A file as the plugin holds it. */
public class PluginFile {
    private final byte[] data;

    public PluginFile(byte[] data) {
        this.data = data;
    }

    /** A file is available once the plugin holds its data. */
    public boolean isAvailable() {
        return data != null;
    }
}
