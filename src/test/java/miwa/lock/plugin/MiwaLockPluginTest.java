/*
 * Exercises the lock plugin the way a Flutter app would. setUp attaches it to an engine and then
 * to an activity, listens on four event channels and collects each channel's values under its name
 * in events. call() invokes a method on the methods channel and reads the reply right after
 * invokeMethod returns, so the messenger must answer before returning. The tests cover key
 * storage, error replies, gating on Bluetooth and location permission, results arriving by
 * broadcast and through the main looper, the settings intent and permission results.
 */
package miwa.lock.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiwaLockPluginTest {
  /**
   * One day in milliseconds, used for check-in and check-out times.
   */
  private static final long DAY = 86_400_000L;
  private final BinaryMessenger messenger = new BinaryMessenger();
  private final Map<String, List<Object>> events = new HashMap<>();
  private Application app;
  private Activity activity;
  private ActivityPluginBinding binding;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    MiwaLockPlugin plugin = new MiwaLockPlugin();
    plugin.onAttachedToEngine(new FlutterPluginBinding(app, messenger));
    // The binding is kept so that permissionResultsReachTheLocationChannel can deliver results
    // through it.
    binding = new ActivityPluginBinding(activity);
    plugin.onAttachedToActivity(binding);
    for (String name : new String[] {"bt_request_result", "location_permission_result", "receive_result", "analytics_logs"}) {
      List<Object> sink = new ArrayList<>();
      events.put(name, sink);
      // Each channel appends its values to its own list, keyed by the short name without the
      // prefix.
      messenger.listen("miwa_lock_plugin/" + name, null, sink::add);
    }
  }

  /** Calls method with key/value pairs; gives the reply, "error: message" or "not implemented". */
  private Object call(String method, Object... keyValues) {
    Map<String, Object> args = new HashMap<>();
    // The arguments come as key, value pairs, so keyValues must have an even length.
    for (int i = 0; i < keyValues.length; i += 2) {
      args.put((String) keyValues[i], keyValues[i + 1]);
    }
    // The reply stays "no reply" if the plugin never answers.
    Object[] reply = {"no reply"};
    messenger.invokeMethod("miwa_lock_plugin/methods", method, args, new MethodChannel.Result() {
      @Override public void success(Object result) {
        reply[0] = result;
      }

      @Override public void error(String code, String message, Object details) {
        reply[0] = "error: " + message;
      }

      @Override public void notImplemented() {
        reply[0] = "not implemented";
      }
    });
    return reply[0];
  }

  private int addKey(String name, long checkIn, long checkOut) {
    // The plugin replies with a Long id, which is narrowed to int; basic, ext1 and ext2 are passed
    // as hex strings, and ext1 is empty.
    return ((Long) call("addKey", "basic", "0aFF", "ext1", "", "ext2", "01", "name", name, "room", 101,
        "checkInMillis", checkIn, "checkOutMillis", checkOut)).intValue();
  }

  @SuppressWarnings("unchecked")
  private List<Map<String, Object>> keys() {
    return (List<Map<String, Object>>) call("loadKeyData");
  }

  private void allowBluetoothAndLocation() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  private void broadcast(Intent intent) {
    // The action must match the plugin's receiver, and idling the main looper delivers the
    // broadcast before the assertions run.
    activity.sendBroadcast(intent.setAction("com.miwa.miwasppservice.action_notify"));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void addKeyKeepsFieldsAndDates() {
    int id = addKey("Suite", 1_000L, 2_000L);
    Map<String, Object> key = keys().get(0);
    assertEquals((long) id, key.get("id"));
    assertEquals("Suite", key.get("keyName"));
    assertEquals(101L, key.get("room"));
    assertEquals(1_000L, key.get("checkInMillis"));
    assertEquals(2_000L, key.get("checkOutMillis"));
  }

  @Test
  public void errorReplies() {
    // This call, with no checkOutMillis, is refused with "Wrong input".
    assertEquals("error: Wrong input", call("addKey", "basic", "00", "ext1", "00", "ext2", "00", "name", "x",
        "room", 1, "checkInMillis", 1L));
    assertEquals("error: Key ID is missing", call("startAuth"));
    assertEquals("error: Key ID is missing", call("deleteKey"));
    assertEquals("error: Room number is missing", call("startReceiving"));
    assertEquals("not implemented", call("openDoor"));
  }

  @Test
  public void deleteKeyAndDeleteAllKeys() {
    int first = addKey("a", 0L, DAY);
    addKey("b", 0L, DAY);
    // deleteKey returns true when it removed a key and false on a second call with the same id.
    assertEquals(true, call("deleteKey", "keyId", first));
    assertEquals(false, call("deleteKey", "keyId", first));
    assertEquals("b", keys().get(0).get("keyName"));
    assertNull(call("deleteAllKeys"));
    assertTrue(keys().isEmpty());
  }

  @Test
  public void deleteCheckOutOverKeysRemovesOnlyPassedCheckOuts() {
    long now = System.currentTimeMillis();
    // Only the key whose check-out has already passed is removed; the key checked in yesterday and
    // leaving tomorrow stays.
    addKey("gone", now - 2 * DAY, now - DAY);
    addKey("staying", now - DAY, now + DAY);
    call("deleteCheckOutOverKeys");
    List<Map<String, Object>> keys = keys();
    assertEquals(1, keys.size());
    assertEquals("staying", keys.get(0).get("keyName"));
  }

  @Test
  public void startAuthAndReceivingRefusedWithoutBluetoothOrLocation() {
    // Robolectric grants whatever the app's manifest asks for; a denial is made by taking it away.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .requestedPermissions = new String[0];
    // With Bluetooth off, startAuth returns false and sends 0 on bt_request_result without asking
    // for location.
    assertEquals(false, call("startAuth", "keyId", 1));
    assertEquals(List.of(0), events.get("bt_request_result"));
    assertTrue(events.get("location_permission_result").isEmpty());
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    // With Bluetooth on, the missing location permission makes startReceiving send 0 on the
    // location channel.
    assertEquals(false, call("startReceiving", "room", 101));
    assertEquals(List.of(0), events.get("location_permission_result"));
    assertEquals(List.of(Map.of("event", "start auth error", "error", "do not have enough permissions"),
        Map.of("event", "start receiving error", "error", "do not have enough permissions")),
        events.get("analytics_logs"));
  }

  @Test
  public void startAuthSendsTheLibraryResultCodeAndNgInfo() {
    allowBluetoothAndLocation();
    // There is no NG info before any auth attempt.
    assertNull(call("getNgInfo"));
    int id = addKey("valid", System.currentTimeMillis() - DAY, System.currentTimeMillis() + DAY);
    assertEquals(true, call("startAuth", "keyId", id));
    // The result arrives only after the main looper runs, as a "0x" hex string, and getNgInfo then
    // gives the same code as two digits without the prefix.
    shadowOf(Looper.getMainLooper()).idle();
    // The library stand-in holds no valid licence key of its own, so it refuses with its code 0x30.
    assertEquals(List.of("0x30"), events.get("receive_result"));
    assertEquals("30", ((Map<?, ?>) call("getNgInfo")).get("error"));
  }

  @Test
  public void startReceivingReportsItsResultUnlessStopped() {
    allowBluetoothAndLocation();
    assertEquals(true, call("startReceiving", "room", 101));
    // stopService, called before the looper runs, suppresses the pending result; a new
    // startReceiving reports it again.
    call("stopService");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(events.get("receive_result").isEmpty());
    call("startReceiving", "room", 101);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("0x30"), events.get("receive_result"));
  }

  @Test
  public void serviceResultForwardsAuthAndReceiveTypesOnly() {
    // Types 100 and 101 forward ext_result as upper-case two-digit hex, so 10 becomes 0x0A and 255
    // becomes 0xFF; type 7 and a missing type are ignored.
    broadcast(new Intent().putExtra("ext_notify_type", 100).putExtra("ext_result", 10));
    broadcast(new Intent().putExtra("ext_notify_type", 101).putExtra("ext_result", 255));
    broadcast(new Intent().putExtra("ext_notify_type", 7).putExtra("ext_result", 1));
    broadcast(new Intent().putExtra("ext_result", 1));
    assertEquals(List.of("0x0A", "0xFF"), events.get("receive_result"));
  }

  @Test
  public void showAppSettingOpensThisAppsDetails() {
    // The call replies null and starts the application details settings screen for this package.
    assertNull(call("showAppSetting"));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
    assertEquals("package:" + activity.getPackageName(), started.getDataString());
  }

  @Test
  public void permissionResultsReachTheLocationChannel() {
    String location = Manifest.permission.ACCESS_COARSE_LOCATION;
    // With request code 1, the location permission is handled: granted (0) sends 1 and denied (-1)
    // sends 0. Any other permission or an empty result is not handled.
    assertTrue(binding.onRequestPermissionsResult(1, new String[] {location}, new int[] {0}));
    assertTrue(binding.onRequestPermissionsResult(1, new String[] {location}, new int[] {-1}));
    assertFalse(binding.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {0}));
    assertFalse(binding.onRequestPermissionsResult(1, new String[0], new int[0]));
    assertEquals(List.of(1, 0), events.get("location_permission_result"));
  }
}
