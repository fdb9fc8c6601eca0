package nn.pp.rckbd;

import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * This class provides access to all per locale specific lookup tables like the
 * layout (which is not language specific!), the soft keyboard mapping and the
 * real keyboard scancode translation table.
 *
 * It uses the following class naming scheme:
 *
 * Interface.Filetype_Country (Locale requested language and country)
 * e.g. nn.pp.rckbd.KeyTranslator_de_CH or nn.pp.rcsoftkbd.KbdMapping_ja_JP
 *
 * Interface.Filetype_Language (Locale only requested language)
 * e.g. nn.pp.rckbd.KeyTranslator_de (then Locale has no country code)
 *
 */

public class KbdFactory {

	// KbdFactory is singleton!
	private static KbdFactory instance = null;

	private static final boolean debug = false;

	public static final String LAYOUT_CLASS = "nn.pp.rckbd.KbdLayout";
	public static final String TRANSLATOR_CLASS = "nn.pp.rckbd.KeyTranslator";
	public static final String MAPPING_CLASS = "nn.pp.rcsoftkbd.KbdMapping";

	// Internal caches

	private Hashtable i_layouts = new Hashtable();
	private Hashtable i_mappings = new Hashtable();
	private Hashtable i_trans = new Hashtable();

	/**
	 * These lists only feed the get...Names() methods. Loading goes by class name and never checks
	 * them.
	 */
	private Vector p_layouts = new Vector();
	private Vector p_mappings;
	private Vector p_trans;

	public static URL applet_codebase;

	/**
	 * returns the KbdFactory instance and generate it if necessary
	 */
	public static KbdFactory getInstance(){
		// Created on the first call; every later call returns that same object.
		if(null == instance) instance = new KbdFactory();
		return instance;
	}

	protected KbdFactory() {
		p_layouts.addElement("pc104");
		p_layouts.addElement("pc109");
		p_layouts.addElement("Mac");

		// possible keyboard maps – add other languages here //

		p_mappings = new Vector();
		p_mappings.addElement( Locale.US);         // en
		p_mappings.addElement( Locale.UK);         // en
		p_mappings.addElement( Locale.GERMANY);    // de
		p_mappings.addElement( new Locale("de","CH")); // de
		p_mappings.addElement( Locale.FRANCE);     // fr
		p_mappings.addElement( Locale.ITALY);      // it
		p_mappings.addElement( Locale.JAPAN);      // ja

		p_mappings.addElement( new Locale("es","ES")); // es
		p_mappings.addElement( new Locale("pt","PT")); // pt

		// The class name is built from this Locale's toString(), which gives the language code "iw"
		// as "he", so the mapping class is KbdMapping_he.
		p_mappings.addElement( new Locale("iw","IL")); // il

		p_mappings.addElement( new Locale("ru","RU")); // ru

		p_mappings.addElement( new Locale("fi","FI")); // fi
		p_mappings.addElement( new Locale("sv","SE")); // sv

		p_mappings.addElement( new Locale("no","NO")); // no
		p_mappings.addElement( new Locale("da","DK")); // da

		p_mappings.addElement( new Locale("fr","BE"));          // be
		p_mappings.addElement( new Locale("nl","BE"));          // be

		// possible keycode translation maps – add other languages here //

		p_trans = new Vector();
		p_trans.addElement( Locale.US);                               // English
		p_trans.addElement( Locale.GERMANY);                          // German
		p_trans.addElement( new Locale("de","CH")); // German Switzerland
		p_trans.addElement( Locale.FRANCE);                           // French
		p_trans.addElement( Locale.JAPAN);                            // Japanese

		p_trans.addElement( new Locale("fr","CH")); // French Switzerland
		p_trans.addElement( Locale.UK);                               // UK

		p_trans.addElement( new Locale("sv","SE"));                   // Swedish
		p_trans.addElement( new Locale("no","NO"));                   // Norwegian
		p_trans.addElement( new Locale("fr","BE"));                   // Belgian
		p_trans.addElement( new Locale("nl","BE"));                   // Belgian
	}

	/**
	 * The command line is ignored; this behaves like the no-argument constructor.
	 */
	protected KbdFactory( String[] cmdline) {
		this();
	}

	/**
	 * instanceates the layout class specified by 'name'
	 */
	public KbdLayout getKbdLayout( String name) {
		KbdLayout l = (KbdLayout) getResource( i_layouts, LAYOUT_CLASS, name);
		return l;
	}

	/**
	 * returns the table of available KbdLayouts
	 */
	public Object[] getKbdLayoutNames() {
		return toArray( p_layouts);
	}

	/**
	 * instanceates the softkeyboard mapping class specified by 'name' and 'country'
	 */
	public Object getKbdMapping( String name, Locale language) {
		// Locale.toString() gives "de_CH" for a language plus country and just "de" when there is
		// no country, so both class name schemes are reached.
		Object l = getLayoutResource( i_mappings, MAPPING_CLASS, name, language.toString());
		return l;
	}

	/**
	 * returns the table of available KbdMappings
	 */
	public Object[] getKbdMappingNames() {
		return toArray( p_mappings);
	}

	/**
	 * instanceates a KeyTranslator-class to translate AWT key events and
	 * keyboard scancodes to scancodes on a ps/2 scancode set 2 keyboard
	 * as specified by the 'name' parameter
	 */
	public KeyTranslator getKeyTranslator( String name, Locale language) {
		KeyTranslator k = (KeyTranslator) getLayoutResource( i_trans, TRANSLATOR_CLASS, name, language.toString());
		return k;
	}

	/**
	 * returns the table of available KeyTranslators
	 */
	public Object[] getKbdTranslatorNames() {
		return toArray( p_trans);
	}

	/**
	 * generates the gui object which a user can click with the mouse to
	 * generate softkeyboard keyevents
	 */
	public SoftKbd getSoftKbd( KeyEventHandler handler, Locale language, String boardname, boolean interactive) {
		SoftKbd softkbd = null;
		try {
			// Loaded by name at runtime. Any failure to load, instantiate or init gives null, so
			// callers must check the result.
			softkbd = (SoftKbd) Class.forName( "nn.pp.rcsoftkbd.SoftKbdImpl").newInstance();
			softkbd.init(handler, language, boardname, interactive);
		} catch (Exception ex) {
			System.err.println(" KbdFactory: ERROR: getSoftKbd: " + ex);
			softkbd = null;
			ex.printStackTrace();
		}
		return softkbd;
	}

	/**
	 * Returns the cached object for 'name'_'language', otherwise tries to
	 * load it via prefix_name_language; if that fails, falls back to the
	 * language resource (see getResource).
	 */
	private Object getLayoutResource( Hashtable table, String prefix,
									  String name,
									  String language)
		{
			// test for basename_language_country
			String resource_name = name + "_" + language;
			// The cache key is name_language. Example: name "pc104" with Locale de_CH gives key
			// "pc104_de_CH".
			Object o = table.get( resource_name);
			if( null == o) {
				// loadResource strips '_' suffixes on failure. Example: KeyTranslator_pc104_de_CH,
				// then ..._pc104_de, then ..._pc104. Only when all of these fail (or it ends on the
				// bare prefix class, the US KeyTranslator) is the language-only lookup tried.
				if( null == ( o = loadResource( prefix + '_' + resource_name))
					|| prefix.equals( o.getClass().getName()))
					// no luck –> test for prefix_language
					o = getResource( table, prefix, language);
				table.put( resource_name, o);
			}
			return o;
		}

	/**
	 * Returns the cached object for 'language', otherwise tries to
	 * load it via prefix_language.
	 */
	private Object getResource( Hashtable table, String prefix,
								String language)
		{
			Object o = table.get( language);
			if( null == o) {
				// Example: prefix "nn.pp.rckbd.KbdLayout" with name "Mac" loads class
				// nn.pp.rckbd.KbdLayout_Mac.
				o = loadResource( prefix + '_' + language);
				table.put( language, o);
			}
			return o;
		}

	/**
	 * Helper method for the language/country dependand
	 * loading of resources; on failure retries with the last
	 * '_' suffix stripped
	 */
	private Object loadResource( String name)
		{
			Object o = null;
			String resource_name = name;
			try {
				// Any exception, whether from a missing class or a failed instantiation, counts as
				// "not found" and triggers the shorter-name retry.
				o = Class.forName( resource_name).newInstance();
			} catch( Exception ex) {
				int last_index = resource_name.lastIndexOf('_');
				// A name with no '_' (or only a leading one) ends the recursion, and null is
				// returned.
				if( last_index > 0)
					o = loadResource( resource_name.substring( 0,last_index));
			}
			return o;
		}

	private Object[] toArray( Vector vector) {
		// Copies the elements in their insertion order.
		Object[] o = new Object[vector.size()];
		for( int i=0; i< vector.size(); ++i)
			o[i] = vector.elementAt(i);
		return o;
	}

}
