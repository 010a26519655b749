/*
 * Adapts internal Card and CardEvent objects to the sdk.FileRecord and sdk.CardData interfaces by
 * returning anonymous views. Properties and the data array are captured once, at conversion time,
 * and each property string becomes a TypedValue. The other FileRecord getters read the Card on
 * every call, so later changes to its id, status, enabled flag or default mode show through, while
 * property edits do not.
 */
package mapping;

import data.Card;
import data.CardEvent;

import java.util.LinkedHashMap;
import java.util.Map;

import sdk.CardData;
import sdk.FileRecord;
import sdk.FileStatus;
import sdk.TypedValue;

/** Turns the SDK's own file types into the sdk.* views that listeners and callers get. */
public final class CardConverter {
    private CardConverter() {
    }

    /** Returns null for a null card. */
    public static FileRecord toFileRecord(final Card card) {
        if (card == null) {
            return null;
        }
        // LinkedHashMap keeps the card's own property iteration order.
        final Map<String, TypedValue> properties = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : card.getProperties().entrySet()) {
            properties.put(e.getKey(), toTypedValue(e.getKey(), e.getValue()));
        }
        // Read once here; getSize and getData both use this captured array.
        final byte[] data = card.getData();
        return new FileRecord() {
            public String getId() {
                return card.getId();
            }

            public Map<String, TypedValue> getProperties() {
                return properties;
            }

            public boolean isEnabled() {
                return card.isEnabled();
            }

            public boolean isPinned() {
                // Pinned is the card's default mode flag.
                return card.isDefaultMode();
            }

            public FileStatus getStatus() {
                return card.getStatus();
            }

            public long getSize() {
                return data.length;
            }

            public byte[] getData() {
                return data;
            }

            @Override
            public String toString() {
                return "FileRecord " + getId() + " " + getStatus() + " " + properties.values() + (isEnabled() ? "" : " disabled")
                        + (isPinned() ? " pinned" : "") + ", " + getSize() + " bytes";
            }
        };
    }

    /** A property is a long where its text is a number, else a string. */
    private static TypedValue toTypedValue(final String key, final String value) {
        Long number;
        try {
            // Examples: "42" gives long 42 and no string; "4a" or "99999999999999999999", past the
            // long range, gives the string; a null value fails parsing and leaves both null.
            number = Long.valueOf(value);
        } catch (NumberFormatException e) {
            number = null;
        }
        final Long longValue = number;
        return new TypedValue() {
            public String getKey() {
                return key;
            }

            public Long getLongValue() {
                return longValue;
            }

            public String getStringValue() {
                // Exactly one of the two getters is non-null unless the text itself was null.
                return longValue == null ? value : null;
            }

            @Override
            public String toString() {
                // Prints the raw text, so "+7" shows as written even though its long value is 7.
                return key + "=" + value;
            }
        };
    }

    /** Returns null when the event carries no data. */
    public static CardData toCardData(final CardEvent event) {
        // A null event and an event without data both give null, so callers never get an empty
        // CardData.
        if (event == null || event.getData() == null) {
            return null;
        }
        final byte[] data = event.getData();
        return new CardData() {
            public byte[] getData() {
                return data;
            }

            @Override
            public String toString() {
                return "CardData " + data.length + " bytes";
            }
        };
    }
}
