/*
 * Pairs a scancode byte sequence with the key numbers it belongs to, plus a clicked flag.
 */
package nn.pp.rckbd;

public class ScanDef {

	boolean clicked;
	Short[] shortnumbers;        // for NOShiftFlagList --> array of AWTkeynumbers
	byte[] scancode;

	public static final int NOKEY = -1;

	public ScanDef( boolean clicked, int[] keynumbers, byte[] scancode) {
		this.clicked = clicked;
		this.shortnumbers = new Short[keynumbers.length];
		for(int i=0; i<keynumbers.length; i++)
			this.shortnumbers[i] = new Short( (short)keynumbers[i] );
		this.scancode = scancode;
	}

	/**
	 * With NOKEY (-1), shortnumbers is left null rather than a one-element array, so readers must
	 * check for null.
	 */
	public ScanDef( boolean clicked, int keynumber, byte[] scancode) {
		this.clicked = clicked;
		shortnumbers = new Short[1];
		// NOKEY: scancode without key numbers
		if( keynumber == NOKEY) shortnumbers = null;
		else shortnumbers[0] = new Short( (short)keynumber);
		this.scancode = scancode;
	}

	/**
	 * The int is cast to a single byte, so 0xE0 is stored as -32.
	 */
	public ScanDef( boolean clicked, int keynumber, int scancode) {
		this( clicked, keynumber, new byte[] {(byte)scancode});
	}

	public byte[] getScanCode() {
		return scancode;
	}

}
