package Six.Sixp.Client;

/**
 * Receives the log messages of the client
 */
public interface IClientLogging {
  void OnLogMessage(LogLevel level, String text);

  void OnLogMessage(LogLevel level, String text, Exception ex);

  /**
   * @return true if debug messages are wanted
   */
  boolean getIsDebugLoggingEnabled();
}
