package nn.pp.rckbd;

import java.util.Vector;

/**
 * PC keyboard with 102 keys: main block (with the ISO key 42), function keys, navigation block and
 * keypad. The keycode of every key is its key number.
 */
public class KbdLayout_pc104 extends KbdLayout {

	// runs of keys {first keynr, last keynr, x, y, width, height} on the 17 px grid; the keys of a
	// run lie side by side
	private static final int[][] runs = {
		{59, 59, 0, 0, 2, 2}, {60, 63, 4, 0, 2, 2}, {64, 67, 13, 0, 2, 2}, {68, 71, 22, 0, 2, 2},
		{72, 74, 31, 0, 2, 2},
		{0, 12, 0, 3, 2, 2}, {13, 13, 26, 3, 4, 2}, {75, 77, 31, 3, 2, 2}, {85, 88, 38, 3, 2, 2},
		{14, 14, 0, 5, 3, 2}, {15, 26, 3, 5, 2, 2}, {27, 27, 27, 5, 3, 4}, {78, 80, 31, 5, 2, 2},
		{89, 91, 38, 5, 2, 2}, {92, 92, 44, 5, 2, 4},
		{28, 28, 0, 7, 3, 2}, {29, 40, 3, 7, 2, 2}, {93, 95, 38, 7, 2, 2},
		{41, 42, 0, 9, 2, 2}, {43, 52, 4, 9, 2, 2}, {53, 53, 24, 9, 6, 2}, {81, 81, 33, 9, 2, 2},
		{96, 98, 38, 9, 2, 2}, {99, 99, 44, 9, 2, 4},
		{54, 55, 0, 11, 3, 2}, {56, 56, 6, 11, 16, 2}, {57, 58, 22, 11, 4, 2}, {82, 84, 31, 11, 2, 2},
		{100, 100, 38, 11, 4, 2}, {101, 101, 42, 11, 2, 2},
	};

	private KeyDef[] keydefs;

	public KbdLayout_pc104() {
		this( null);
	}

	/**
	 * more: further runs; a key already placed is moved.
	 */
	protected KbdLayout_pc104( int[][] more) {
		Vector v = new Vector();
		add( v, runs);
		if ( more != null) add( v, more);
		keydefs = new KeyDef[v.size()];
		v.copyInto( keydefs);
	}

	private static void add( Vector v, int[][] t) {
		for ( int r = 0; r < t.length; ++r) {
			for ( int nr = t[r][0]; nr <= t[r][1]; ++nr) {
				for ( int i = 0; i < v.size(); ++i)
					if ( ((KeyDef) v.elementAt( i)).keynr == nr) {
						v.removeElementAt( i);
						break;
					}
				v.addElement( new KeyDef( nr, 0, t[r][2] + ( nr - t[r][0]) * t[r][4], t[r][3],
					t[r][4], t[r][5], nr, modifier( nr)));
			}
		}
	}

	private static int modifier( int nr) {
		switch ( nr) {
		case 41: case 53: case 54: case 55: case 57: case 58:	// Shift, Ctrl, Alt, AltGr
			return KeyDef.NORMALMOD;
		case 28: case 73: case 85:								// Caps, Scroll and Num Lock
			return KeyDef.PERMANENTMOD;
		}
		return KeyDef.NOMOD;
	}

	public KeyDef[] getKeyDefs() {
		return keydefs;
	}

	public String getName() {
		return "pc104";
	}
}
