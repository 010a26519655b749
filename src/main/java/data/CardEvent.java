/*
 * Immutable wrapper around one byte array, which is returned as is without copying.
 */
package data;

/** Data the plugin reports for a file during an RF transaction. */
public class CardEvent {
    private final byte[] data;

    public CardEvent(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
