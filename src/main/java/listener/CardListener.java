/*
 * Each callback gets its outcome as an sdk.Response, status reports included.
 */
package listener;

import sdk.Response;

/** Hears registration and unregistration results. */
public interface CardListener extends AuthListener {
    void onRegistered(Response response);

    void onRegistrationStatus(Response response);

    void onUnregistered(Response response);
}
