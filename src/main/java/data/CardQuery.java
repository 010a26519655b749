/*
 * Filter used by file queries; both conditions must hold for a card to match.
 */
package data;

import java.util.Map;

import sdk.FileStatus;

/** Selects files by status and property values; a null part matches every file. */
public class CardQuery {
    private final FileStatus status;
    private final Map<String, String> properties;

    public CardQuery(FileStatus status, Map<String, String> properties) {
        this.status = status;
        this.properties = properties;
    }

    public boolean matches(Card card) {
        if (status != null && status != card.getStatus()) {
            return false;
        }
        // Every query pair must appear with an equal value among the card's properties, so {type:
        // x} matches {type: x, k: v}; an empty map matches every card.
        return properties == null || card.getProperties().entrySet().containsAll(properties.entrySet());
    }
}
