package nn.pp.rcsoftkbd;

import java.util.Locale;
import java.util.Vector;

import nn.pp.rckbd.KeyDef;

/**
 * A soft keyboard mapping of text labels only, with a base and a Shift layer (41, 53). The four
 * character rows are strings with one label per character, laid over the key numbers 0-12, 15-26,
 * 29-40 and 42-52; a blank gives that key no label in the layer. Labels of the other keys are the
 * same for every mapping and belong to the base layer.
 */
abstract class LabelMapping extends KbdMapping {

	private static final int[] rowstart = {0, 15, 29, 42};

	// {first key number, labels of the following key numbers}
	private static final String[][] fixed = {
		{"13", "Bksp", "Tab"}, {"27", "Enter", "Caps"}, {"41", "Shift"},
		{"53", "Shift", "Ctrl", "Alt", "", "AltGr", "Ctrl", "Esc",
		 "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12",
		 "Prt", "Scr", "Pse", "Ins", "Home", "PgUp", "Del", "End", "PgDn",
		 "\u2191", "\u2190", "\u2193", "\u2192", "Num", "/", "*", "-", "7", "8", "9", "+",
		 "4", "5", "6", "1", "2", "3", "Ent", "0", "."},
	};

	private Locale locale;
	private MapDef[] base, shift;

	/**
	 * The extra labels (may be null) are added last, so they win over the rows.
	 */
	LabelMapping(Locale locale, String[] baserows, String[] shiftrows,
				 MapDef[] baseextra, MapDef[] shiftextra) {
		this.locale = locale;
		Vector v = new Vector();
		for (int i = 0; i < fixed.length; i++)
			for (int j = 1; j < fixed[i].length; j++)
				v.addElement(new MapDef(Integer.parseInt(fixed[i][0]) + j - 1, fixed[i][j]));
		base = layer(v, baserows, baseextra);
		shift = layer(new Vector(), shiftrows, shiftextra);
	}

	LabelMapping(Locale locale, String[] baserows, String[] shiftrows) {
		this(locale, baserows, shiftrows, null, null);
	}

	private static MapDef[] layer(Vector v, String[] rows, MapDef[] extra) {
		for (int r = 0; r < rows.length; r++)
			for (int i = 0; i < rows[r].length(); i++)
				if (rows[r].charAt(i) != ' ')
					v.addElement(new MapDef(rowstart[r] + i, rows[r].substring(i, i + 1)));
		for (int i = 0; extra != null && i < extra.length; i++)
			v.addElement(extra[i]);
		MapDef[] m = new MapDef[v.size()];
		v.copyInto(m);
		return m;
	}

	protected MapDef[] getMapDefs(Short modifier) {
		switch (modifier.shortValue()) {
		case KeyDef.NOP:
			return base;
		case 41: case 53:
			return shift;
		}
		return null;
	}

	protected String getKeyImgName(Short modifier) {
		return null;
	}

	protected void getMappingPrefs(MappingPrefs prefs) {
	}

	public Locale getLocale() {
		return locale;
	}

	public short getKeyImgHeight() {
		return 0;
	}
}
