package listener;

/** Base of every listener the SDK takes. */
public interface AuthListener {
}
