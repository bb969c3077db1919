package Six.Sixp.Client;

/**
 * A session to a sixp server, created by Client.CreateSession
 */
public interface ISession {
  /** Name sent to the server at login */
  void setApplicationName(String applicationName);

  /** Connects to the first server that answers */
  void Connect() throws SixpException;

  /** Logs in and waits for the answer */
  void Login(ClassicLogin login) throws SixpException;

  /** Logs in; the answer comes as OnLoggedIn or OnLoggedOut */
  void LoginAsync(ClassicLogin login) throws SixpException;

  IRequest CreateRequest(String prl, AcceptFormat format, boolean subscribe, IRequestEventListener eventHandler)
    throws SixpExceptionInvalidParameter, SixpExceptionNotLoggedIn;

  ISnapshotRequester CreateSnapshotRequester();
}
