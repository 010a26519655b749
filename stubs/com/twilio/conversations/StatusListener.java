/* Stand-in for the chat SDK's StatusListener: the answer to one call that returns no value. */
package com.twilio.conversations;

import com.twilio.util.ErrorInfo;

public interface StatusListener {
  void onSuccess();

  void onError(ErrorInfo errorInfo);
}
