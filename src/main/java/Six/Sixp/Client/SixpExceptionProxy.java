/*
 * Error.Proxy exception that Session.connect throws when no server opens through the configured
 * proxy.
 */
package Six.Sixp.Client;

/**
 * SixpException with Error.Proxy
 */
public class SixpExceptionProxy extends SixpException {
  private static final long serialVersionUID = 1L;

  public SixpExceptionProxy(String message) {
    super(Error.Proxy, message);
  }
}
