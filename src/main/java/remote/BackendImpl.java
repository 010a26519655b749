/*
 * Sends the SDK's registration, confirmation, unregistration, file synchronization and device info
 * uploads to a JSON HTTP backend. Public methods check their preconditions and build their input
 * on the caller's thread, then queue a task on one background thread. Each task runs call, which
 * adds the app id, API key and SDK version headers and optional certificate pinning, then reports
 * success or a Response to the matching listener callback. The listener, base URL, credentials and
 * certificates must be set before a request runs, because the tasks and call read them only when
 * they execute.
 */
package remote;

import android.util.Base64;

import api.KeyInfo;
import api.KeyListener;
import api.RegistrationParams;

import common.CardIdentifier;
import common.KeyPair;
import common.Response;

import core.MobileSdk;
import core.SdkException;

import data.FileDefinitionId;
import data.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import model.RecordHandle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.ApiResult.ErrorCode;
import sdk.FileStatus;

import server.Backend;
import server.BackendException;

/**
 * The SDK's backend client: JSON over HTTP(S). Requests run one after another on a thread of
 * their own, and each result goes to the listener's callback for it. After registration, the
 * registration's tag (the listener's device data) names it in every request.
 */
public class BackendImpl implements Backend {
    /**
     * One daemon thread runs every request in submission order, so queued calls never overlap and
     * the thread doesn't keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "backend");
        thread.setDaemon(true);
        return thread;
    });
    private MobileSdk listener;
    private String baseUrl;
    private String appId;
    private String apiKey;
    private String sdkVersion;
    private Certificate[] certificates = new Certificate[0];
    private boolean pinning;
    /**
     * Set by register's background task and read by submitCode's task. Both run on the single
     * executor, so a code submitted after register sees the tag that the registration reply
     * stored.
     */
    private String pendingRegistration;

    private static BackendException configError(String message) {
        return new BackendException(new Response(Response.ResultType.SDK_ERROR, ErrorCode.BACKEND_CONFIGURATION_ERROR, message, null));
    }

    @Override
    public void setListener(MobileSdk listener) throws BackendException {
        if (listener == null) {
            throw configError("no listener");
        }
        this.listener = listener;
    }

    @Override
    public void setSdkVersion(String version) throws BackendException {
        this.sdkVersion = version;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public void setBaseUrl(String url) throws BackendException {
        try {
            new URL(url);
        } catch (MalformedURLException | NullPointerException e) {
            throw configError("bad endpoint " + url);
        }
        baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    @Override
    public void setCertificates(boolean enabled, Certificate[] certificates) {
        // Pinning is applied per request in call, and only when it is enabled, the array is
        // non-empty and the connection is HTTPS.
        this.pinning = enabled;
        this.certificates = certificates;
    }

    @Override
    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /** The tag of the stored registration, or SDK_NOT_REGISTERED. */
    private String registration() throws BackendException {
        // isReady is checked first, so getDeviceData isn't asked before the SDK is ready. A null
        // tag and an empty tag both count as unregistered.
        String tag = listener.isReady() ? listener.getDeviceData() : null;
        if (tag == null || tag.isEmpty()) {
            throw new BackendException(new Response(Response.ResultType.SDK_ERROR, ErrorCode.SDK_NOT_REGISTERED, "not registered", null));
        }
        return tag;
    }

    @Override
    public void register(final long registrationId, final String pushToken, final Preferences preferences, final String identifier,
                         final KeyPair interfaces, final RegistrationParams params) throws BackendException {
        final JSONObject body;
        try {
            // The body is built on the caller's thread, so a JSON failure is thrown synchronously
            // as a configuration error. A null params, like any null value here, leaves its key
            // out, since put with a null value removes the key.
            body = new JSONObject().put("registrationId", registrationId).put("pushToken", pushToken).put("preferences", preferences)
                    .put("identifier", identifier).put("ble", interfaces.isPrimary()).put("hce", interfaces.isSecondary())
                    .put("channel", params == null ? null : params.getChannel());
        } catch (JSONException e) {
            throw configError(e.toString());
        }
        executor.execute(new Runnable() {
            public void run() {
                try {
                    // The tag from the reply is kept for submitCode before the listener is told. A
                    // reply without a registration field is a JSONException and reaches
                    // onRegistrationFailed as a bad reply.
                    pendingRegistration = call("POST", "/registrations", body).getString("registration");
                    listener.onRegistrationStarted(Response.ok(), pendingRegistration);
                } catch (BackendException e) {
                    listener.onRegistrationFailed(e.getResponse());
                } catch (JSONException e) {
                    listener.onRegistrationFailed(badReply(e));
                }
            }
        });
    }

    @Override
    public void submitCode(final String code) {
        executor.execute(new Runnable() {
            public void run() {
                try {
                    // There is no registration() check here, because the path uses the pending tag
                    // from register rather than the stored device data.
                    String deviceId = call("POST", "/registrations/" + pendingRegistration + "/confirm",
                            new JSONObject().put("code", code)).getString("deviceId");
                    listener.onRegistrationConfirmed(Response.ok(), deviceId);
                } catch (BackendException e) {
                    listener.onConfirmationFailed(e.getResponse());
                } catch (JSONException e) {
                    listener.onConfirmationFailed(badReply(e));
                } catch (SdkException e) {
                    // onRegistrationConfirmed has told the listeners already
                }
            }
        });
    }

    @Override
    public void unregister() throws BackendException {
        // registration() runs on the caller's thread, so an unregistered SDK gets
        // SDK_NOT_REGISTERED thrown at once and nothing is queued. The tag is captured before the
        // task runs; synchronize and uploadDeviceInfos work the same way.
        final String tag = registration();
        executor.execute(new Runnable() {
            public void run() {
                try {
                    call("DELETE", "/registrations/" + tag, null);
                    listener.onUnregistered(Response.ok());
                } catch (BackendException e) {
                    listener.onUnregistered(e.getResponse());
                }
            }
        });
    }

    @Override
    public void synchronize(final boolean fullUpdate) throws BackendException {
        final String tag = registration();
        executor.execute(new Runnable() {
            public void run() {
                try {
                    final JSONObject reply = call("GET", "/registrations/" + tag + "/files?full=" + fullUpdate, null);
                    final List<KeyInfo> keys = new ArrayList<>();
                    // Every entry is converted before the listener sees any of them, so one
                    // malformed entry fails the whole synchronization with a bad-reply response
                    // and no partial update.
                    JSONArray files = reply.getJSONArray("files");
                    for (int i = 0; i < files.length(); i++) {
                        keys.add(toKeyInfo(files.getJSONObject(i)));
                    }
                    listener.handleFileUpdate(new KeyListener() {
                        public boolean isFullUpdate() {
                            // Comes from the reply's own full flag, which is false when absent,
                            // not from the fullUpdate value that was requested.
                            return reply.optBoolean("full");
                        }

                        public List<KeyInfo> getKeys() {
                            return keys;
                        }
                    });
                    // Success is reported only after handleFileUpdate returns; an SdkException
                    // from it is reported with its own response instead.
                    listener.onSynchronized(Response.ok());
                } catch (BackendException | SdkException e) {
                    listener.onSynchronized(e.getResponse());
                } catch (JSONException | RuntimeException e) {
                    listener.onSynchronized(badReply(e));
                }
            }
        });
    }

    private static Response badReply(Exception e) {
        return new Response(Response.ResultType.BACKEND_REMOTE_ERROR, ErrorCode.BACKEND_COMMUNICATION_ERROR, "Bad backend reply: " + e, e);
    }

    /**
     * An absent id, typeId, definitionId or status becomes null. A typeId without a number, a
     * property that is not a string, or a status that is no FileStatus name all throw; the last
     * throws IllegalArgumentException, which synchronize reports as a bad reply.
     */
    private static KeyInfo toKeyInfo(JSONObject o) throws JSONException {
        Map<String, String> properties = new HashMap<>();
        JSONObject p = o.optJSONObject("properties");
        if (p != null) {
            for (Iterator<String> keys = p.keys(); keys.hasNext(); ) {
                String key = keys.next();
                properties.put(key, p.getString(key));
            }
        }
        return new KeyInfo(o.optString("id", null), o.has("typeId") ? new CardIdentifier(o.getLong("typeId"), o.getLong("number")) : null,
                o.has("definitionId") ? new FileDefinitionId(o.getString("definitionId")) : null,
                o.has("status") ? FileStatus.valueOf(o.getString("status")) : null, properties,
                Base64.decode(o.optString("data", ""), Base64.NO_WRAP));
    }

    @Override
    public void uploadDeviceInfos(final RecordHandle record) throws BackendException {
        final String tag = registration();
        executor.execute(new Runnable() {
            public void run() {
                try {
                    call("PUT", "/registrations/" + tag + "/deviceinfo", record.toJson());
                    listener.onDeviceInfosUploaded(Response.ok());
                } catch (BackendException e) {
                    listener.onDeviceInfosUploaded(e.getResponse());
                } catch (JSONException | RuntimeException e) {
                    listener.onDeviceInfosUploaded(new Response(Response.ResultType.SDK_ERROR, ErrorCode.GENERAL_ERROR, e.getMessage(), e));
                }
            }
        });
    }

    /**
     * One request. A reply of 400 or more is a remote error with the code and text the server
     * gives; a failure to reach the server is an HTTP error.
     */
    private JSONObject call(String method, String path, JSONObject body) throws BackendException {
        // Checked on every request, so calls queued before setBaseUrl fail with a configuration
        // error through their own callbacks.
        if (baseUrl == null) {
            throw configError("no endpoint");
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            // With pinning on, the trust store holds only the given certificates, under generated
            // aliases, so the server chain must lead to one of them. Plain HTTP URLs skip this
            // step.
            if (pinning && certificates.length > 0 && c instanceof HttpsURLConnection) {
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                store.load(null, null);
                for (int i = 0; i < certificates.length; i++) {
                    store.setCertificateEntry("backend" + i, certificates[i]);
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(store);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, tmf.getTrustManagers(), null);
                ((HttpsURLConnection) c).setSSLSocketFactory(ssl.getSocketFactory());
            }
            c.setRequestMethod(method);
            // Connect and read each give up after ten seconds; the timeout surfaces as an
            // IOException and is reported as an unreachable backend.
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestProperty("X-App-Id", appId);
            c.setRequestProperty("X-Api-Key", apiKey);
            c.setRequestProperty("X-Sdk-Version", sdkVersion);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            // Error replies are read from the error stream, which may be null; read turns a null
            // stream into no text, and the reply then becomes an empty object.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = read(in);
            JSONObject reply = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (status >= 400) {
                // A 5xx is the server failing, an HTTP error; a 4xx is the backend's answer.
                Response.ResultType type = status >= 500 ? Response.ResultType.HTTP_ERROR : Response.ResultType.BACKEND_REMOTE_ERROR;
                // The server's code field picks the ErrorCode, defaulting to GENERAL_ERROR's code
                // when the field is absent: a 503 with no body gives HTTP_ERROR with
                // GENERAL_ERROR.
                throw new BackendException(new Response(type,
                        ErrorCode.fromCode(reply.optInt("code", ErrorCode.GENERAL_ERROR.getCode())),
                        "HTTP " + status + ": " + reply.optString("error"), null));
            }
            return reply;
        } catch (BackendException e) {
            // Errors built above pass through unchanged. An IOException means the server wasn't
            // reached or the stream failed, and anything else, such as a body that isn't JSON,
            // becomes a bad reply.
            throw e;
        } catch (IOException e) {
            throw new BackendException(new Response(Response.ResultType.HTTP_ERROR, ErrorCode.BACKEND_COMMUNICATION_ERROR,
                    "Backend not reachable: " + e, e));
        } catch (Exception e) {
            throw new BackendException(badReply(e));
        }
    }

    /**
     * Reads to the end of the stream and closes it, decoding the whole body as UTF-8 at once so
     * multi-byte characters split across buffer reads stay intact.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
