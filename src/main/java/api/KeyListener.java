package api;

import java.util.List;

/** A file update from the backend, handed to the file manager. */
public interface KeyListener {
    /** True when the update lists every file of the registration, so files it leaves out are gone. */
    boolean isFullUpdate();

    /** The files updated; a file with status REMOVED is dropped. */
    List<KeyInfo> getKeys();
}
