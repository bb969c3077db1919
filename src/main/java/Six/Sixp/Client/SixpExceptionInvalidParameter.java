/*
 * Error.InvalidParameter exception; AddressTest expects it for malformed server addresses and for
 * empty or bad server lists.
 */
package Six.Sixp.Client;

/**
 * SixpException with Error.InvalidParameter
 */
public class SixpExceptionInvalidParameter extends SixpException {
  private static final long serialVersionUID = 1L;

  public SixpExceptionInvalidParameter(String message) {
    super(Error.InvalidParameter, message);
  }
}
