/*
 * Checked exception whose message comes from the response it wraps.
 */
package core;

import common.Response;

/** A value could not be converted. */
public class ConversionException extends BaseSdkException {
    public ConversionException(Response response) {
        super(response);
    }
}
