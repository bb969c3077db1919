/*
 * Error.NotLoggedIn exception; Session throws it for a refused or unanswered login and for
 * requests made before login.
 */
package Six.Sixp.Client;

/**
 * SixpException with Error.NotLoggedIn
 */
public class SixpExceptionNotLoggedIn extends SixpException {
  private static final long serialVersionUID = 1L;

  public SixpExceptionNotLoggedIn(String message) {
    super(Error.NotLoggedIn, message);
  }
}
