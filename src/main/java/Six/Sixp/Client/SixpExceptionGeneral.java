/*
 * Error.General exception; Session throws it when disposed during connect or when the login cannot
 * be sent.
 */
package Six.Sixp.Client;

/**
 * SixpException with Error.General
 */
public class SixpExceptionGeneral extends SixpException {
  private static final long serialVersionUID = 1L;

  public SixpExceptionGeneral(String message) {
    super(Error.General, message);
  }
}
