/*
 * Error.Connect exception that Session.connect throws when no listed server opens without a proxy.
 */
package Six.Sixp.Client;

/**
 * SixpException with Error.Connect
 */
public class SixpExceptionConnect extends SixpException {
  private static final long serialVersionUID = 1L;

  public SixpExceptionConnect(String message) {
    super(Error.Connect, message);
  }
}
