/*
 * Builds sdk.Response objects from an internal common.Response plus a ResultCode. The internal
 * result type is folded into an ApiResult.ErrorOrigin, and the private Result class then serves as
 * both the response and its ApiResult.
 */
package mapping;

import common.Response;

import sdk.ApiResult;
import sdk.ResultCode;

/** Turns an internal result into the sdk.Response that listeners receive. */
public final class ResultFactory {
    private ResultFactory() {
    }

    public static sdk.Response createResponse(ResultCode code, Response result) {
        ApiResult.ErrorOrigin origin;
        // OK, HTTP_ERROR and BACKEND_REMOTE_ERROR map to their own origins; every other result
        // type reports SDK_ERROR.
        switch (result.getResultType()) {
            case OK:
                origin = ApiResult.ErrorOrigin.OK;
                break;
            case HTTP_ERROR:
                origin = ApiResult.ErrorOrigin.HTTP_ERROR;
                break;
            case BACKEND_REMOTE_ERROR:
                origin = ApiResult.ErrorOrigin.BACKEND_ERROR;
                break;
            default:
                origin = ApiResult.ErrorOrigin.SDK_ERROR;
        }
        return new Result(code, result.getError(), origin, result.getMessage());
    }

    /** A ready response that is its own result. */
    private static final class Result implements sdk.Response, ApiResult {
        private final ResultCode code;
        private final ErrorCode error;
        private final ErrorOrigin origin;
        private final String description;

        Result(ResultCode code, ErrorCode error, ErrorOrigin origin, String description) {
            this.code = code;
            this.error = error;
            this.origin = origin;
            this.description = description;
        }

        /**
         * Always ready, since the result is fixed when the object is created.
         */
        public boolean isReady() {
            return true;
        }

        public ApiResult getResult() {
            return this;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            // Reads as the code, then error and origin in brackets, then the description.
            return code + " [" + error + ", " + origin + "] " + description;
        }
    }
}
