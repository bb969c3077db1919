package Six.Sixp.Client;

/**
 * Runs one-shot queries and waits for their results
 */
public interface ISnapshotRequester {
  /** A get in Table form; timeout in seconds */
  IRecordSet Query(String prl, int timeout) throws SixpExceptionInvalidParameter, SixpExceptionNotLoggedIn, SixpException;

  /** A get in Text or Xml form; timeout in seconds */
  String QueryText(String prl, int timeout, AcceptFormat format) throws SixpExceptionInvalidParameter,
    SixpExceptionNotLoggedIn, SixpException;
}
