package Six.Sixp.Client;

/** Error codes reported by the session and its requests
 */
public enum Error {
	/** No error
	 */
	NoError,
	
	/** General error
	 */
	General,
	
	/** A parameter is not valid
	 */
	InvalidParameter,
	
	/** Not logged in, or the login was refused
	 */
	NotLoggedIn,
	
	/** No server could be connected
	 */
	Connect,
	
	/** The connection was lost
	 */
	Disconnected,
	
	/** The proxy could not be reached or refused the connection
	 */
	Proxy,
	
	/** No answer in time
	 */
	Timeout
}
