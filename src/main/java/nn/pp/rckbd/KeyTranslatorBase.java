package nn.pp.rckbd;

import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import nn.pp.rc.JVMVersionInfo;

/**
 * nn.pp.rckbd.KeyTranslatorBase:<BR>
 * ------------------------------<BR>
 * This class needs to be extended to provide the translation
 * tables of a locale. It provides the generation of those tables and
 * the access methods needed to translate a AWT.KeyEvent to ps/2 keycodes.<BR>
 */
public abstract class KeyTranslatorBase {

	/**
	 * Built lazily on the first translation from the arrays that subclass constructors added. The
	 * staging vectors are then dropped, so tables must be added before the first translation.
	 */
	private Hashtable codetable = null;
	private Hashtable chartable = null;

	private Vector initcode = null;
	private Vector initchar = null;

	private J14EventStuff j14stuff = null;

	public KeyTranslatorBase() {

		initcode = new Vector();
		initchar = new Vector();

		// Key location is queried only on a Java 1.4 or later VM.
		if ( JVMVersionInfo.getJVMVersionInfo().isJava14()) {
			j14stuff = new J14EventStuff();
		}
	}

	/**
	 * Translate a KeyEvent to a ps/2 keycode.
	 * @param the KeyEvent to translate
	 * @return the translated KeyCode, or null, if no translation was possible
	 */
	public Short translateKeyEvent( KeyEvent evt) {
		// Char mappings take precedence. The keycode table is consulted only when the typed
		// character has no entry.
		if( null == codetable) createTranstables();

		Short code = null;

		// if keychar entry available, use this mapping
		code = (Short) chartable.get( new Character(evt.getKeyChar()));

		// else use the keycode mapping
		if ( code == null)
			code = (Short) codetable.get( new Integer(evt.getKeyCode()));

		// keys located on the right side get the codes of the right keys
		if (code != null && j14stuff != null) {
			// Only left-side codes 41, 54 and 55 are remapped.
			if ( j14stuff.getKeyLocation( evt) == KeyEvent.KEY_LOCATION_RIGHT) {
				switch ( code.intValue()) {
				// right shift
				case 41:
					code = new Short( (short) 53);
					break;
				// right ctrl
				case 54:
					code = new Short( (short) 58);
					break;
				// right alt = AltGr
				case 55:
					code = new Short( (short) 57);
					break;
				}
			}
		}
		return code;
	}

	/**
	 * Translations can be added by subclasses to the translator with this
	 * mehtod. The hashtables are generated on the first translation.
	 * Translation Format is as follows:
	 *<BR>{<AWT-KeyCode>, <ScanCode>}<BR>
	 * @param the translation in the form {<AWT-KeyCode>, <ScanCode>}
	 */
	protected void addKeyTranslation( int[][] t) {
		initcode.addElement( t);
	}

	protected void addCharTranslation( int[][] t) {
		initchar.addElement( t);
	}

	/**
	 * Every subclass has to implement this method to return the language
	 * for which it serves the translation maps by addKeyTranslation.<BR>
	 * @return the locale
	 */
	public abstract Locale getLocale();

	/**
	 * Translation format is as follows:
	 *<BR>{<AWT-KeyCode>, <ScanCode>}<BR>
	 */
	private void createTranstables() {

		codetable = new Hashtable();
		chartable = new Hashtable();

		// create keycode hashtable
		for ( int i = 0; i < initcode.size(); ++i) {
			int[][] tmp = (int[][]) initcode.elementAt( i);
			// For a duplicate key, the later entry, or the table added later, overwrites the
			// earlier one.
			for ( int x = 0; x < tmp.length; ++x) {
				codetable.put( new Integer( tmp[x][0]),
							   new Short( (short) tmp[x][1]));
			}
		}

		// create keychar hashtable
		for ( int i = 0; i < initchar.size(); ++i) {
			int[][] tmp = (int[][]) initchar.elementAt( i);
			for ( int x = 0; x < tmp.length; ++x) {
				chartable.put( new Character( (char) tmp[x][0]),
							   new Short( (short) tmp[x][1]));
			}
		}

		initcode = null;
		initchar = null;
	}

	// j14

	public class J14EventStuff {
		int getKeyLocation( KeyEvent e) {
			return e.getKeyLocation();
		}
	}

}
