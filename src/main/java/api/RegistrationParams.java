/*
 * Carries the one notification channel chosen for a registration, stored as given, null included.
 */
package api;

import sdk.NotificationChannel;

/** How the backend sends the registration's confirmation code. */
public class RegistrationParams {
    private final NotificationChannel channel;

    public RegistrationParams(NotificationChannel channel) {
        this.channel = channel;
    }

    public NotificationChannel getChannel() {
        return channel;
    }
}
