package EvriVex;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the embeddable panel, from the properties bundle EvriVex/L[_locale].properties.
 * A key with no entry returns the key.
 */
class L
{
	static String t(String key)
	{
		try {
			// Properties only: a class lookup would find this class under the same name.
			return ResourceBundle.getBundle("EvriVex.L", Locale.getDefault(), ResourceBundle.Control
				.getControl(ResourceBundle.Control.FORMAT_PROPERTIES)).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
