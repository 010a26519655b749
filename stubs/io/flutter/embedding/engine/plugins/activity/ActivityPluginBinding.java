/*
 * Stand-in for Flutter's ActivityPluginBinding (the host's type): the host activity, and the
 * permission results the host hands on to the listeners that plugins add.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;
import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
  private final Activity activity;
  private final List<RequestPermissionsResultListener> listeners = new ArrayList<>();

  public ActivityPluginBinding(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
    listeners.add(listener);
  }

  /** Host side: hands a permission result on until a listener takes it. */
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Stops at the first listener returning true; Flutter calls every listener and answers whether
    // any took it.
    for (RequestPermissionsResultListener listener : listeners) {
      if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
        return true;
      }
    }
    return false;
  }
}
