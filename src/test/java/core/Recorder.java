/*
 * Records every callback of the SDK's listener interfaces as one line of text in a blocking queue,
 * so a test on another thread can wait for the event it expects with next. Each line starts with a
 * word naming the callback, followed by ids, lengths, types or the string form of the response.
 */
package core;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import listener.CardListener;
import listener.CardDataListener;
import listener.ErrorListener;
import listener.EventListener;
import listener.KeyListener;
import listener.ReaderListener;

import sdk.CardData;
import sdk.FileRecord;
import sdk.IdType;
import sdk.KeyFormat;
import sdk.NfcState;
import sdk.Response;
import sdk.TransportType;

/** A listener of every kind that records each call as a line of text. */
class Recorder implements CardListener, CardDataListener, ReaderListener, ErrorListener, EventListener, KeyListener {
    /**
     * Unbounded and thread-safe: callbacks may add from any thread while next blocks on it.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private void add(String event) {
        events.add(event);
    }

    /** The next event that starts with the prefix, skipping others; fails after 10 s. */
    String next(String prefix) throws InterruptedException {
        // One 10 s deadline covers the whole search. Each poll waits for the time left, and at
        // least 1 ms, so it still waits once the deadline is near. Events that don't match are
        // taken off the queue and lost, so a later next never sees them.
        long end = System.currentTimeMillis() + 10000;
        for (String e; (e = events.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
            if (e.startsWith(prefix)) {
                return e;
            }
        }
        // Reached when a poll times out with no event left.
        throw new AssertionError("no event " + prefix);
    }

    public void onRegistered(Response r) { add("registered " + r); }
    public void onRegistrationStatus(Response r) { add("registrationStatus " + r); }
    public void onUnregistered(Response r) { add("unregistered " + r); }
    public void onCardAdded(FileRecord r) { add("cardAdded " + r.getId()); }
    public void onCardRead(FileRecord r, TransportType t) { add("cardRead " + r.getId() + " " + t); }
    public void onCardFinished(FileRecord r, TransportType t) { add("cardFinished " + r.getId() + " " + t); }
    /**
     * Only the length of the data is recorded, not its bytes; onMessage and onResponse do the
     * same.
     */
    public void onCardData(CardData d, FileRecord r, TransportType t) { add("cardData " + r.getId() + " " + d.getData().length + " " + t); }
    public void onCardUpdated(CardData d, FileRecord r, TransportType t) { add("cardUpdated " + r.getId() + " " + t); }
    public void onIdStatus(long id, IdType type, int status, TransportType t) { add("idStatus " + id + " " + type + " " + status + " " + t); }
    public void onKeyChanged(KeyFormat f, TransportType t) { add("keyChanged " + f + " " + t); }
    public void onMessage(byte[] m, KeyFormat f, TransportType t) { add("message " + m.length + " " + f + " " + t); }
    public void onDetected(int count, TransportType t) { add("detected " + count + " " + t); }
    public void onCardEvent(long id, IdType type, TransportType t) { add("cardEvent " + id + " " + type + " " + t); }
    public void onMobileTransaction(long id, IdType type, TransportType t) { add("mobileTransaction " + id + " " + type + " " + t); }
    public void onHardwareStateChanged(TransportType t, NfcState s) { add("hardware " + t + " " + s); }
    public void onSynchronized(Response r) { add("synchronized " + r); }
    public void onReady() { add("ready"); }
    public void onResponse(byte[] r, TransportType t) { add("response " + r.length + " " + t); }
}
