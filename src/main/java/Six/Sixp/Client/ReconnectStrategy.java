package Six.Sixp.Client;

/** What a session does with its subscriptions after a reconnect
 */
public enum ReconnectStrategy {
	/** Dispose the subscriptions
	 */
	ReconnectNoResubscribe,
	
	/** Subscribe again
	 */
	ReconnectResubscribe
}
