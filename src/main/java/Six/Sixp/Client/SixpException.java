package Six.Sixp.Client;

/**
 * Exception thrown by the sixp client, carrying its error code
 */
public class SixpException extends Exception {
  private static final long serialVersionUID = 1L;
  private Error _error;

  public SixpException(Error error, String message) {
    super(message);
    _error = error;
  }

  /**
   * @return Error code of the exception
   */
  public Error getError() {
    return _error;
  }
}
