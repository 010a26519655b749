/*
 * Immutable outcome carrying a result type, an error code, a message and an optional cause. Only
 * the result type decides success, whatever the error code says.
 */
package common;

import sdk.ApiResult.ErrorCode;

/** Internal result of an SDK, plugin, storage or backend step. */
public class Response {
    /** Where a result comes from. */
    public enum ResultType { OK, SDK_ERROR, HTTP_ERROR, BACKEND_REMOTE_ERROR }

    private final ResultType resultType;
    private final ErrorCode error;
    private final String message;
    private final Throwable cause;

    public Response(ResultType resultType, ErrorCode error, String message, Throwable cause) {
        this.resultType = resultType;
        this.error = error;
        this.message = message;
        this.cause = cause;
    }

    public static Response ok() {
        // The success result always pairs ResultType.OK with ErrorCode.OK and the message OK.
        return new Response(ResultType.OK, ErrorCode.OK, "OK", null);
    }

    public boolean isSuccess() {
        return resultType == ResultType.OK;
    }

    public ResultType getResultType() {
        return resultType;
    }

    public ErrorCode getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Prints as, for example, SDK_ERROR/WRONG_PARAMETER (text), leaving out the bracket when
        // the message is null.
        return resultType + "/" + error + (message == null ? "" : " (" + message + ")");
    }
}
