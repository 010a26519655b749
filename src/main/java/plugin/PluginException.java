/*
 * Carries a failed Response from plugin operations to the BaseSdkException constructor.
 */
package plugin;

import common.Response;

import core.BaseSdkException;

/** A plugin failure. */
public class PluginException extends BaseSdkException {
    public PluginException(Response response) {
        super(response);
    }
}
