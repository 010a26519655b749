package core;

import android.app.Application;
import android.content.pm.PackageManager;

import api.KeyInfo;
import api.KeyListener;

import common.CardIdentifier;

import data.Card;
import data.CardQuery;
import data.CryptoParams;
import data.FileDefinitionId;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import listener.EventListener;
import listener.LegacyCardListener;

import model.CardModeType;
import model.OperationCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import sdk.FileRecord;
import sdk.FileStatus;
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
    static class PrintingListener implements LegacyCardListener, EventListener {
        public void onCardAdded(FileRecord record) {
            print("  event: file added " + record);
        }

        public void onCardRead(FileRecord record, TransportType transport) {
            print("  event: file read " + record.getId() + " over " + transport);
        }

        public void onCardFinished(FileRecord record, TransportType transport) {
            print("  event: file finished " + record.getId() + " over " + transport);
        }

        public void onSynchronized(Response response) {
            print("  event: synchronized " + response);
        }

        public void onReady() {
            print("  event: synchronisation started");
        }
    }

    private static KeyInfo file(String id, long number, String color) {
        return new KeyInfo(id, new CardIdentifier(3, number), new FileDefinitionId("def-" + id), FileStatus.DEPLOYED,
                Collections.singletonMap("color", color), ("content of " + id).getBytes());
    }

    /** Issue 3: start-up and the local jobs (files, LC messages, RF interfaces, settings, events). */
    @Test
    public void localJobs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        SdkImpl sdk = new SdkImpl();
        print("input: create, attachContext, initialize(7, app, key, http://127.0.0.1:9/)");
        sdk.create();
        sdk.attachContext(app);
        sdk.initialize(7L, "app", "key", "http://127.0.0.1:9/");
        print("  connected: " + sdk.isConnected() + ", registered: " + sdk.isReady() + ", interfaces: " + sdk.getCredentials());
        PrintingListener listener = new PrintingListener();
        sdk.setUpdateListener(listener);
        sdk.setEventListener(listener);

        print("input: a file update with files a (red) and b (blue)");
        final List<KeyInfo> files = Arrays.asList(file("a", 1, "red"), file("b", 2, "blue"));
        sdk.setKeyListener(new KeyListener() {
            public boolean isFullUpdate() {
                return true;
            }

            public List<KeyInfo> getKeys() {
                return files;
            }
        });
        Thread.sleep(200);
        print("  files: " + sdk.listStoredCards());
        print("input: query files with color=red");
        print("  found: " + sdk.listCardsByQuery(new CardQuery(null, Collections.singletonMap("color", "red"))));
        Card a = sdk.getCard(new CryptoParams("a"));
        print("input: activate a, disable it, set it to EXPRESS by default");
        sdk.activateCard(a);
        sdk.setCardEnabled(a, false);
        sdk.setCardMode(a, CardModeType.EXPRESS, true);
        print("  files: " + sdk.listStoredCards());
        print("input: the plugin reports a read of a over NFC");
        sdk.onCardUpdate(a, OperationCallback.HCE, 1, 2);
        Thread.sleep(200);

        print("input: encryptData(01 02 03) for file a, then init");
        sdk.encryptData(new byte[]{1, 2, 3}, OperationCallback.HCE, new CryptoParams("a"));
        sdk.init();
        print("  pending LC messages: " + sdk.getLogs() + ", count " + sdk.getCounterValue());
        print("input: getCardCount (removes the pending messages)");
        print("  removed: " + sdk.getCardCount() + ", pending now: " + sdk.getJsonLog());

        print("input: verifyAccess over NFC");
        print("  activated: " + sdk.verifyAccess(7, model.AccessMode.MobileAppIdMode, OperationCallback.HCE) + ", running: "
                + sdk.isRunning());
        print("input: setConfigListener(LOW), deriveKey(challenge-1)");
        sdk.setConfigListener(Priority.LOW);
        print("  derived key: " + sdk.deriveKey("challenge-1"));
        for (int rssi : new int[]{-70, 200}) {
            print("input: setLogLevel(" + rssi + ")");
            try {
                sdk.setLogLevel(rssi);
                print("  accepted");
            } catch (SdkException e) {
                print("  refused: " + e.getResponse());
            }
        }
    }
}
