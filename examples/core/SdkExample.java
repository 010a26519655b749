/*
 * Plays the host app of the card SDK in two tests. One runs only local jobs: file updates,
 * queries, file settings, LC messages, interface activation and a simulated reader. The other runs
 * registration, synchronisation, device info and unregistration against a local BackendServer.
 * Both tests create, attach a context to and initialize an SdkImpl before anything else, then
 * register one PrintingListener for every listener role. Events are printed and queued as they
 * arrive, and await blocks the test until the expected one shows up, keeping the printed order in
 * step with the SDK's asynchronous work.
 */
package core;

import android.app.Application;
import android.content.pm.PackageManager;

import api.KeyInfo;
import api.KeyListener;
import api.RegistrationParams;

import backendserver.BackendServer;

import common.KeyPair;

import common.CardIdentifier;

import data.Card;
import data.CardQuery;
import data.CryptoParams;
import data.FileDefinitionId;
import data.Preferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import listener.CardListener;
import listener.CardDataListener;
import listener.ErrorListener;
import listener.EventListener;
import listener.ReaderListener;

import model.CardModeType;
import model.OperationCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import reader.ReaderDevice;

import sdk.CardData;
import sdk.FileRecord;
import sdk.FileStatus;
import sdk.IdType;
import sdk.KeyFormat;
import sdk.NfcState;
import sdk.NotificationChannel;
import sdk.Priority;
import sdk.Response;
import sdk.TransportType;

/** Example: plays the host app of the core SDK and prints each input and what comes back. */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    private static void print(String line) {
        System.out.println(line);
    }

    /** A listener that prints each event it hears. */
    static class PrintingListener implements CardDataListener, EventListener, CardListener, ReaderListener, ErrorListener {
        /**
         * Filled by the SDK's callbacks and drained by await; a LinkedBlockingQueue lets the
         * callbacks and the waiting test thread hand lines over across threads.
         */
        private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

        private void hear(String line) {
            print(line);
            heard.add(line);
        }

        /** Waits, at most ten seconds, for the next event whose line holds what. */
        void await(String what) throws InterruptedException {
            // Each poll waits up to ten seconds, so the limit restarts after every line taken.
            // Lines that do not match are taken and dropped, and a null from poll (a timeout) ends
            // the loop and throws.
            for (String line; (line = heard.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (line.contains(what)) {
                    return;
                }
            }
            throw new IllegalStateException("no event: " + what);
        }

        public void onRegistered(Response response) {
            hear("  event: registration started " + response);
        }

        public void onRegistrationStatus(Response response) {
            hear("  event: registration status " + response);
        }

        public void onUnregistered(Response response) {
            hear("  event: unregistered " + response);
        }

        public void onCardAdded(FileRecord record) {
            hear("  event: file added " + record);
        }

        public void onCardRead(FileRecord record, TransportType transport) {
            hear("  event: file read " + record.getId() + " over " + transport);
        }

        public void onCardFinished(FileRecord record, TransportType transport) {
            hear("  event: file finished " + record.getId() + " over " + transport);
        }

        public void onCardData(CardData data, FileRecord record, TransportType transport) {
            hear("  event: file data " + record.getId() + " " + Arrays.toString(data.getData()) + " over " + transport);
        }

        public void onCardUpdated(CardData data, FileRecord record, TransportType transport) {
            hear("  event: file updated " + record.getId() + " " + Arrays.toString(data.getData()) + " over " + transport);
        }

        public void onDetected(int count, TransportType transport) {
            hear("  event: reader detected over " + transport + ", " + count + " LC messages pending");
        }

        public void onIdStatus(long id, IdType type, int status, TransportType transport) {
            hear("  event: SAM " + id + " " + type + " status " + status + " over " + transport);
        }

        public void onKeyChanged(KeyFormat format, TransportType transport) {
            hear("  event: key changed " + format + " over " + transport);
        }

        public void onMessage(byte[] message, KeyFormat format, TransportType transport) {
            hear("  event: message " + Arrays.toString(message) + " " + format + " over " + transport);
        }

        public void onCardEvent(long id, IdType type, TransportType transport) {
            hear("  event: file transaction with SAM " + id + " " + type + " over " + transport);
        }

        public void onMobileTransaction(long id, IdType type, TransportType transport) {
            hear("  event: transaction with SAM " + id + " " + type + " over " + transport + " ended");
        }

        public void onHardwareStateChanged(TransportType transport, NfcState state) {
            hear("  event: " + transport + " " + state);
        }

        public void onSynchronized(Response response) {
            hear("  event: synchronized " + response);
        }

        public void onReady() {
            hear("  event: synchronisation started");
        }
    }

    /**
     * Builds a deployed file with identifier type 3 and the given number, definition id def-<id>,
     * one color property and content bytes. For example, file("a", 1, "red") gives identifier (3,
     * 1), the 3:1 the reader reads later.
     */
    private static KeyInfo file(String id, long number, String color) {
        return new KeyInfo(id, new CardIdentifier(3, number), new FileDefinitionId("def-" + id), FileStatus.DEPLOYED,
                Collections.singletonMap("color", color), ("content of " + id).getBytes());
    }

    /** Start-up and the local jobs (files, LC messages, RF interfaces, settings, events). */
    @Test
    public void localJobs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The HCE feature is switched on before the SDK is created and initialized, so it is
        // already reported when the SDK starts.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        SdkImpl sdk = new SdkImpl();
        print("input: create, attachContext, initialize(7, app, key, http://127.0.0.1:9/)");
        sdk.create();
        sdk.attachContext(app);
        // The id 7 given here is the same 7 later passed to activateInterface and to reader.meet.
        sdk.initialize(7L, "app", "key", "http://127.0.0.1:9/");
        print("  initialized: " + sdk.isInitialized() + ", registered: " + sdk.isReady() + ", interfaces: " + sdk.getSupportedInterfaces());
        PrintingListener listener = new PrintingListener();
        sdk.setUpdateListener(listener);
        sdk.setEventListener(listener);

        print("input: a file update with files a (red) and b (blue)");
        final List<KeyInfo> files = Arrays.asList(file("a", 1, "red"), file("b", 2, "blue"));
        // The update is passed as a full one holding exactly the two files, and one file added
        // event is awaited per file, so two awaits follow.
        sdk.handleFileUpdate(new KeyListener() {
            public boolean isFullUpdate() {
                return true;
            }

            public List<KeyInfo> getKeys() {
                return files;
            }
        });
        listener.await("file added");
        listener.await("file added");
        print("  files: " + sdk.listStoredCards());
        print("input: query files with color=red");
        // The query has a null first criterion and one property pair; only file a was built with
        // red.
        print("  found: " + sdk.listCardsByQuery(new CardQuery(null, Collections.singletonMap("color", "red"))));
        Card a = sdk.getCard(new CryptoParams("a"));
        print("input: activate a, disable it, set it to EXPRESS by default");
        sdk.activateCard(a);
        sdk.setCardEnabled(a, false);
        sdk.setCardMode(a, CardModeType.EXPRESS, true);
        print("  files: " + sdk.listStoredCards());

        print("input: queueLcMessage(01 02 03) for file a, then markLcMessagesPending");
        sdk.queueLcMessage(new byte[]{1, 2, 3}, OperationCallback.HCE, new CryptoParams("a"));
        // The message is queued first and marked pending after, then the pending list and the
        // counter are read back.
        sdk.markLcMessagesPending();
        print("  pending LC messages: " + sdk.getPendingLcMessages() + ", count " + sdk.getCounterValue());
        print("input: removePendingLcMessages");
        // The removal result is evaluated first and a fresh load second, so the load shows what is
        // left after removal.
        print("  removed: " + sdk.removePendingLcMessages() + ", pending now: " + sdk.loadPendingLcMessages());

        print("input: activateInterface over NFC");
        print("  activated: " + sdk.activateInterface(7, model.AccessMode.MobileAppIdMode, OperationCallback.HCE) + ", running: "
                + sdk.isRunning());
        // The reader and error listeners are set before the reader meets the phone, so events from
        // that exchange reach the same queue.
        sdk.setReaderListener(listener);
        sdk.setErrorListener(listener);
        print("input: a reader (SAM 77, set up for mobile app id 7) meets the phone over NFC, reads file 3:1 (a), writes"
                + " 09 09 to it, sends an encrypted message 05 06, a plain key change, and leaves");
        ReaderDevice reader = ReaderDevice.current();
        reader.meet("HCE", 77, 7);
        reader.access(3, 1, new byte[]{9, 9});
        reader.send(new byte[]{5, 6}, true);
        reader.changeKey(false);
        reader.leave();
        // Every line contains the empty string, so each await takes the next event whatever it
        // says; the loop therefore waits for ten events of any kind before going on.
        for (int i = 0; i < 10; i++) {
            listener.await("");
        }
        print("input: setBleOutputPower(LOW), deriveKey(challenge-1)");
        sdk.setBleOutputPower(Priority.LOW);
        print("  derived key: " + sdk.deriveKey("challenge-1"));
        // Each value is tried on its own. A refusal raises SdkException, whose response is
        // printed, and the loop moves on to the next value.
        for (int rssi : new int[]{-70, 200}) {
            print("input: setRssiThreshold(" + rssi + ")");
            try {
                sdk.setRssiThreshold(rssi);
                print("  accepted");
            } catch (SdkException e) {
                print("  refused: " + e.getResponse());
            }
        }
    }

    /** The backend jobs, against the stand-in server on localhost. */
    @Test
    public void backendJobs() throws Exception {
        // The server is built with the same app id and key passed to initialize below, and the
        // finally block stops it even when an await throws.
        BackendServer server = new BackendServer("app", "key");
        try {
            String user = "alice@example.org";
            SdkImpl sdk = new SdkImpl();
            print("input: create, attachContext, initialize(7, app, key, " + server.getUrl() + ")");
            sdk.create();
            sdk.attachContext(RuntimeEnvironment.getApplication());
            sdk.initialize(7L, "app", "key", server.getUrl());
            PrintingListener listener = new PrintingListener();
            sdk.setCardListener(listener);
            sdk.setEventListener(listener);
            sdk.setUpdateListener(listener);
            // The serial is printed in quotes so that an empty value still shows up in the output.
            print("  serial before registration: '" + sdk.getSerial() + "'");
            print("input: startRegistration(" + user + ", push-1, FCM, HCE, EMAIL)");
            sdk.startRegistration(user, "push-1", Preferences.FCM, new KeyPair(false, true), new RegistrationParams(NotificationChannel.EMAIL));
            listener.await("registration started");
            print("  serial: " + sdk.getSerial());
            print("input: setToken(000000), a wrong code");
            // A wrong code goes first and the code the server actually sent goes second. Each
            // setToken is followed by its own wait for a registration status event.
            sdk.setToken("000000");
            listener.await("registration status");
            // codeSentTo reads from the server the code it issued for this user during
            // startRegistration.
            String code = server.codeSentTo(user);
            print("input: setToken(" + code + "), the code the server sent");
            sdk.setToken(code);
            listener.await("registration status");
            print("  registered: " + sdk.isReady());

            print("input: the server deploys files s1 and s2; synchronize()");
            // Files s1 and s2 are deployed on the server with numbers 1 and 2 and zones 1 and 2.
            // synchronize then runs, and the synchronized event marks its end.
            for (int i = 1; i <= 2; i++) {
                server.deployFile(user, new JSONObject().put("id", "s" + i).put("typeId", 5).put("number", i)
                        .put("definitionId", "ticket").put("status", "DEPLOYED").put("properties", new JSONObject().put("zone", i))
                        .put("data", "AQID"));
            }
            sdk.synchronize();
            listener.await("synchronized");
            print("  files: " + sdk.listStoredCards());

            print("input: resendDeviceInfos()");
            sdk.resendDeviceInfos();
            // getVersion is polled every 100 ms up to 100 times, so the test waits at most about
            // ten seconds. If the value is still null, the test carries on and prints it.
            for (int i = 0; i < 100 && sdk.getVersion() == null; i++) {
                Thread.sleep(100);
            }
            print("  server holds: " + server.deviceInfo(user));
            print("  stored device name: " + sdk.getVersion() + ", firmware: " + sdk.getFirmwareVersion());

            print("input: unregister()");
            sdk.unregister();
            listener.await("unregistered");
            // isRegistered asks the server, so this line shows both the SDK's and the server's
            // side after unregistration.
            print("  registered: " + sdk.isReady() + ", files: " + sdk.listStoredCards() + ", server knows: " + server.isRegistered(user));
        } finally {
            server.stop();
        }
    }
}
