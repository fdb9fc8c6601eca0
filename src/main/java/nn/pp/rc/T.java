package nn.pp.rc;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Translation helper. Without a catalog (or entry) every text is returned unchanged.
 * loadCatalog reads /nn/pp/rc/catalog_<language>.properties (UTF-8, keys are the English texts).
 */
public final class T {
	private static volatile Properties catalog = null;

	private T() {
	}

	public static String __(String msgid) {
		Properties c = catalog;
		if (c == null || msgid == null)
			return msgid;
		return c.getProperty(msgid, msgid);
	}

	// marks a text for translation only
	public static String N_(String msgid) {
		return msgid;
	}

	public static void loadCatalog(String language) {
		Properties p = null;
		InputStream in = language == null ? null
				: T.class.getResourceAsStream("/nn/pp/rc/catalog_" + language + ".properties");
		if (in != null) {
			try {
				p = new Properties();
				p.load(new InputStreamReader(in, "UTF-8"));
			} catch (Exception e) {
				p = null;
			} finally {
				try { in.close(); } catch (Exception e) { }
			}
		}
		catalog = p;
	}
}
