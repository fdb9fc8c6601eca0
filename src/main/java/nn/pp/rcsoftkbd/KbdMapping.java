/*
 * Abstract base for per-locale key mappings: subclasses supply the MapDef array and key image name
 * for each modifier code, plus the image slicing preferences, and this class caches what they
 * return. Key lookups go through loadKeyTable, which builds a table from Short key number to
 * MapDef the first time a modifier is asked for and keeps it in htmodifier for later calls. Key
 * images are cached by name in imghash and loaded along one of three paths, chosen from the JVM's
 * vendor and version properties. The constructor calls getMappingPrefs before any subclass
 * constructor body or field initializer has run.
 */
package nn.pp.rcsoftkbd;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;

import nn.pp.rckbd.KbdFactory;

public abstract class KbdMapping {

    /**
     * Maps a modifier Short to its own Hashtable of Short key number to MapDef, filled lazily by
     * create_hashmap_for.
     */
    private Hashtable htmodifier;
    /**
     * Maps an image name to its loaded Image; a failed load is not stored, so the next call tries
     * again.
     */
    private Hashtable imghash;
    private MappingPrefs prefs;

	abstract protected MapDef[] getMapDefs(Short modifier_code);

	abstract protected String getKeyImgName(Short modifier_code);
	
	abstract protected void getMappingPrefs(MappingPrefs prefs);

	abstract public Locale getLocale();

	abstract public short getKeyImgHeight();

	public KbdMapping() {
        htmodifier = new Hashtable();
        prefs = new MappingPrefs();
        imghash = new Hashtable(5);
        // Runs last so prefs exists when the subclass fills it; getImageXPos depends on these
        // values.
        getMappingPrefs(prefs);
    }

	/**
	 * Returns the x position of an imgidx within the key image.
	 * Indices below ImageThreshold (or all of them, if ImageThreshold
	 * is 0) are ImageWidth wide, the ones from ImageThreshold on are
	 * ImageExtWidth wide.
	 */
	public int getImageXPos (int imgidx) {
		int xpos;
		if (imgidx < prefs.ImageThreshold
		|| 0 == prefs.ImageThreshold) {
			xpos = imgidx * prefs.ImageWidth;
		} else {
			// Worked example with ImageWidth 20, ImageExtWidth 30, ImageThreshold 4: index 2 gives
			// 40, index 6 gives 4*20 + 2*30 = 140.
			xpos = prefs.ImageThreshold*prefs.ImageWidth
				 + (imgidx-prefs.ImageThreshold)*prefs.ImageExtWidth;
		}
		return xpos;
	}

	/**
	 * Returns null when the subclass names no image for the modifier; otherwise the cached image,
	 * or a newly loaded one.
	 */
	public Image getKeyImg(Short modifier) {
        Image img = null;
        String imagename = getKeyImgName(modifier);
        if (null != imagename) {
            img = (Image) imghash.get(imagename);
            if (null == img) {
                // The vendor and version properties pick the loader: raw bytes for 1.1 Netscape or
                // IBM VMs, a URL under the applet codebase for "3.1" versions, and a class-loader
                // resource URL otherwise.
                String vendor = System.getProperty ("java.vendor");
                String javaver = System.getProperty ("java.version");
                if (javaver.startsWith("1.1") &&
                    (vendor.startsWith("Netscape") || vendor.startsWith("IBM"))) {
                    img = getImageOldJava(imagename);
                } else if (javaver.startsWith("3.1")) {
					// Without a codebase nothing is loaded, img stays null and nothing is cached.
					if (KbdFactory.applet_codebase != null) {
                    	try {
                        	URL imageURL = new URL(KbdFactory.applet_codebase, "/" + imagename);
                        	img = Toolkit.getDefaultToolkit().getImage(imageURL);
                    	} catch (MalformedURLException ex) {
                    	}
                	}
				} else {
					URL res = getClass().getClassLoader().getResource(imagename);
					img = Toolkit.getDefaultToolkit().getImage(res);
				}
				if (img != null)
                	imghash.put(imagename, img);
			}
        }
        return img;
    }

    /**
     * Asks the subclass again on every call; true exactly when it returns a non-null array, even
     * if that array is empty.
     */
    public boolean hasMapping(Short modifier) {
    	MapDef[] mapdefs = getMapDefs(modifier);
    	if (null == mapdefs)
    		return false;
    	else
			return true;
    }

	public String getKeyChar (Short keynr, Short modifier) {
        MapDef mapdef;
		/* Force mapping to be loaded */
		loadKeyTable(modifier);
		if (null != (mapdef = getMapDef(keynr, modifier))) {
			return mapdef.keychar;
		} else {
			return null;
		}
    }

    /**
     * Returns null both when the modifier has no mapping and when the key number is absent from
     * it.
     */
    public MapDef getMapDef(Short keynr, Short modifier) {
		Hashtable htkey = loadKeyTable(modifier);
		if (null == htkey)
			return null;
		return(MapDef)htkey.get(keynr);
    }
    
    /**
     * Has no null check: the modifier must have a mapping that contains keynr, or dereferencing
     * the looked-up MapDef throws NullPointerException.
     */
    public short getKeyImgIdx(Short keynr, Short modifier) {
        short imgidx;
        Hashtable htkey = loadKeyTable(modifier);

		imgidx = ((MapDef)htkey.get(keynr)).imgidx;

        return imgidx;
    }

    private Hashtable loadKeyTable(Short modifier) {

        // Checked first so create_hashmap_for never receives a null array from getMapDefs.
        if (this.hasMapping(modifier) == false)
            return null;

		Hashtable htkey;
		if (null == (htkey = (Hashtable)htmodifier.get(modifier)))
			 htkey = create_hashmap_for(modifier);

        return htkey;
    }

    private Hashtable create_hashmap_for(Short modifier_code) {
        Hashtable htkey = new Hashtable();
        MapDef[] mapdefs = getMapDefs(modifier_code);
        for (int c=0;c<mapdefs.length;c++) {
        	// Keys are Short wrappers so lookups with equal Short values match; if two MapDefs
        	// share a key number, the later one replaces the earlier.
        	htkey.put(new Short(mapdefs[c].keynr), mapdefs[c]);
        }
        htmodifier.put(modifier_code, htkey);
		return htkey;
    }


    /**
     * Reads the whole class-loader resource and builds the image from its bytes; returns null when
     * the resource is missing, and logs the error and returns null when reading fails.
     */
    private Image getImageOldJava (String imagename) {
        Image img = null;
        InputStream in = null;
        try {
            in = getClass().getClassLoader().
                    getResourceAsStream(imagename);
            if (null == in) return null;
            // available() and one read may cover only part of the resource, so read to its end.
            byte[] bytes = in.readAllBytes();
            img = Toolkit.getDefaultToolkit().createImage(bytes);
        } catch (IOException ex) {
            System.err.println("KbdMapping: getResImage: " + ex);
        } finally {
            if (null != in) try { in.close(); } catch (IOException ex) {}
        }
        return img;
    }

    //
    // image slicing settings, filled in by getMappingPrefs()
    //

    class MappingPrefs {
    	/**
    	 * Slice width in key-image pixels for indices below ImageThreshold; an ImageThreshold of 0
    	 * gives every index this width.
    	 */
    	public short ImageWidth;
    	public short ImageExtWidth;
    	public short ImageThreshold;
    }
}
