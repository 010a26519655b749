/*
 * Plays the Flutter host and the Dart side of the lock plugin. It enables Bluetooth, grants
 * location permission, attaches the plugin to the engine and an activity, and listens on the four
 * event channels. It then calls key and auth methods through the in-process messenger, printing
 * replies and events as they arrive. The plugin is attached to the engine before the activity and
 * detached in reverse order.
 */
package miwa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import miwa.lock.plugin.MiwaLockPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Example: plays the Flutter host and the Dart side of the lock plugin, printing each call and reply and each event. */
@RunWith(RobolectricTestRunner.class)
public class LockExample {
  /**
   * These are the event channels the test listens on; each gets its own listener that prints the
   * channel name with the event.
   */
  private static final String[] EVENTS = {"miwa_lock_plugin/bt_request_result",
      "miwa_lock_plugin/location_permission_result", "miwa_lock_plugin/receive_result",
      "miwa_lock_plugin/analytics_logs"};
  private final BinaryMessenger messenger = new BinaryMessenger();

  @Test
  public void run() {
    Application app = RuntimeEnvironment.getApplication();
    System.out.println("host: Bluetooth on, location permission declared and granted");
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    // The package manager counts a permission only when the app's manifest requests it.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    // setup() drives the activity through create, start and resume, so the plugin is attached to a
    // running activity.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    System.out.println("host: attach the plugin to the engine and the activity");
    MiwaLockPlugin plugin = new MiwaLockPlugin();
    plugin.onAttachedToEngine(new FlutterPluginBinding(app, messenger));
    ActivityPluginBinding activityBinding = new ActivityPluginBinding(activity);
    plugin.onAttachedToActivity(activityBinding);
    for (String channel : EVENTS) {
      System.out.println("dart: listen " + channel);
      messenger.listen(channel, null, event -> System.out.println("  event " + channel + ": " + event));
    }

    long now = System.currentTimeMillis();
    // Keys run from one hour before now (3_600_000 ms) to 24 hours after (86_400_000 ms), so now
    // falls inside. With now = 10_000_000, that is 6_400_000 to 96_400_000. The first addKey reply
    // is kept as the id for later calls.
    Object first = call("addKey", key("Room 101", 101, now - 3_600_000L, now + 86_400_000L));
    call("addKey", key("Room 102", 102, now - 3_600_000L, now + 86_400_000L));
    call("loadKeyData", null);
    call("getNgInfo", null);
    // The id comes back as a Long and is narrowed with intValue for the keyId argument; a null
    // reply would throw here.
    call("startAuth", Map.of("keyId", ((Long) first).intValue()));
    System.out.println("host: the lock library answers (it refuses: it holds no valid licence key)");
    // Running the main looper's queued tasks delivers the lock library's answer before getNgInfo
    // asks again.
    shadowOf(Looper.getMainLooper()).idle();
    call("getNgInfo", null);
    call("deleteKey", Map.of("keyId", ((Long) first).intValue()));
    call("loadKeyData", null);
    call("deleteAllKeys", null);

    System.out.println("host: permission result ACCESS_COARSE_LOCATION granted");
    // The permission result is fed through the activity binding, and its return value is printed
    // as whether anything handled it.
    System.out.println("  handled: " + activityBinding.onRequestPermissionsResult(1,
        new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
        new int[] {PackageManager.PERMISSION_GRANTED}));
    plugin.onDetachedFromActivity();
    plugin.onDetachedFromEngine(new FlutterPluginBinding(app, messenger));
  }

  private static Map<String, Object> key(String name, int room, long checkIn, long checkOut) {
    Map<String, Object> args = new HashMap<>();
    args.put("basic", "0102A0FF");
    args.put("ext1", "10ab");
    args.put("ext2", "");
    args.put("name", name);
    args.put("room", room);
    args.put("checkInMillis", checkIn);
    args.put("checkOutMillis", checkOut);
    return args;
  }

  private Object call(String method, Object args) {
    System.out.println("dart: invokeMethod " + method + " " + (args == null ? "" : args));
    // A one-element array carries the reply out of the callback. Only success sets it, so error
    // and notImplemented return null.
    Object[] reply = new Object[1];
    messenger.invokeMethod("miwa_lock_plugin/methods", method, args, new MethodChannel.Result() {
      @Override public void success(Object result) {
        System.out.println("  reply: " + result);
        reply[0] = result;
      }

      @Override public void error(String code, String message, Object details) {
        System.out.println("  error: " + code + " " + message);
      }

      @Override public void notImplemented() {
        System.out.println("  not implemented");
      }
    });
    return reply[0];
  }
}
