/*
 * GCM or FCM, the two push services a token may come from.
 */
package data;

/** Which push service the push token belongs to. */
public enum Preferences {
    GCM, FCM
}
