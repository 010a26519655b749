/*
 * Stand-in for the reader / secure element device behind pluginimpl.PluginImpl (a device, not
 * rebuilt): it keeps the configuration values it is given and a small inbox of LC messages, and
 * computes every answer from its input with a key of its own (HMAC-SHA256). Its other input is a
 * reader meeting the phone over an RF interface: meet, then any access, send and changeKey, then
 * leave; the phone hears each step through its listener.
 */
package reader;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ReaderDevice {
    /** LC messages the device holds until an RF interface takes them. */
    public static final int INBOX_SIZE = 4;
    private static ReaderDevice current;

    private final Map<String, String> config = new HashMap<>();
    private final Deque<byte[]> inbox = new ArrayDeque<>();
    private final byte[] key;
    private Listener listener;
    private String rf;
    private long samId;

    /** What the phone hears of a reader that meets it over an RF interface ("BLE" or "HCE"). */
    public interface Listener {
        /** A reader with this SAM id, set up for the given project or mobile app id, is met. */
        void onReader(String rf, long samId, long readerId);

        /** The reader reads a file and, where written is not null, writes that data to it. */
        void onFileAccess(String rf, long samId, long typeId, long number, byte[] written);

        void onMessage(String rf, byte[] message, boolean encrypted);

        void onKeyChange(String rf, boolean encrypted);

        void onLeave(String rf, long samId);
    }

    private ReaderDevice(String serial) throws Exception {
        key = MessageDigest.getInstance("SHA-256").digest(serial.getBytes(StandardCharsets.UTF_8));
    }

    /** Connects to the device with the given serial; the last connected device stays reachable. */
    public static synchronized ReaderDevice connect(String serial) throws Exception {
        current = new ReaderDevice(serial);
        return current;
    }

    public static synchronized ReaderDevice current() {
        return current;
    }

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    /** A reader with the given SAM id, set up for readerId, meets the phone over rf. */
    public synchronized void meet(String rf, long samId, long readerId) {
        this.rf = rf;
        this.samId = samId;
        listener.onReader(rf, samId, readerId);
    }

    /** The reader met reads the file typeId:number, and writes it where written is not null. */
    public synchronized void access(long typeId, long number, byte[] written) {
        listener.onFileAccess(rf, samId, typeId, number, written);
    }

    public synchronized void send(byte[] message, boolean encrypted) {
        listener.onMessage(rf, message, encrypted);
    }

    public synchronized void changeKey(boolean encrypted) {
        listener.onKeyChange(rf, encrypted);
    }

    public synchronized void leave() {
        listener.onLeave(rf, samId);
    }

    public synchronized void configure(String name, String value) {
        config.put(name, value);
    }

    public synchronized String getConfig(String name) {
        return config.get(name);
    }

    /** Takes a message, or refuses it when the inbox is full. */
    public synchronized boolean accept(byte[] message) {
        if (inbox.size() >= INBOX_SIZE) {
            return false;
        }
        inbox.add(message.clone());
        return true;
    }

    /** Answers every held message with the first 8 bytes of its MAC, and empties the inbox. */
    public synchronized List<byte[]> drain() throws Exception {
        List<byte[]> answers = new ArrayList<>();
        while (!inbox.isEmpty()) {
            answers.add(Arrays.copyOf(mac(inbox.poll()), 8));
        }
        return answers;
    }

    /** Answers a challenge with the hex MAC of its text. */
    public synchronized String transceive(String challenge) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : mac(challenge.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public synchronized void reset() {
        inbox.clear();
    }

    private byte[] mac(byte[] input) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(input);
    }
}
