package sdk;

/** Response returned from async methods. */
public interface Response {
  /**
   * Check if response is ready.
   * 
   * @return true if ready
   */
  boolean isReady();
  
  /**
   * Get result after the response is ready.
   */
  ApiResult getResult();
}
