/*
 * Value type pairing two longs. Equality needs both to match and the hash combines them, so it can
 * key hash maps and sets.
 */
package common;

/** Names a file as the plugin holds it: a type id and a number. */
public class CardIdentifier {
    private final long typeId;
    private final long number;

    public CardIdentifier(long typeId, long number) {
        this.typeId = typeId;
        this.number = number;
    }

    public long getTypeId() {
        return typeId;
    }

    public long getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CardIdentifier && ((CardIdentifier) o).typeId == typeId && ((CardIdentifier) o).number == number;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(typeId) * 31 + Long.hashCode(number);
    }

    @Override
    public String toString() {
        // Prints as typeId:number, for example 3:17.
        return typeId + ":" + number;
    }
}
