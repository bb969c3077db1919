package Six.Sixp.Client;

/** Level of a log message
 */
public enum LogLevel {
	/** Debug
	 */
	Debug,
	
	/** Error
	 */
	Error
}
