package Six.Sixp.Client;

/**
 * Receives the events of a session
 */
public interface ISessionEventListener {
  /** A server could not be connected */
  void OnError(ISession session, SixpServerSettings server, Error errorCode, String errorMessage);

  void OnConnecting(ISession session, SixpServerSettings server, boolean reconnecting);

  void OnConnected(ISession session, SixpServerSettings server, boolean reconnected);

  /** The connection ended; unexpected when the session did not close it */
  void OnDisconnected(ISession session, boolean unexpected);

  void OnLoggedIn(ISession session, boolean reconnected);

  /** The server refused the login */
  void OnLoggedOut(ISession session, SixpServerSettings server, Error errorCode, String errorMessage);

  /** Answer of a timing ping, times in milliseconds */
  void OnTimingInfo(ISession session, long pingTurnaroundTime, long estimatedDelayTime, long queueSize);
}
