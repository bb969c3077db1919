package Six.Sixp.Client;

/** Commands the client sends to the server
 */
enum ClientCommand {
	/** Login
	 */
	Login(1),
	
	/** One-shot get
	 */
	Get(2),
	
	/** Subscription
	 */
	Subscribe(3),
	
	/** End of a subscription
	 */
	Unsubscribe(4),
	
	/** Timing ping
	 */
	Ping(5);
	
	/** Value on the wire
	 */
	private int _value;
	
	/** Constructor
	 */
	ClientCommand(int value) {
		_value = value;
	}
	
	/** Return the value on the wire
	 * @return Value
	 */
	public int getValue() {
		return _value;
	}
}
