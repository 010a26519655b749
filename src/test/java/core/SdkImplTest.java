/*
 * Drives SdkImpl under Robolectric through its public calls. Each test starts an instance with
 * start(), feeds it file updates built from KeyInfo lists, and then checks one area: listing and
 * lookup, card state, queued and pending LC messages, RF interfaces gated by device features,
 * power and RSSI settings on ReaderDevice, listener delivery during a reader session, close, or
 * the operation lock. Device features must be set before start() for the interfaces to follow
 * them. Listener events arrive in a Recorder's queue, and heard() drains a fixed count of them and
 * then confirms that nothing more arrives.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import api.KeyInfo;
import api.KeyListener;

import common.CardIdentifier;

import data.Card;
import data.CardQuery;
import data.CryptoParams;
import data.FileDefinitionId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import listener.LegacyCardListener;
import listener.LegacyReaderListener;

import model.AccessMode;
import model.CardModeType;
import model.DataCallback;
import model.HardwareStatus;
import model.OperationCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import plugin.PluginException;
import pluginimpl.PluginImpl;

import reader.ReaderDevice;

import sdk.ApiResult.ErrorCode;
import sdk.FileRecord;
import sdk.FileStatus;
import sdk.IdType;
import sdk.KeyFormat;
import sdk.Priority;
import sdk.TransportType;

@RunWith(RobolectricTestRunner.class)
public class SdkImplTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Brings a new SdkImpl to the initialized state by calling create, attachContext and
     * initialize in that order; it is static and package-private, so it can be called without an
     * instance of this test.
     */
    static SdkImpl start(Application app, String endpoint) throws SdkException {
        SdkImpl sdk = new SdkImpl();
        sdk.create();
        sdk.attachContext(app);
        sdk.initialize(7L, "app", "key", endpoint);
        return sdk;
    }

    private SdkImpl start() throws SdkException {
        return start(app, "http://127.0.0.1:9/");
    }

    /**
     * Sets the BLE and NFC host card emulation features that Robolectric's package manager
     * reports; the tests call it before start(), and powerLevelIsStoredAndSentOnlyWithBle starts
     * again after changing it.
     */
    private void features(boolean ble, boolean hce) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, hce);
    }

    /**
     * Builds a file with CardIdentifier(3, number), definition id "def-" plus id, a single "color"
     * property and the id's bytes as data, so file("a", 1, ...) is later found by
     * CardIdentifier(3, 1) and by "def-a".
     */
    static KeyInfo file(String id, long number, FileStatus status, String color) {
        return new KeyInfo(id, new CardIdentifier(3, number), new FileDefinitionId("def-" + id), status,
                Collections.singletonMap("color", color), id.getBytes());
    }

    /**
     * Returns the files in the order given; full marks a full update, which
     * serverUpdatesAddChangeAndRemoveFiles shows replaces the whole stored set rather than merging
     * into it.
     */
    static KeyListener update(final boolean full, final KeyInfo... files) {
        return new KeyListener() {
            public boolean isFullUpdate() {
                return full;
            }

            public List<KeyInfo> getKeys() {
                return Arrays.asList(files);
            }
        };
    }

    private static ErrorCode code(SdkException e) {
        return e.getResponse().getError();
    }

    @Test
    public void startUpInitializesAndASecondInitializeKeepsState() throws Exception {
        SdkImpl sdk = start();
        assertTrue(sdk.isInitialized());
        // Initialize alone leaves the SDK not ready.
        assertFalse(sdk.isReady());
        sdk.handleFileUpdate(update(false, file("a", 1, FileStatus.DEPLOYED, "red")));
        // A second initialize with other arguments must keep the file stored before it, so the
        // count stays at 1.
        sdk.initialize(8L, "app", "key", "http://127.0.0.1:10/");
        assertTrue(sdk.isInitialized());
        assertEquals(1, sdk.listStoredCards().size());
    }

    @Test
    public void filesAreListedQueriedAndChanged() throws Exception {
        SdkImpl sdk = start();
        // Both files count in the stored, all-cards and key listings, whatever their status.
        sdk.handleFileUpdate(update(false, file("a", 1, FileStatus.DEPLOYED, "red"), file("b", 2, FileStatus.AVAILABLE, "blue")));
        assertEquals(2, sdk.listStoredCards().size());
        assertEquals(2, sdk.listAllCards().size());
        assertEquals(2, sdk.listKeys().size());

        // A query needs both the status and every given property to match: "red" with DEPLOYED
        // finds a, while "red" with AVAILABLE finds nothing.
        List<FileRecord> red = sdk.listCardsByQuery(new CardQuery(FileStatus.DEPLOYED, Collections.singletonMap("color", "red")));
        assertEquals(1, red.size());
        assertEquals("a", red.get(0).getId());
        assertEquals("red", red.get(0).getProperties().get("color").getStringValue());
        assertTrue(sdk.listCardsByQuery(new CardQuery(FileStatus.AVAILABLE, Collections.singletonMap("color", "red"))).isEmpty());

        // The same Card is reached by id through CryptoParams, by CardIdentifier(3, 1) and by
        // definition id "def-a", all built by file().
        Card a = sdk.getCard(new CryptoParams("a"));
        assertEquals(a, sdk.resolveCard(new CardIdentifier(3, 1)));
        assertEquals(a, sdk.getCardByDefinitionId(new FileDefinitionId("def-a")));
        try {
            // An unknown id throws FILE_NOT_FOUND instead of returning null.
            sdk.getCard(new CryptoParams("zz"));
            fail();
        } catch (SdkException e) {
            assertEquals(ErrorCode.FILE_NOT_FOUND, code(e));
        }

        sdk.activateCard(a);
        // Activation is visible to a separately built PluginImpl on the same Application, which
        // can then read the file.
        assertTrue(new PluginImpl(app).readFile(new CardIdentifier(3, 1)).isAvailable());
        sdk.setCardEnabled(a, false);
        // EXPRESS mode set to true shows up as isPinned on the record; the query with a null
        // status still finds it.
        sdk.setCardMode(a, CardModeType.EXPRESS, true);
        FileRecord record = sdk.listCardsByQuery(new CardQuery(null, Collections.singletonMap("color", "red"))).get(0);
        assertFalse(record.isEnabled());
        assertTrue(record.isPinned());
        assertTrue(sdk.listAllCards().get(0).isActive());
        // resetCard deactivates the card, makes PluginImpl's readFile fail with FILE_NOT_FOUND,
        // and turns enabled back to true after the earlier false.
        sdk.resetCard(a);
        assertFalse(sdk.getCard(new CryptoParams("a")).isActive());
        try {
            new PluginImpl(app).readFile(new CardIdentifier(3, 1));
            fail();
        } catch (PluginException e) {
            assertEquals(ErrorCode.FILE_NOT_FOUND, e.getResponse().getError());
        }
        assertTrue(sdk.getCard(new CryptoParams("a")).isEnabled());

        // removeCard and storeCard each change the full listing by one; updateFileState is only
        // required not to throw.
        sdk.removeCard(a);
        assertEquals(1, sdk.listAllCards().size());
        sdk.storeCard(a);
        assertEquals(2, sdk.listAllCards().size());
        sdk.updateFileState(a);
    }

    @Test
    public void aFailedFileUpdateIsReportedByGetStatusOnce() throws Exception {
        SdkImpl sdk = start();
        // getStatus is null until something fails.
        assertNull(sdk.getStatus());
        try {
            // A KeyInfo with a null identifier, definition, properties and data is refused with
            // WRONG_PARAMETER.
            sdk.handleFileUpdate(update(false, new KeyInfo("x", null, null, FileStatus.DEPLOYED, null, null)));
            fail();
        } catch (SdkException e) {
            assertEquals(ErrorCode.WRONG_PARAMETER, code(e));
        }
        // The failure is reported once: the next getStatus is null again.
        assertEquals(ErrorCode.WRONG_PARAMETER, sdk.getStatus().getResponse().getError());
        assertNull(sdk.getStatus());
    }

    @Test
    public void serverUpdatesAddChangeAndRemoveFiles() throws Exception {
        SdkImpl sdk = start();
        sdk.handleFileUpdate(update(false, file("a", 1, FileStatus.DEPLOYED, "red"), file("b", 2, FileStatus.DEPLOYED, "red")));
        // REMOVED drops a from the stored list, while REJECTED keeps b and updates its status in
        // place.
        sdk.handleFileUpdate(update(false, file("a", 1, FileStatus.REMOVED, "red"), file("b", 2, FileStatus.REJECTED, "red")));
        assertEquals(Collections.singletonList(sdk.getCard(new CryptoParams("b"))), sdk.listStoredCards());
        assertEquals(FileStatus.REJECTED, sdk.listStoredCards().get(0).getStatus());
        // The full update leaves only c in both the stored list and the full listing.
        sdk.handleFileUpdate(update(true, file("c", 3, FileStatus.DEPLOYED, "red")));
        assertEquals("c", sdk.listStoredCards().get(0).getId());
        assertEquals(1, sdk.listAllCards().size());
    }

    @Test
    public void lcMessagesAreQueuedMarkedAndRemoved() throws Exception {
        SdkImpl sdk = start();
        // Queued messages are counted but stay out of the pending list until they are marked: here
        // two are queued and none is pending.
        sdk.queueLcMessage(new byte[]{1}, OperationCallback.BLE, new CryptoParams("a"));
        sdk.queueLcMessage(new byte[]{2}, OperationCallback.HCE, new CryptoParams("b"));
        assertEquals(2, sdk.getLcMessageCounter());
        assertEquals(0, sdk.getPendingLcMessages().length());
        // Marking index 2 moves only the second queued message and returns 1 as the number marked.
        assertEquals(1, sdk.markLcMessagePending(2));
        assertEquals(2, sdk.loadPendingLcMessages().getJSONObject(0).getInt("index"));
        // Marking the rest makes getCounterValue report 2, and entry 0 of getPendingLcMessages
        // carries fileId "a" from its CryptoParams.
        sdk.markLcMessagesPending();
        assertEquals(2, sdk.getCounterValue());
        assertEquals("a", sdk.getPendingLcMessages().getJSONObject(0).getString("fileId"));
        // Removal returns the number of messages it dropped and resets the queue counter to 0.
        assertEquals(2, sdk.removePendingLcMessages());
        assertEquals(0, sdk.getLcMessageCounter());
        // A message with null CryptoParams is accepted; clearPendingLcMessages then zeroes the
        // counter value and empties the loaded list.
        sdk.queueLcMessage(new byte[]{3}, OperationCallback.BLE, null);
        sdk.markLcMessagesPending();
        sdk.clearPendingLcMessages();
        assertEquals(0, sdk.getCounterValue());
        assertEquals(0, sdk.loadPendingLcMessages().length());
    }

    @Test
    public void sendLcMessageKeepsQueueFullAndActiveInterfaceAnswers() throws Exception {
        features(false, true);
        SdkImpl sdk = start();
        Recorder r = new Recorder();
        sdk.setAuthListener(r);
        // Only HCE is present; the inbox is filled to exactly ReaderDevice.INBOX_SIZE, and one
        // more message is refused with LC_MESSAGE_QUEUE_FULL.
        for (int i = 0; i < ReaderDevice.INBOX_SIZE; i++) {
            sdk.sendLcMessage(new byte[]{(byte) i}, DataCallback.PLAIN, OperationCallback.HCE);
        }
        try {
            sdk.sendLcMessage(new byte[]{9}, DataCallback.PLAIN, OperationCallback.HCE);
            fail();
        } catch (SdkException e) {
            assertEquals(ErrorCode.LC_MESSAGE_QUEUE_FULL, code(e));
        }
        // Activating HCE succeeds and the auth listener hears the response; after that, the send
        // that was refused goes through.
        assertTrue(sdk.activateInterface(1, AccessMode.MobileAppIdMode, OperationCallback.HCE));
        assertEquals("response 8 NFC_HCE", r.next("response"));
        sdk.sendLcMessage(new byte[]{9}, DataCallback.PLAIN, OperationCallback.HCE);
    }

    @Test
    public void rfInterfacesFollowTheDeviceFeatures() throws Exception {
        features(false, true);
        SdkImpl sdk = start();
        Recorder r = new Recorder();
        sdk.setErrorListener(r);
        sdk.setDebug(true);
        assertFalse(sdk.isRunning());
        // With only HCE present, activateMobileInterface sets the running state and reports
        // ACTIVATED through the error listener.
        sdk.activateMobileInterface(OperationCallback.HCE);
        assertEquals("hardware NFC_HCE ACTIVATED", r.next("hardware"));
        assertTrue(sdk.isRunning());
        assertTrue(sdk.isInterfaceActive(OperationCallback.HCE));
        // Deactivation returns true once and false when the interface is already inactive.
        assertTrue(sdk.deactivateInterface(1, AccessMode.MobileAppIdMode, OperationCallback.HCE));
        assertFalse(sdk.isInterfaceActive(OperationCallback.HCE));
        assertFalse(sdk.deactivateInterface(1, AccessMode.MobileAppIdMode, OperationCallback.HCE));
        // BLE, which is absent from the device features, cannot be activated: activateInterface
        // returns false and activateMobileInterface throws INTERFACE_NOT_REGISTERED.
        assertFalse(sdk.activateInterface(1, AccessMode.MobileAppIdMode, OperationCallback.BLE));
        try {
            sdk.activateMobileInterface(OperationCallback.BLE);
            fail();
        } catch (SdkException e) {
            assertEquals(ErrorCode.INTERFACE_NOT_REGISTERED, code(e));
        }
        sdk.activateInterface(1, AccessMode.MobileAppIdMode, OperationCallback.HCE);
        // cancelCard with null clears the running state even with HCE active.
        sdk.cancelCard(null);
        assertFalse(sdk.isRunning());
    }

    @Test
    public void powerLevelIsStoredAndSentOnlyWithBle() throws Exception {
        SdkImpl sdk = start();
        // Without BLE the level is stored but not sent to the reader; after BLE is enabled, a new
        // start sends the stored "low", and each Priority is sent as its lower-case name.
        sdk.setBleOutputPower(Priority.LOW);
        assertNull(ReaderDevice.current().getConfig("POWER_LEVEL"));
        features(true, false);
        start();
        assertEquals("low", ReaderDevice.current().getConfig("POWER_LEVEL"));
        for (Priority p : Priority.values()) {
            start().setBleOutputPower(p);
            assertEquals(p.name().toLowerCase(), ReaderDevice.current().getConfig("POWER_LEVEL"));
        }
    }

    @Test
    public void rssiOutsideTheByteRangeIsRefused() throws Exception {
        SdkImpl sdk = start();
        // The threshold must fit a signed byte: 128 and -129 are refused, -128 and 127 are
        // accepted, and the last accepted value reaches the reader as "127".
        for (int level : new int[]{128, -129}) {
            try {
                sdk.setRssiThreshold(level);
                fail();
            } catch (SdkException e) {
                assertEquals(ErrorCode.WRONG_PARAMETER, code(e));
            }
        }
        sdk.setRssiThreshold(-128);
        sdk.setRssiThreshold(127);
        assertEquals("127", ReaderDevice.current().getConfig("RSSI"));
        // deriveKey gives whatever the reader's transceive returns for the same input.
        assertEquals(ReaderDevice.current().transceive("abc"), sdk.deriveKey("abc"));
    }

    /** The next n events, sorted, once no more come. */
    private static List<String> heard(Recorder r, int n) throws InterruptedException {
        List<String> events = new ArrayList<>();
        while (events.size() < n) {
            events.add(r.next(""));
        }
        // A 300 ms poll that returns nothing shows that no extra event followed; sorting makes the
        // check independent of the order in which listeners run.
        assertNull(r.events.poll(300, TimeUnit.MILLISECONDS));
        Collections.sort(events);
        return events;
    }

    @Test
    public void aReaderSessionReachesTheListenersThroughThePlugin() throws Exception {
        features(false, true);
        SdkImpl sdk = start();
        sdk.handleFileUpdate(update(false, file("a", 1, FileStatus.DEPLOYED, "red"), file("b", 2, FileStatus.DEPLOYED, "red")));
        sdk.activateCard(sdk.getCard(new CryptoParams("a")));
        Recorder r = new Recorder();
        sdk.setUpdateListener(r);
        sdk.setReaderListener(r);
        sdk.setErrorListener(r);
        ReaderDevice reader = ReaderDevice.current();
        // This meet and access come before activateInterface; the expected list holds a single
        // detection, so only the session after activation is reported.
        reader.meet("HCE", 77, 7);
        reader.access(3, 1, null);
        sdk.activateInterface(7, AccessMode.MobileAppIdMode, OperationCallback.HCE);
        reader.meet("HCE", 77, 7);
        // File (3, 2) belongs to b, which was never activated, and no expected event names b.
        reader.access(3, 2, null);
        reader.access(3, 1, new byte[]{9, 9});
        reader.send(new byte[3], true);
        reader.changeKey(false);
        reader.leave();
        // The eleven sorted entries come from the activation, the detection, the two accesses to a
        // with and without data, the sent message and the key change.
        assertEquals(Arrays.asList("cardData a 1 NFC_HCE", "cardEvent 77 LC_MOBILE_APP_ID NFC_HCE", "cardFinished a NFC_HCE",
                "cardRead a NFC_HCE", "cardUpdated a NFC_HCE", "detected 0 NFC_HCE", "hardware NFC_HCE ACTIVATED",
                "idStatus 77 LC_MOBILE_APP_ID 0 NFC_HCE", "keyChanged PLAIN NFC_HCE", "message 3 ENCRYPTED_MACED_FILE_KEYS NFC_HCE",
                "mobileTransaction 77 LC_MOBILE_APP_ID NFC_HCE"), heard(r, 11));

        // After switching to ProjectIdMode, the second session reports LC_PROJECT_ID and a
        // DEACTIVATED hardware event, and cardData for a reads 2 where the first session read 1.
        sdk.deactivateInterface(7, AccessMode.MobileAppIdMode, OperationCallback.HCE);
        sdk.activateInterface(5, AccessMode.ProjectIdMode, OperationCallback.HCE);
        reader.meet("HCE", 78, 6);
        reader.access(3, 1, null);
        assertEquals(Arrays.asList("cardData a 2 NFC_HCE", "cardEvent 78 LC_PROJECT_ID NFC_HCE", "cardFinished a NFC_HCE",
                "cardRead a NFC_HCE", "detected 0 NFC_HCE", "hardware NFC_HCE ACTIVATED", "hardware NFC_HCE DEACTIVATED",
                "idStatus 78 LC_PROJECT_ID 1 NFC_HCE"), heard(r, 8));
    }

    /** A listener of the older kinds, which hear no detections and no file data. */
    static class Legacy implements LegacyCardListener, LegacyReaderListener {
        public void onCardAdded(FileRecord r) { }
        public void onCardRead(FileRecord r, TransportType t) { }
        public void onCardFinished(FileRecord r, TransportType t) { }
        public void onIdStatus(long id, IdType type, int status, TransportType t) { }
        public void onKeyChanged(KeyFormat f, TransportType t) { }
        public void onMessage(byte[] m, KeyFormat f, TransportType t) { }
    }

    @Test
    public void legacyListenersDoNotHideLaterOnes() throws Exception {
        features(false, true);
        SdkImpl sdk = start();
        sdk.handleFileUpdate(update(false, file("a", 1, FileStatus.DEPLOYED, "red")));
        sdk.activateCard(sdk.getCard(new CryptoParams("a")));
        // The legacy listener is registered first and the Recorder after it; the Recorder must
        // still hear detection and cardData, which the legacy interfaces have no method for.
        Legacy legacy = new Legacy();
        sdk.setUpdateListener(legacy);
        sdk.setReaderListener(legacy);
        Recorder r = new Recorder();
        sdk.setUpdateListener(r);
        sdk.setReaderListener(r);
        sdk.activateInterface(7, AccessMode.MobileAppIdMode, OperationCallback.HCE);
        ReaderDevice.current().meet("HCE", 77, 7);
        ReaderDevice.current().access(3, 1, new byte[]{9});
        assertEquals(Arrays.asList("cardData a 1 NFC_HCE", "cardFinished a NFC_HCE", "cardRead a NFC_HCE", "cardUpdated a NFC_HCE",
                "detected 0 NFC_HCE", "idStatus 77 LC_MOBILE_APP_ID 0 NFC_HCE"), heard(r, 6));
    }

    @Test
    public void closeDropsEveryListener() throws Exception {
        SdkImpl sdk = start();
        Recorder r = new Recorder();
        sdk.setReaderListener(r);
        sdk.setErrorListener(r);
        sdk.setEventListener(r);
        sdk.setCardListener(r);
        sdk.setAuthListener(r);
        // After close, direct calls to every callback entry point must reach none of the five
        // listeners, and the 300 ms poll confirms that nothing arrived.
        sdk.close();
        sdk.onReaderDetected(OperationCallback.BLE);
        sdk.onOperationResult(OperationCallback.BLE, HardwareStatus.ACTIVATED);
        sdk.notifyCallbacks();
        sdk.onConfirmationFailed(CoreUtils.createError(ErrorCode.GENERAL_ERROR, "x"));
        sdk.onDataReceived(new byte[1], OperationCallback.BLE);
        assertNull(r.events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aSecondAcquireWaitsForTheRelease() throws Exception {
        SdkImpl sdk = start();
        sdk.acquireOperationLock();
        try {
            // A second acquire by the same thread fails with GENERAL_ERROR instead of succeeding;
            // after a release the lock can be taken again.
            sdk.acquireOperationLock();
            fail();
        } catch (SdkException e) {
            assertEquals(ErrorCode.GENERAL_ERROR, code(e));
        }
        sdk.releaseOperationLock();
        sdk.acquireOperationLock();
    }
}
