/*
 * onSynchronized carries the sync outcome; onReady carries nothing.
 */
package listener;

import sdk.Response;

/** Hears synchronisation with the backend. */
public interface EventListener extends AuthListener {
    void onSynchronized(Response response);

    void onReady();
}
