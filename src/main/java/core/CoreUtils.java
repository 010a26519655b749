/*
 * Static helpers that build SDK_ERROR responses and encode dotted numbers; encodeIp turns every
 * parsing failure into a ConversionException carrying WRONG_PARAMETER.
 */
package core;

import android.util.Base64;

import common.Response;

import sdk.ApiResult.ErrorCode;

/** Helpers for the SDK's error responses and value encodings. */
public final class CoreUtils {
    private CoreUtils() {
    }

    public static Response createError(ErrorCode code, String message) {
        return new Response(Response.ResultType.SDK_ERROR, code, message, null);
    }

    public static Response createErrorWithCause(ErrorCode code, String message, Throwable cause) {
        // The message gains the cause's text after a colon, and the cause itself is also kept on
        // the response.
        return new Response(Response.ResultType.SDK_ERROR, code, message + ": " + cause, cause);
    }

    /**
     * Encodes a dotted number such as "2.4.4.0" as one byte per part, in Base64.
     */
    public static String encodeIp(String dotted) throws ConversionException {
        try {
            String[] parts = dotted.split("\\.");
            byte[] bytes = new byte[parts.length];
            for (int i = 0; i < parts.length; i++) {
                int value = Integer.parseInt(parts[i]);
                if (value < 0 || value > 255) {
                    throw new NumberFormatException("part out of range: " + value);
                }
                bytes[i] = (byte) value;
            }
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (RuntimeException e) {
            throw new ConversionException(createErrorWithCause(ErrorCode.WRONG_PARAMETER, "Cannot encode " + dotted, e));
        }
    }
}
