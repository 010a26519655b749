/*
 * Declares the SDK's calls to its backend. One group of setters configures the connection, and a
 * group of operations covers the device's registration lifecycle and data sync. Every call except
 * getBaseUrl can fail with BackendException, and unregister may also throw SdkException, so
 * callers handle both. register takes the push token, preferences, identifier, a KeyPair and
 * RegistrationParams in a single call.
 */
package server;

import api.RegistrationParams;

import common.KeyPair;

import core.MobileSdk;
import core.SdkException;

import data.Preferences;

import java.security.cert.Certificate;

import model.RecordHandle;

/** The SDK's client of its backend; results come back through the listener's callbacks. */
public interface Backend {
    void setListener(MobileSdk listener) throws BackendException;

    void setSdkVersion(String version) throws BackendException;

    String getBaseUrl();

    void setBaseUrl(String url) throws BackendException;

    void setCertificates(boolean enabled, Certificate[] certificates) throws BackendException;

    void setAppId(String appId) throws BackendException;

    void setApiKey(String apiKey) throws BackendException;

    void register(long registrationId, String pushToken, Preferences preferences, String identifier, KeyPair interfaces,
                  RegistrationParams params) throws BackendException;

    void submitCode(String code) throws BackendException;

    void unregister() throws BackendException, SdkException;

    void synchronize(boolean fullUpdate) throws BackendException;

    void uploadDeviceInfos(RecordHandle record) throws BackendException;
}
