/*
 * Mutable holder of a file's identity and local state. The id, identifier and definition id never
 * change. Status, properties and data are replaced by server updates, while the active, enabled,
 * mode and default flags are set by local calls. Equality and hash use only the id, so a list
 * lookup with a probe card of the same id finds the held instance.
 */
package data;

import common.CardIdentifier;

import java.util.HashMap;
import java.util.Map;

import model.CardModeType;

import sdk.FileStatus;

/** A file the SDK holds, with its local state. Two cards are equal when their ids are. */
public class Card {
    private final String id;
    private final CardIdentifier cardId;
    private final FileDefinitionId definitionId;
    private FileStatus status;
    private Map<String, String> properties;
    private byte[] data;
    private boolean active;
    /**
     * A new card starts inactive, enabled, in STANDARD mode and not the default.
     */
    private boolean enabled = true;
    private CardModeType mode = CardModeType.STANDARD;
    private boolean defaultMode;

    public Card(String id, CardIdentifier cardId, FileDefinitionId definitionId, FileStatus status,
                Map<String, String> properties, byte[] data) {
        this.id = id;
        this.cardId = cardId;
        this.definitionId = definitionId;
        this.status = status;
        // Null properties or data become an empty map and an empty array, so a freshly built card
        // never holds nulls; the setters below do not repeat this.
        this.properties = properties == null ? new HashMap<String, String>() : properties;
        this.data = data == null ? new byte[0] : data;
    }

    public String getId() {
        return id;
    }

    public CardIdentifier getCardId() {
        return cardId;
    }

    public FileDefinitionId getDefinitionId() {
        return definitionId;
    }

    public FileStatus getStatus() {
        return status;
    }

    public void setStatus(FileStatus status) {
        this.status = status;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public byte[] getData() {
        // The array itself is returned, not a copy, so changes made through it reach the card.
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public CardModeType getMode() {
        return mode;
    }

    public void setMode(CardModeType mode) {
        this.mode = mode;
    }

    public boolean isDefaultMode() {
        return defaultMode;
    }

    public void setDefaultMode(boolean defaultMode) {
        this.defaultMode = defaultMode;
    }

    @Override
    public boolean equals(Object o) {
        // The id must be non-null here, since equals and hashCode call methods on it.
        return o instanceof Card && id.equals(((Card) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        // Example: c1 (3:17, REMOVED, disabled, STANDARD default) for an inactive, disabled
        // default card.
        return id + " (" + cardId + ", " + status + (active ? ", active" : "") + (enabled ? "" : ", disabled") + ", " + mode
                + (defaultMode ? " default" : "") + ")";
    }
}
