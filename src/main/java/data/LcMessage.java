/*
 * Immutable message whose toJson builds the JSON object for upload, with one key per field.
 */
package data;

import android.util.Base64;

import model.OperationCallback;

import org.json.JSONException;
import org.json.JSONObject;

/** A life cycle message queued for the backend. */
public class LcMessage {
    private final Origin origin;
    private final MessageType type;
    private final String fileId;
    private final long mobileAppId;
    private final String deviceData;
    private final OperationCallback transport;
    private final byte[] data;

    public LcMessage(Origin origin, MessageType type, String fileId, long mobileAppId, String deviceData,
                     OperationCallback transport, byte[] data) {
        this.origin = origin;
        this.type = type;
        this.fileId = fileId;
        this.mobileAppId = mobileAppId;
        this.deviceData = deviceData;
        this.transport = transport;
        this.data = data;
    }

    public JSONObject toJson() throws JSONException {
        // The raw bytes go in as one-line Base64 text, and the deviceData field is written under
        // the key sdkVersion.
        return new JSONObject().put("origin", origin).put("type", type).put("fileId", fileId).put("mobileAppId", mobileAppId)
                .put("sdkVersion", deviceData).put("transport", transport)
                .put("data", Base64.encodeToString(data, Base64.NO_WRAP));
    }
}
