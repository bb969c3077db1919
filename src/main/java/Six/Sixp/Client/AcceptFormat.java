package Six.Sixp.Client;

/** The accept mode when requesting a prl
 */
public enum AcceptFormat {
	/** None
	 */
	None(0),
	
	/** Table
	 */
	Table(1),
	
	/** Plain text
	 */
	Text(2),
	
	/** XML
	 */
	Xml(4);
	
	/** Ordinal value
	 */
	private int _ordinal;
	
	/** Constructor
	 */
	AcceptFormat(int ordinal) {
		_ordinal = ordinal;
	}
	
	/** Return the ordinal value
	 * @return Ordinal value
	 */
	public int getOrdinal() {
		// Explicit values skip 3, so Xml returns 4 while its ordinal() is 3.
		return _ordinal;
	}
}
