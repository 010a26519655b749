package plugin;

import common.CardIdentifier;

/** A file as the plugin holds it. */
public class PluginFile {
    private final CardIdentifier identifier;
    private final byte[] data;

    public PluginFile(CardIdentifier identifier, byte[] data) {
        this.identifier = identifier;
        this.data = data;
    }

    public CardIdentifier getIdentifier() {
        return identifier;
    }

    /** A file is available once the plugin holds its data. */
    public boolean isAvailable() {
        return data != null;
    }
}
