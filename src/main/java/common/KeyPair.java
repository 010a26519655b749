/*
 * Immutable pair of flags telling which RF interfaces are on; toString prints them as, for
 * example, BLE=true, HCE=false.
 */
package common;

/** The two RF interfaces: primary is BLE, secondary is NFC host card emulation. */
public class KeyPair {
    private final boolean primary;
    private final boolean secondary;

    public KeyPair(boolean primary, boolean secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean isSecondary() {
        return secondary;
    }

    @Override
    public String toString() {
        return "BLE=" + primary + ", HCE=" + secondary;
    }
}
