package Six.Sixp.Client;

/** Flags of a frame header
 */
enum ProtocolFlag {
	/** The frame holds one whole message
	 */
	SINGLE(1);
	
	/** Value on the wire
	 */
	private int _value;
	
	/** Constructor
	 */
	ProtocolFlag(int value) {
		_value = value;
	}
	
	/** Return the value on the wire
	 * @return Value
	 */
	public int getValue() {
		return _value;
	}
}
