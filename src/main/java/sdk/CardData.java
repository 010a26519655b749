package sdk;

/** Data of a file reported during an RF transaction. */
public interface CardData {
  /** Get the data. */
  byte[] getData();
}
