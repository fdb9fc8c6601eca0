// Stands in for the browser's Java plug-in that hosted the applets: it creates the applet named on
// the command line, gives it its parameters (name=value), a code base and a context, and runs it in
// a window. Usage: AppletHost <applet class> [name=value ...] [codebase=<url>] [width=.. height=..]
package standin.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;

public class AppletHost implements AppletStub, AppletContext {
	// Applet parameter names are case-insensitive, as in the browser.
	final TreeMap<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	URL codeBase;
	Applet applet;
	boolean active;

	public static void main(String[] args) throws Exception {
		final AppletHost h = new AppletHost();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			h.params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		String cb = h.params.get("codebase");
		h.codeBase = cb != null ? new URL(cb) : new File(System.getProperty("user.dir")).toURI().toURL();
		final Applet a = h.applet = (Applet)Class.forName(args[0]).getDeclaredConstructor().newInstance();
		a.setStub(h);
		final Frame f = new Frame(args[0]);
		f.add(a);
		f.setSize(Integer.parseInt(h.params.getOrDefault("width", "800")),
			Integer.parseInt(h.params.getOrDefault("height", "600")));
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				h.active = false;
				try {
					a.stop();
					a.destroy();
				} finally {
					System.exit(0);
				}
			}
		});
		// as in the plug-in, the applet shows once init is done (also one stopped by parameterError)
		a.setVisible(false);
		f.setVisible(true);
		try {
			a.init();
			a.start();
			h.active = true;
		} finally {
			a.setVisible(true);
			f.validate();
		}
	}

	// AppletStub
	public boolean isActive() { return active; }
	public URL getDocumentBase() { return codeBase; }
	public URL getCodeBase() { return codeBase; }
	public String getParameter(String name) { return params.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { applet.setSize(width, height); }

	// AppletContext
	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
	public void showDocument(URL url) { System.out.println("showDocument: " + url); }
	public void showDocument(URL url, String target) { System.out.println("showDocument: " + url + " " + target); }
	public void showStatus(String status) { System.out.println("status: " + status); }
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
