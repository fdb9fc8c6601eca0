package nn.pp.rckbd;

import java.util.Locale;

/**
 * German key translation tables.<BR>
 */
public class KeyTranslator_de extends KeyTranslator {

	// char to ps/2 keycode table

	private static int[][] chartable = {
		// key character, scancode
		{'?', 11},
		{'\\', 11},
		{'_', 52},
		{'<', 42},
		{'>', 42},
		{'|', 42},
		{'~', 26},
		{'#', 40},
		{'\'', 40},
		{'\u00f6', 38},
		{'\u00d6', 38},
		{'\u00e4', 39},
		{'\u00c4', 39},
		{'\u00fc', 25},
		{'\u00dc', 25},
		{'\u00df', 11},
		{'\u00b4', 12},
		{'`', 12},
	};

	// keycode to ps/2 keycode table

	private static int[][] codetable = {
		{89, 43}, // VK_Y
		{90, 20}, // VK_Z
		{45, 52}, // VK_MINUS
		{520, 40}, // VK_NUMBER_SIGN
		{65406, 57}, // AltGr
		{130, 0}, // VK_DEAD_CIRCUMFLEX
		{514, 0}, // VK_CIRCUMFLEX
		{129, 12}, // VK_DEAD_ACUTE
		{153, 42}, // <>|
		{92, 0}, // VK_BACK_SLASH
		{93, 12}, // VK_CLOSE_BRACKET
		{61, 26}, // VK_EQUALS
		{47, 40}, // VK_SLASH
		{521, 26}, // VK_PLUS
		{21, 57},
		{187, 12}, // ´
	};

	// Microsoft Java replacements

	private static int[][] codetable_ms = {
		{89, 43},
		{90, 20},
		{45, 52},
		{520, 40},
		{220, 0}, // ^°
		{219, 11}, // ß?\
		{221, 12}, // ´`
		{187, 26}, // +~
		{191, 40}, // #'
		{226, 42}, // <>|
		{189, 52}, // _
		{186, 25}, // Ü
	};

	public KeyTranslator_de() {
		// The Microsoft VM reports different virtual key codes for the punctuation keys, so it
		// gets its own keycode table. The char table applies on every VM.
		if ( System.getProperty( "java.vendor").startsWith( "Microsoft"))
			addKeyTranslation( codetable_ms);
		else
			addKeyTranslation( codetable);

		addCharTranslation( chartable);
	}

	public Locale getLocale() {
		// The factory also resolves de_CH to this class when no de_CH class loads, but the
		// reported locale stays de_DE.
		return (new Locale("de","DE"));
	}
}
