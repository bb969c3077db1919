package Six.Sixp.Client;

/**
 * A request for a prl, created by ISession.CreateRequest
 */
public interface IRequest {
  String getPrl();

  /** Sends the request and waits for its result */
  void Execute() throws SixpException;

  /** Sends the request; results reach the listener */
  void ExecuteAsync();

  /** Ends the request, unsubscribing a subscription */
  void Dispose();
}
