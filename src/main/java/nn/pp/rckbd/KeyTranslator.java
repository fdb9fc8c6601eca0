package nn.pp.rckbd;

import java.awt.event.KeyEvent;
import java.util.Locale;

/**
 * US English key translation table, and the base of the other translators, which add only their
 * differences. Also the translator for every locale without a class of its own.
 */
public class KeyTranslator extends KeyTranslatorBase {

	// AWT key code of each key number (index); 0 where no key code leads to that number
	// (right Shift, Ctrl and AltGr come from the key location, keypad Enter is Enter)
	private static final int[] vk = {
		KeyEvent.VK_BACK_QUOTE, KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_3, KeyEvent.VK_4,
		KeyEvent.VK_5, KeyEvent.VK_6, KeyEvent.VK_7, KeyEvent.VK_8, KeyEvent.VK_9, KeyEvent.VK_0,
		KeyEvent.VK_MINUS, KeyEvent.VK_EQUALS, KeyEvent.VK_BACK_SPACE,						// 0-13
		KeyEvent.VK_TAB, KeyEvent.VK_Q, KeyEvent.VK_W, KeyEvent.VK_E, KeyEvent.VK_R, KeyEvent.VK_T,
		KeyEvent.VK_Y, KeyEvent.VK_U, KeyEvent.VK_I, KeyEvent.VK_O, KeyEvent.VK_P,
		KeyEvent.VK_OPEN_BRACKET, KeyEvent.VK_CLOSE_BRACKET, KeyEvent.VK_ENTER,				// 14-27
		KeyEvent.VK_CAPS_LOCK, KeyEvent.VK_A, KeyEvent.VK_S, KeyEvent.VK_D, KeyEvent.VK_F,
		KeyEvent.VK_G, KeyEvent.VK_H, KeyEvent.VK_J, KeyEvent.VK_K, KeyEvent.VK_L,
		KeyEvent.VK_SEMICOLON, KeyEvent.VK_QUOTE, KeyEvent.VK_BACK_SLASH,					// 28-40
		KeyEvent.VK_SHIFT, KeyEvent.VK_LESS, KeyEvent.VK_Z, KeyEvent.VK_X, KeyEvent.VK_C,
		KeyEvent.VK_V, KeyEvent.VK_B, KeyEvent.VK_N, KeyEvent.VK_M, KeyEvent.VK_COMMA,
		KeyEvent.VK_PERIOD, KeyEvent.VK_SLASH, 0,											// 41-53
		KeyEvent.VK_CONTROL, KeyEvent.VK_ALT, KeyEvent.VK_SPACE, KeyEvent.VK_ALT_GRAPH, 0,
		KeyEvent.VK_ESCAPE,																	// 54-59
		KeyEvent.VK_F1, KeyEvent.VK_F2, KeyEvent.VK_F3, KeyEvent.VK_F4, KeyEvent.VK_F5,
		KeyEvent.VK_F6, KeyEvent.VK_F7, KeyEvent.VK_F8, KeyEvent.VK_F9, KeyEvent.VK_F10,
		KeyEvent.VK_F11, KeyEvent.VK_F12,													// 60-71
		KeyEvent.VK_PRINTSCREEN, KeyEvent.VK_SCROLL_LOCK, KeyEvent.VK_PAUSE,				// 72-74
		KeyEvent.VK_INSERT, KeyEvent.VK_HOME, KeyEvent.VK_PAGE_UP, KeyEvent.VK_DELETE,
		KeyEvent.VK_END, KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_UP, KeyEvent.VK_LEFT,
		KeyEvent.VK_DOWN, KeyEvent.VK_RIGHT,												// 75-84
		KeyEvent.VK_NUM_LOCK, KeyEvent.VK_DIVIDE, KeyEvent.VK_MULTIPLY, KeyEvent.VK_SUBTRACT,
		KeyEvent.VK_NUMPAD7, KeyEvent.VK_NUMPAD8, KeyEvent.VK_NUMPAD9, KeyEvent.VK_ADD,
		KeyEvent.VK_NUMPAD4, KeyEvent.VK_NUMPAD5, KeyEvent.VK_NUMPAD6,
		KeyEvent.VK_NUMPAD1, KeyEvent.VK_NUMPAD2, KeyEvent.VK_NUMPAD3, 0,
		KeyEvent.VK_NUMPAD0, KeyEvent.VK_DECIMAL											// 85-101
	};

	/**
	 * {AWT key code, key number}, built from vk.
	 */
	public static int[][] codetable;

	static {
		int n = 0;
		for ( int i = 0; i < vk.length; ++i)
			if ( vk[i] != 0) n++;
		codetable = new int[n][];
		n = 0;
		for ( int i = 0; i < vk.length; ++i)
			if ( vk[i] != 0) codetable[n++] = new int[] { vk[i], i };
	}

	public KeyTranslator() {
		addKeyTranslation( codetable);
	}

	public Locale getLocale() {
		return Locale.US;
	}
}
