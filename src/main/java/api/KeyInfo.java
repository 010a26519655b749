/*
 * Immutable value holder for one file entry. The constructor stores its six arguments as given,
 * and each getter returns its field, with no checks or copies. A caller that changes the
 * properties map or the data array therefore changes what every holder of this object sees.
 * toString leaves properties and data out.
 */
package api;

import common.CardIdentifier;

import data.FileDefinitionId;

import java.util.Map;

import sdk.FileStatus;

/** Describes one file: as the backend deploys it, and as listKeys reports it. */
public class KeyInfo {
    private final String id;
    private final CardIdentifier identifier;
    private final FileDefinitionId definitionId;
    private final FileStatus status;
    private final Map<String, String> properties;
    /**
     * Any field may be null; nothing here rejects one.
     */
    private final byte[] data;

    public KeyInfo(String id, CardIdentifier identifier, FileDefinitionId definitionId, FileStatus status,
                   Map<String, String> properties, byte[] data) {
        this.id = id;
        this.identifier = identifier;
        this.definitionId = definitionId;
        this.status = status;
        this.properties = properties;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public CardIdentifier getIdentifier() {
        return identifier;
    }

    public FileDefinitionId getDefinitionId() {
        return definitionId;
    }

    public FileStatus getStatus() {
        return status;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return id + " (" + identifier + ", " + status + ")";
    }
}
