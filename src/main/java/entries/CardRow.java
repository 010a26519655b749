package entries;

/** Row type of FileStore. */
public class CardRow {
}
