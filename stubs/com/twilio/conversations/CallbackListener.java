/* Stand-in for the chat SDK's CallbackListener: the answer to one call, a value or an error. */
package com.twilio.conversations;

import com.twilio.util.ErrorInfo;

public interface CallbackListener<T> {
  void onSuccess(T result);

  void onError(ErrorInfo errorInfo);
}
