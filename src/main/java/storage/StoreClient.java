package storage;

import core.BaseSdkException;
import common.Response;

/**
 * Common class for store exceptions.
 *
 */
public class StoreClient extends BaseSdkException {
  /**
   * Create new exception with the specified response.
   * 
   * @param r Response
   */
  public StoreClient(Response r) {
    // The response given here is what getResponse later returns through the base class.
    super(r);
  }
  
  /**
   * Getter for the response.
   * 
   * @return Response
   */
  @Override
  public Response getResponse() {
    return super.getResponse();
  }
}
