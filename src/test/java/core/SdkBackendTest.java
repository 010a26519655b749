/*
 * Runs SdkImpl end to end against a local BackendServer, with a Recorder as its card, event and
 * update listener. Each test gets a fresh server, which is stopped after it, and calls start to
 * create an SDK pointed at the server's URL. Calling start again gives a restarted SDK over the
 * same stored state, reporting into the same Recorder. register walks the two-step registration,
 * sending back the code the server sent to the user. The tests then check what each operation
 * leaves on the server and in local storage, including while the server is offline.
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
import android.os.Build;

import api.RegistrationParams;

import backendserver.BackendServer;

import common.KeyPair;

import data.CryptoParams;
import data.Preferences;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.NotificationChannel;

@RunWith(RobolectricTestRunner.class)
public class SdkBackendTest {
    private static final String USER = "alice@example.org";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created per test instance, so each test starts with an empty backend.
     */
    private final BackendServer server;
    private final Recorder r = new Recorder();

    public SdkBackendTest() throws Exception {
        server = new BackendServer("app", "key");
    }

    @After
    public void stop() {
        server.stop();
    }

    private SdkImpl start() throws Exception {
        // Every SDK a test starts, first or restarted, reports into the same Recorder.
        SdkImpl sdk = SdkImplTest.start(app, server.getUrl());
        sdk.setCardListener(r);
        sdk.setEventListener(r);
        sdk.setUpdateListener(r);
        return sdk;
    }

    private void register(SdkImpl sdk) throws Exception {
        sdk.startRegistration(USER, "push-1", Preferences.FCM, new KeyPair(false, true), new RegistrationParams(NotificationChannel.EMAIL));
        // The registration request must be answered OK before the server's code is sent back with
        // setToken.
        assertTrue(r.next("registered ").startsWith("registered OK"));
        sdk.setToken(server.codeSentTo(USER));
        assertTrue(r.next("registrationStatus").startsWith("registrationStatus OK"));
    }

    /**
     * Checks up to 100 times, 100 ms apart (about 10 s), then asserts once more, so a timeout
     * fails on the condition's last value.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    private void deploy(String id, long number) throws Exception {
        // The id is reused in definitionId, so files a and b differ in id, number and definition.
        server.deployFile(USER, new JSONObject().put("id", id).put("typeId", 3).put("number", number).put("definitionId", "def-" + id)
                .put("status", "DEPLOYED").put("properties", new JSONObject().put("color", "red")).put("data", "AQI="));
    }

    @Test
    public void registrationNeedsTheCodeTheServerSent() throws Exception {
        SdkImpl sdk = start();
        // Before a registration starts, the serial is empty.
        assertEquals("", sdk.getSerial());
        sdk.startRegistration(USER, "push-1", Preferences.FCM, new KeyPair(false, true), new RegistrationParams(NotificationChannel.SMS));
        assertTrue(r.next("registered ").startsWith("registered OK"));
        String tag = sdk.getSerial();
        assertFalse(tag.isEmpty());
        // A wrong code fails at the backend but leaves the registration pending, as the right code
        // succeeds afterwards.
        sdk.setToken("wrong");
        assertTrue(r.next("registrationStatus").startsWith("registrationStatus REGISTRATION_FAILED [GENERAL_ERROR, BACKEND_ERROR]"));
        assertFalse(sdk.isReady());
        sdk.setToken(server.codeSentTo(USER));
        assertTrue(r.next("registrationStatus").startsWith("registrationStatus OK"));
        assertTrue(sdk.isReady());
        assertTrue(server.isRegistered(USER));
        assertEquals("push-1", sdk.getPushToken());
        // Once registration completes, no pending one is left and getSerial throws.
        try {
            sdk.getSerial();
            fail();
        } catch (SdkException e) {
            assertEquals("No pending registration found", e.getMessage());
        }
        // A token with no pending registration fails in the SDK itself.
        sdk.setToken("123456");
        assertTrue(r.next("registrationStatus").contains("REGISTRATION_FAILED [GENERAL_ERROR, SDK_ERROR] no pending registration"));
        // A fresh start finds the stored registration and is ready at once.
        assertTrue(start().isReady());
    }

    @Test
    public void unregistrationWipesLocalState() throws Exception {
        SdkImpl sdk = start();
        // Unregistering before registering fails with SDK_NOT_REGISTERED.
        sdk.unregister();
        assertTrue(r.next("unregistered").startsWith("unregistered UNREGISTER_FAILED [SDK_NOT_REGISTERED"));
        register(sdk);
        deploy("a", 1);
        sdk.synchronize();
        r.next("synchronized");
        sdk.unregister();
        assertTrue(r.next("unregistered").startsWith("unregistered OK"));
        assertFalse(sdk.isReady());
        assertFalse(server.isRegistered(USER));
        // Both card lists are emptied, and a fresh start afterwards is not ready.
        assertTrue(sdk.listStoredCards().isEmpty());
        assertTrue(sdk.listAllCards().isEmpty());
        assertFalse(start().isReady());
    }

    @Test
    public void synchronisationBringsTheServersFilesAndAnUnresolvedFileForcesAFullUpdate() throws Exception {
        SdkImpl sdk = start();
        sdk.synchronize();
        assertTrue(r.next("synchronized").startsWith("synchronized SYNCHRONIZE_FAILED [SDK_NOT_REGISTERED"));
        register(sdk);
        deploy("a", 1);
        deploy("b", 2);
        sdk.synchronize();
        // ready comes before the synchronized result.
        assertEquals("ready", r.next("ready"));
        assertTrue(r.next("synchronized").startsWith("synchronized OK"));
        assertEquals(2, sdk.listStoredCards().size());

        // After a is activated and removed, a restart sees one stored card; synchronizing brings a
        // back, and a second synchronize keeps two with no duplicate.
        sdk.activateCard(sdk.getCard(new CryptoParams("a")));
        sdk.removeCard(sdk.getCard(new CryptoParams("a")));
        SdkImpl restarted = start();
        assertTrue(restarted.isReady());
        assertEquals(1, restarted.listStoredCards().size());
        restarted.synchronize();
        assertTrue(r.next("synchronized").startsWith("synchronized OK"));
        assertEquals(2, restarted.listStoredCards().size());
        restarted.synchronize();
        assertTrue(r.next("synchronized").startsWith("synchronized OK"));
        assertEquals(2, restarted.listStoredCards().size());
    }

    @Test
    public void deviceInfosAreStoredOnceTheServerTookThemAndRolledBackOtherwise() throws Exception {
        final SdkImpl sdk = start();
        register(sdk);
        server.setOffline(true);
        sdk.resendDeviceInfos();
        // After 500 ms the failed upload has left no version locally and no device info on the
        // server.
        Thread.sleep(500);
        assertNull(sdk.getVersion());
        assertEquals(0, server.deviceInfo(USER).length());
        server.setOffline(false);
        // Until the failed upload has been answered, a shutdown only queues; so it is repeated.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                sdk.synchronize();
                return Build.MODEL.equals(sdk.getVersion());
            }
        });
        assertEquals(Build.MODEL, server.deviceInfo(USER).getString("deviceName"));
        assertFalse(server.deviceInfo(USER).getBoolean("hce"));

        // With host card emulation now reported, the restarted SDK is waited on until its key pair
        // reports secondary, after which the server holds hce true.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        final SdkImpl restarted = start();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return restarted.getKeyPair().isSecondary();
            }
        });
        assertTrue(server.deviceInfo(USER).getBoolean("hce"));
    }

    @Test
    public void theStartAfterRegisteringSendsAndStoresTheDeviceInfos() throws Exception {
        register(start());
        // The next start after registering sends the device infos; the version is stored as the
        // model once the server has them.
        final SdkImpl restarted = start();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Build.MODEL.equals(restarted.getVersion());
            }
        });
        assertEquals(Build.MODEL, server.deviceInfo(USER).getString("deviceName"));
    }

    @Test
    public void aFailingServerKeepsTheLocalRegistration() throws Exception {
        SdkImpl sdk = start();
        register(sdk);
        server.setOffline(true);
        sdk.unregister();
        // With the server offline, unregistering fails with a communication error, and both the
        // SDK and the server keep the registration.
        assertTrue(r.next("unregistered").startsWith("unregistered UNREGISTER_FAILED [BACKEND_COMMUNICATION_ERROR, HTTP_ERROR]"));
        assertTrue(sdk.isReady());
        assertTrue(server.isRegistered(USER));
    }
}
