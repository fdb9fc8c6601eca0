/*
 * Loads images by resource name and caches each one under that name in a hashtable, so a repeated
 * request returns the same Image. The loading path depends on the runtime: a Netscape vendor reads
 * the resource bytes through the class loader, a PJava runtime builds a URL against the code base,
 * and any other runtime asks the class loader for a resource URL.
 */
package nn.pp.rc;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class ImageLoader
{

    private Hashtable imghash;

    Toolkit kit;

    private URL codeBase;

    private JVMVersionInfo verInfo;

    public ImageLoader(URL codeBase)
    {
	kit       = java.awt.Toolkit.getDefaultToolkit();
	imghash   = new Hashtable(5);
	verInfo   = JVMVersionInfo.getJVMVersionInfo();

	this.codeBase  = codeBase;
    }

    public Image loadImage(String filename)
    {
        Image img = null;

	if (null == filename)
	    return null;

        img = (Image) imghash.get(filename);
        if (null == img) {
	    // This path reads all the bytes itself and builds the image from them.
	    if (System.getProperty("java.vendor").startsWith("Netscape")) {
		img = getImageOldJava(filename);
	    } else if (verInfo.isPJava()) {
		if (codeBase != null) {
		    try {
			// The leading slash resolves the name against the host root, not the code base's
			// directory.
			URL url = new URL(codeBase, "/" + filename);
			img =
			    Toolkit.getDefaultToolkit().getImage(url);
		    } catch (MalformedURLException e) {}
		}
	    } else {
		URL url =
		    getClass().getClassLoader().getResource(filename);
		img = Toolkit.getDefaultToolkit().getImage(url);
	    }
	    // Failed loads are not cached, so the next call for the same name tries again.
	    if (img != null)
		imghash.put(filename, img);
	}
	return img;
    }


    private Image getImageOldJava(String filename) {

        Image tmpImg = null;
            InputStream is =
		getClass().getClassLoader().getResourceAsStream(filename);
	    // A missing resource yields null, which loadImage then leaves uncached.
	    if (null == is)
	    	return null;
            // try-with-resources on the existing stream closes it whether the read succeeds or
            // throws.
            try (is) {
                byte r[] = is.readAllBytes();
		tmpImg = java.awt.Toolkit.getDefaultToolkit().createImage(r);
            } catch (IOException e) {
                System.err.println("ImageLoader: getImageOldJava: "+e);
            }

        return tmpImg;
    }

}
