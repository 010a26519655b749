/*
 * Bridges a Flutter app to a BLE lock client and a local key store, using one method channel and
 * four event channels. Dart calls land in onMethodCall, which checks the arguments and dispatches
 * to helpers. Some helpers read or write keys through KeyDatabaseHelper and KeyRecord. Others
 * start or stop BleClient after Bluetooth and location checks. BLE results arrive later as
 * broadcasts, become hex codes and go to the receive_result stream, while many steps also report
 * progress or errors to the analytics stream. Calls that need the activity require
 * onAttachedToActivity to have run, because they read the activity field that binding sets and
 * unbinding clears.
 */
package miwa.lock.plugin

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log

import androidx.core.content.ContextCompat

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener

import com.miwa.alv2core.ble.BleClient

import hex.HexUtils

import java.util.Calendar
import java.util.Locale

import storage.KeyDatabaseHelper
import storage.KeyRecord
import storage.LockStatus


class MiwaLockPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, RequestPermissionsResultListener {
    private lateinit var methodChannel: MethodChannel

    private lateinit var btRequestChannel: EventChannel
    private lateinit var locationPermissionChannel: EventChannel
    private lateinit var receiveResultChannel: EventChannel
    private lateinit var analyticsChannel: EventChannel

    /**
     * Each sink is set in onListen and cleared in onCancel of its channel, so it is null while
     * Dart has no subscriber, and any send through ?. is silently dropped. eventSink belongs to
     * the analytics_logs channel and resultCodeSink to receive_result, not to channels matching
     * their names.
     */
    private var resultCodeSink: EventChannel.EventSink? = null
    private var btRequestSink: EventChannel.EventSink? = null
    private var locationPermissionSink: EventChannel.EventSink? = null
    private var eventSink: EventChannel.EventSink? = null

    /**
     * Set by bindActivity and cleared by unbindActivity. The database helpers, the permission
     * checks and the settings intent all read it, so they only work while an activity is attached.
     */
    private var activity: Activity? = null
    private lateinit var bleClient: BleClient

    /**
     * Registered in bindActivity for ACTION_NOTIFY_APP broadcasts; every intent it receives goes
     * straight to handleServiceResult.
     */
    private val resultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            handleServiceResult(intent)
        }
    }


    /**
     * Reads the notification type and the result code from the extras, and each defaults to -1
     * when absent. Type 100 forwards the code. Type 101 also logs the key id when the code is 0,
     * then forwards the code. Any other type is only logged. Exceptions are caught and reported to
     * the analytics stream instead of escaping onReceive.
     */
    private fun handleServiceResult(resultIntent: Intent) {
        try {
            eventSink?.success(mapOf("event" to "service result"))
            val notifyType = resultIntent.getIntExtra(EXT_NOTIFY_TYPE, -1)
            Log.d(TAG, String.format(Locale.US, "Result Type = %d", notifyType))
            val resultCode = resultIntent.getIntExtra(EXT_RESULT, -1)
            Log.d(TAG, String.format(Locale.US, "Result Code = %02x", resultCode))
            when (notifyType) {
                100 -> {
                    sendResultCode(resultCode)
                }
                101 -> {
                    if (resultCode == 0) {
                        val keyId = resultIntent.getLongExtra(EXT_KEY_ID, 0)
                        Log.d(TAG, "Received key with id = $keyId")
                    }
                    sendResultCode(resultCode)
                }
                else -> {}
            }
        } catch (e: Throwable) {
            eventSink?.success(mapOf("event" to "service result error", "error" to e.toString(), "errorMessage" to e.message))
        }
    }

    private fun sendResultCode(resultCode: Int) {
        try {
            eventSink?.success(mapOf("event" to "handle result code", "data" to mapOf("code" to resultCode)))
            // Prints 0x plus at least two uppercase hex digits: 5 becomes "0x05" and 171 becomes
            // "0xAB". The -1 default from a missing extra becomes "0xFFFFFFFF", because %X prints
            // the two's-complement bits of a negative int.
            val hexString = String.format(Locale.US, "0x%02X", resultCode)
            resultCodeSink?.success(hexString)
            Log.d(TAG, "Result code: $hexString")
        } catch (e: Throwable) {
            eventSink?.success(mapOf("event" to "handle result code error", "error" to e.toString(), "errorMessage" to e.message))
        }
    }


    /**
     * Decodes the three hex strings to bytes, builds a KeyRecord with name, room and
     * check-in/check-out dates, inserts it and returns the value that insert returns. Errors from
     * decoding or from the database are not caught here, so they propagate out of onMethodCall.
     */
    private fun addKey(basicHexString: String, ext1HexString: String, ext2HexString: String, name: String, room: Long, checkInMillis: Long, checkOutMillis: Long): Long {
        val basic = HexUtils.hexToByte(basicHexString)
        val ext1 = HexUtils.hexToByte(ext1HexString)
        val ext2 = HexUtils.hexToByte(ext2HexString)

        // The calendar only converts epoch millis to Date; each setCheckIn/setCheckOut date equals
        // its millis argument, because timeInMillis is set right before each read of time.
        val calendar = Calendar.getInstance()
        calendar.clear()

        // use closes the helper when the block exits, including through the return inside it.
        KeyDatabaseHelper(activity).use { dbHelper ->

            val newKey = KeyRecord(basic, ext1, ext2)

            newKey.setKeyName(name)
            newKey.setRoom(room)
            calendar.timeInMillis = checkInMillis
            newKey.setCheckIn(calendar.time)
            calendar.timeInMillis = checkOutMillis
            newKey.setCheckOut(calendar.time)

            return newKey.insert(dbHelper.writableDatabase)
        }
    }


    /**
     * Lists every stored key and flattens each one into a map of plain values that the channel
     * codec can carry; Date fields become epoch millis through time. The same list is also sent to
     * the analytics stream. Any failure is reported there and yields an empty list, so the return
     * value alone does not tell an error from an empty store.
     */
    private fun loadKeyData(): List<HashMap<String, Any>> {
        try {
            eventSink?.success(mapOf("event" to "load key data"))
            KeyDatabaseHelper(activity).use { dbHelper ->
                val keys = KeyRecord.list(dbHelper.readableDatabase)
                val resultList = ArrayList<HashMap<String, Any>>(keys.size)
                for (key in keys) {
                    val item = hashMapOf<String, Any>(
                        "id" to key.getId(),
                        "keyName" to key.getKeyName(),
                        "checkInMillis" to key.getCheckIn().time,
                        "checkOutMillis" to key.getCheckOut().time,
                        "staffCode" to key.getStaffCode(),
                        "staffLevel" to key.getStaffLevel(),
                        "room" to key.getRoom(),
                        "room2" to key.getRoom2(),
                        "pos" to key.getPos()
                    )

                    resultList += item
                }

                eventSink?.success(mapOf("event" to "load key data", "keys" to resultList))

                return resultList
            }
        } catch (e: Throwable) {
            eventSink?.success(mapOf("event" to "load key data error", "error" to e.toString(), "errorMessage" to e.message))
            return emptyList()
        }
    }

    /**
     * Returns true only when KeyRecord.find locates the id and the record is deleted; an unknown
     * id gives false. The finally block closes the helper on both paths and when an exception is
     * thrown.
     */
    private fun deleteKey(keyId: Long): Boolean {
        val dbHelper = KeyDatabaseHelper(activity)

        try {
            val db = dbHelper.writableDatabase
            val key = KeyRecord.find(db, keyId)

            if (key != null) {
                key.delete(db)
                Log.d(TAG, "Key with ID " + keyId + " has been deleted")
                return true
            }

            Log.d(TAG, "Cannot delete key with ID $keyId")
            return false
        } finally {
            dbHelper.close()
        }
    }

    /**
     * The rule for which keys are removed lives in KeyRecord.deleteCheckOutOver. This method only
     * opens a writable database and closes the helper afterwards.
     */
    private fun deleteCheckOutOverKeys() {
        val dbHelper = KeyDatabaseHelper(activity)

        try {
            val db = dbHelper.writableDatabase
            KeyRecord.deleteCheckOutOver(db)
        } finally {
            dbHelper.close()
        }
    }

    private fun deleteAllKeys() {
        val dbHelper = KeyDatabaseHelper(activity)

        try {
            val db = dbHelper.writableDatabase
            KeyRecord.deleteAll(db)
        } finally {
            dbHelper.close()
        }
    }

    private fun hasPermissions(): Boolean {
        // `!= true` treats the null result for a missing adapter the same as false. Location is
        // checked only after Bluetooth passes, so no location event is emitted while Bluetooth is
        // off or missing.
        val hasBluetooth = checkBluetoothAdapter()

        if (hasBluetooth != true) {
            return false
        }

        val hasLocationPermission = checkLocationPermission()

        if (!hasLocationPermission) {
            return false
        }

        return true
    }

    // Returns null when the device has no Bluetooth adapter at all
    private fun checkBluetoothAdapter(): Boolean? {
        // Without an activity this returns false before emitting anything, and hasPermissions then
        // never reaches checkLocationPermission, which dereferences activity. Otherwise
        // btRequestSink receives 3 for a missing adapter (result null), 1 for enabled (result
        // true) or 0 for disabled (result false).
        if (activity?.applicationContext == null) {
            return false
        }

        val bluetoothManager = ContextCompat.getSystemService(activity!!.applicationContext, BluetoothManager::class.java)
        val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter

        if (bluetoothAdapter == null) {
            Log.d(TAG, "Bluetooth adapter is missing")
            btRequestSink?.success(3)
            return null
        } else if (bluetoothAdapter.isEnabled) {
            Log.d(TAG, "Bluetooth adapter enabled")
            btRequestSink?.success(1)
        } else {
            btRequestSink?.success(0)
            return false
        }

        return true
    }

    private fun checkLocationPermission(): Boolean {
        // Only ACCESS_COARSE_LOCATION is checked. On denial the method emits 0 on the location
        // stream and leaves requesting the permission to the caller.
        val permissionGranted = activity!!.packageManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, activity!!.packageName) == PackageManager.PERMISSION_GRANTED

        if (permissionGranted) {
            return true
        }

        locationPermissionSink?.success(0)

        return false
    }

    /**
     * Returns false only when the permission checks fail. Once BleClient.startAuth is reached the
     * result is true even if it throws, and the exception is reported only on the analytics
     * stream. The numeric arguments are fixed here rather than passed from Dart.
     */
    private fun startAuth(keyId: Long): Boolean {
        if (!hasPermissions()) {
            eventSink?.success(mapOf("event" to "start auth error", "error" to "do not have enough permissions"))
            return false
        }

        try {
            eventSink?.success(mapOf("event" to "start auth"))
            bleClient.startAuth(keyId, -70, -65, 10 * 1000)
        } catch (e: Throwable) {
            eventSink?.success(mapOf("event" to "start auth error", "error" to e.toString(), "errorMessage" to e.message))
        }
        return true
    }

    /**
     * Errors from BleClient.stop are reported to analytics and swallowed, so the Dart call always
     * completes with null.
     */
    private fun stopService() {
        try {
            eventSink?.success(mapOf("event" to "stop service"))
            bleClient.stop()
        } catch (e: Throwable) {
            eventSink?.success(mapOf("event" to "stop service error", "error" to e.toString(), "errorMessage" to e.message))
        }
    }

    /**
     * Same contract as startAuth: false only for failed permission checks, true once
     * BleClient.startReceiving has been tried, whether or not it threw.
     */
    private fun startReceiving(room: Long): Boolean {
        if (!hasPermissions()) {
            eventSink?.success(mapOf("event" to "start receiving error", "error" to "do not have enough permissions"))
            return false
        }

        try {
            eventSink?.success(mapOf("event" to "start receiving"))
            bleClient.startReceiving(room, -70, 10 * 1000)
        } catch (e: Throwable) {
            eventSink?.success(mapOf("event" to "start receiving error", "error" to e.toString(), "errorMessage" to e.message))
        }
        return true
    }

    /**
     * Returns null when LockStatus reports error code 0. Otherwise it returns the lock status
     * fields, with the date as epoch millis.
     */
    private fun getNgInfo(): HashMap<String, Any>? {
        val lockStatus = LockStatus.get(activity)

        if (lockStatus.getErrorCode() != 0) {
            // %2X pads to width 2 with a space, not a zero: error code 10 becomes " A" and 255
            // becomes "FF".
            val errorHex = String.format(Locale.US, "%2X", lockStatus.getErrorCode())

            return hashMapOf(
                "error" to errorHex,
                "lockType" to lockStatus.getLockType(),
                "room" to lockStatus.getRoom(),
                "sp" to lockStatus.getSp(),
                "dateMillis" to lockStatus.getDate().time,
                "battery" to lockStatus.getBattery()
            )
        }
        return null
    }

    private fun showAppSetting() {
        // Builds a package: URI from the activity's package name so the system opens this app's
        // details screen. It needs an attached activity.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:" + activity!!.packageName)
        }

        ContextCompat.startActivity(activity!!, intent, null)
    }

    /**
     * Each register method creates an event channel on the binary messenger and stores the
     * subscriber's sink in a field. The channel names must match the ones the Dart side listens
     * on.
     */
    private fun registerBtRequestChannel(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        btRequestChannel = EventChannel(flutterPluginBinding.binaryMessenger, "miwa_lock_plugin/bt_request_result")
        btRequestChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
                this@MiwaLockPlugin.btRequestSink = eventSink
            }

            override fun onCancel(arguments: Any?) {
                this@MiwaLockPlugin.btRequestSink = null
            }
        })
    }

    private fun registerLocationChannel(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        locationPermissionChannel = EventChannel(flutterPluginBinding.binaryMessenger, "miwa_lock_plugin/location_permission_result")
        locationPermissionChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
                this@MiwaLockPlugin.locationPermissionSink = eventSink
            }

            override fun onCancel(arguments: Any?) {
                this@MiwaLockPlugin.locationPermissionSink = null
            }
        })
    }

    private fun registerReceiveChannel(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        receiveResultChannel = EventChannel(flutterPluginBinding.binaryMessenger, "miwa_lock_plugin/receive_result")
        receiveResultChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
                this@MiwaLockPlugin.resultCodeSink = eventSink
            }

            override fun onCancel(arguments: Any?) {
                this@MiwaLockPlugin.resultCodeSink = null
            }
        })
    }

    private fun registerAnalyticsChannel(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        analyticsChannel = EventChannel(flutterPluginBinding.binaryMessenger, "miwa_lock_plugin/analytics_logs")
        analyticsChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
                this@MiwaLockPlugin.eventSink = eventSink
            }

            override fun onCancel(arguments: Any?) {
                this@MiwaLockPlugin.eventSink = null
            }
        })
    }

    /**
     * Called on the first attach and again after a reattach for configuration changes. The
     * receiver is registered as not exported, so broadcasts from other apps do not reach it, and
     * the plugin is added as a permission-result listener. Each bind must be followed by
     * unbindActivity before the next one, so that the receiver is unregistered from the old
     * activity.
     */
    private fun bindActivity(activityPluginBinding: ActivityPluginBinding) {
        this.activity = activityPluginBinding.activity

        ContextCompat.registerReceiver(
            this.activity!!,
            this.resultReceiver,
            IntentFilter(ACTION_NOTIFY_APP),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        activityPluginBinding.addRequestPermissionsResultListener(this)

    }

    private fun unbindActivity() {
        // Requires an earlier bind: activity!! throws if activity is already null, and
        // unregisterReceiver needs the receiver to be registered on that activity.
        activity!!.unregisterReceiver(this.resultReceiver)
        activity = null
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The BleClient gets the application context, so it does not depend on any activity. It is
        // created before the channels, so method calls that reach it find it initialized.
        bleClient = BleClient(
            flutterPluginBinding.applicationContext,
            "YOUR_ALV2_KEY"
        )

        methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "miwa_lock_plugin/methods")
        methodChannel.setMethodCallHandler(this)

        registerBtRequestChannel(flutterPluginBinding)
        registerLocationChannel(flutterPluginBinding)
        registerReceiveChannel(flutterPluginBinding)
        registerAnalyticsChannel(flutterPluginBinding)
    }

    /**
     * Arguments are read with as-casts to nullable types. A missing argument becomes null and is
     * answered with error code "-1" before any work is done. Integer ids and rooms are read as Int
     * and widened to Long for the helpers.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startAuth" -> {
                val keyId = call.argument("keyId") as Int?
                if (keyId == null) {
                    result.error("-1", "Key ID is missing", null)
                    return
                }

                result.success(startAuth(keyId.toLong()))
            }

            "addKey" -> {
                val basic = call.argument("basic") as String?
                val ext1 = call.argument("ext1") as String?
                val ext2 = call.argument("ext2") as String?
                val name = call.argument("name") as String?
                val room = call.argument("room") as Int?
                val checkInMillis = call.argument("checkInMillis") as Long?
                val checkOutMillis = call.argument("checkOutMillis") as Long?

                if (basic == null || ext1 == null || ext2 == null || name == null || room == null || checkInMillis == null || checkOutMillis == null) {
                    result.error("-1", "Wrong input", null)
                    return
                }

                result.success(addKey(basic, ext1, ext2, name, room.toLong(), checkInMillis, checkOutMillis))
            }

            "loadKeyData" -> {
                result.success(loadKeyData())
            }

            "deleteAllKeys" -> {
                deleteAllKeys()
                result.success(null)
            }

            "deleteKey" -> {
                val keyId = call.argument("keyId") as Int?
                if (keyId == null) {
                    result.error("-1", "Key ID is missing", null)
                    return
                }

                result.success(deleteKey(keyId.toLong()))
            }

            "startReceiving" -> {
                val room = call.argument("room") as Int?
                if (room == null) {
                    result.error("-1", "Room number is missing", null)
                    return
                }

                result.success(startReceiving(room.toLong()))
            }

            "showAppSetting" -> {
                showAppSetting()
                result.success(null)
            }

            "getNgInfo" -> {
                result.success(getNgInfo())
            }

            "stopService" -> {
                stopService()
                result.success(null)
            }

            "deleteCheckOutOverKeys" -> {
                deleteCheckOutOverKeys()
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        // Only the first requested permission and its first grant result are examined. For
        // ACCESS_COARSE_LOCATION the method emits 1 or 0 on the location stream and returns true
        // to mark the result as consumed. For any other permission it returns false, leaving the
        // result to other listeners.
        if (permissions.isEmpty()) return false

        return if (permissions[0] == Manifest.permission.ACCESS_COARSE_LOCATION) {
            val granted = grantResults[0] == PackageManager.PERMISSION_GRANTED
            locationPermissionSink?.success(if (granted) 1 else 0)

            true
        } else {
            false
        }
    }

    override fun onDetachedFromEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
        bindActivity(activityPluginBinding)
    }

    /**
     * Pairs with the rebind in onReattachedToActivityForConfigChanges, so the receiver moves to
     * the new activity instead of staying registered on the old one.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        unbindActivity()
    }

    override fun onReattachedToActivityForConfigChanges(activityPluginBinding: ActivityPluginBinding) {
        bindActivity(activityPluginBinding)
    }

    override fun onDetachedFromActivity() {
        unbindActivity()
    }

    companion object {
        private const val TAG = "MiwaLockPlugin"
        /**
         * The action and the extra keys must match what the sending service puts into its
         * broadcast. handleServiceResult reads the three extras by these names.
         */
        private const val ACTION_NOTIFY_APP = "com.miwa.miwasppservice.action_notify"
        private const val EXT_NOTIFY_TYPE = "ext_notify_type"
        private const val EXT_RESULT = "ext_result"
        private const val EXT_KEY_ID = "ext_key_id"
    }
}
