package nn.pp.rckbd;

import java.awt.event.KeyEvent;
import java.util.Locale;

/**
 * Japanese key translation tables.<BR>
 */
public class KeyTranslator_ja extends KeyTranslator {

	// char to ps/2 keycode table

	private static int[][] chartable = {
		// key character, scancode
		{'_', 114},
		{'|', 112},
	};

	// keycode to ps/2 keycode table

	private static int[][] codetable = {
		{28, 109}, // VK_CONVERT
		{29, 108}, // VK_NONCONVERT
		{241, 110}, // VK_KATAKANA
		{242, 110}, // VK_HIRAGANA
		{243, 0}, // VK_FULL_WIDTH
		{244, 0}, // VK_HALF_WIDTH
		{245, 110}, // VK_ROMAN_CHARACTERS
		{512, 25}, // @`
		{513, 39}, // :*
		{514, 12}, // ^~
		{91, 26}, // [{
		{92, 112}, // \|
		{93, 40} // ]}
	};

	// Microsoft Java replacements

	private static int[][] codetable_ms = {
		{220, 112},
		{222, 12},
		{192, 25},
		{219, 26},
		{187, 38},
		{186, 39},
		{221, 40},
		{226, 112} // <>
	};

	public KeyTranslator_ja() {
		// The Microsoft VM reports different virtual key codes for the symbol keys, hence the
		// separate table.
		if ( System.getProperty( "java.vendor").startsWith( "Microsoft"))
			addKeyTranslation( codetable_ms);
		else
			addKeyTranslation( codetable);

		addCharTranslation( chartable);
	}

	public Short translateKeyEvent( KeyEvent evt) {
		// Base translation first. Only VK_ALPHANUMERIC is overridden afterwards.
		Short s = super.translateKeyEvent( evt);

		// VK_ALPHANUMERIC sends different codes on press and release
		if ( evt.getKeyCode() == KeyEvent.VK_ALPHANUMERIC) {
			// pressed
			if ( evt.getID() == KeyEvent.KEY_PRESSED) {
				// Press sends 28 and release sends 110. For any other event ID, the base
				// translation is kept.
				s = new Short( (short) 28);
			}
			// released
			else if ( evt.getID() == KeyEvent.KEY_RELEASED) {
				s = new Short( (short) 110);
			}
		}
		return s;
	}

	public Locale getLocale() {
		// Always reports ja_JP, whatever locale led the factory here.
		return (new Locale("ja","JP"));
	}
}
