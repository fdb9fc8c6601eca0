/*
 * Describes one key of a soft keyboard layout: its number, page, grid position and size, the
 * scancode it sends and its modifier flags. KeyEventHandler stores these by keynr and asks each
 * one for the code to send on press or release.
 */
package nn.pp.rckbd;

import java.util.Hashtable;

public class KeyDef {
	public short keynr;
	public byte page;
	public byte pos_x;
	public byte pos_y;
	public byte size_x;
	public byte size_y;
	public byte keycode;
	public byte modifier;

	public static final short NOP = -1;
	public static final Short SHORTNOP = new Short(NOP);
	public static final short PAGE = -2;
	public static final short POPUP = -3;

	public static final byte NOMOD = 0;
	public static final byte NORMALMOD = 1;
	public static final byte PERMANENTMOD = 3;

	public static final byte MODMASK = 1;
	public static final byte PERMANENTMODMASK = 3;

	/**
	 * Each int argument is narrowed by a cast, so values outside the byte range (-128..127), or
	 * the short range for keynr, wrap silently.
	 */
	public KeyDef( int keynr, int page, int pos_x, int pos_y, int size_x, int size_y,
		byte keycode, int modifier) {
		this.keynr = (short) keynr;
		this.page = (byte) page;
		this.pos_x = (byte) pos_x;
		this.pos_y = (byte) pos_y;
		this.size_x = (byte) size_x;
		this.size_y = (byte) size_y;
		this.keycode = keycode;
		this.modifier = (byte) modifier;
	}

	public KeyDef( int keynr, int page, int pos_x, int pos_y, int keycode) {
		this( keynr, page, pos_x, pos_y, 1, 1, (byte) keycode, NOMOD);
	}

	public KeyDef( int keynr, int page, int pos_x, int pos_y, int size_x, int size_y,
		int keycode, int modifier) {
		this( keynr, page, pos_x, pos_y, size_x, size_y, (byte) keycode, modifier);
	}

	/**
	 * Only bit 0 is tested, so both NORMALMOD (1) and PERMANENTMOD (3) count as modifiers and
	 * NOMOD (0) does not.
	 */
	public boolean isModifier() {
		if ( (modifier & MODMASK) == 0)
			return false;
		else
			return true;
	}

	/**
	 * Both bits must be set, so only PERMANENTMOD (3) qualifies and NORMALMOD (1) gives false.
	 */
	public boolean isPermanentModifier() {
		if ( (modifier & PERMANENTMODMASK) == PERMANENTMODMASK)
			return true;
		else
			return false;
	}

	/**
	 * returns the keycode for this key and
	 * possible ctrl_action ( ctrl_counter > 0) when
	 * clicked (click == true)
	 *
	 */
	public byte getKeyCode( Hashtable mods, boolean click, int ctrl_counter) {
		byte code = keycode;
		if( ctrl_counter > 0 && code == 74)
			// with Ctrl held, NumBlock* (74) is sent as code 0x66
			code = (byte) 0x66;
		if(click ) code = makePressCode( code);
		return code;
	}

	/**
	 * Sets bit 7 to mark a press: 74 becomes 0xCA. KeyEventHandler.setClicked masks with 0x7F to
	 * get the base code back when counting Ctrl keys.
	 */
	static byte makePressCode( byte code) {
		return (byte) (code | 0x80);
	}

}
