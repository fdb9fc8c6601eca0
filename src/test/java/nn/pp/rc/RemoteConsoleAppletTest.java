/*
 * Hosts RemoteConsoleApplet in a plain Frame with a Host stub that answers parameters from a
 * case-insensitive map and records every document it is asked to show. Each test fills parameters
 * with param or device, calls start to run init and start off the event thread, and then checks
 * the embedded console, the painted logo and state text, the catalogs, the init error label or the
 * TLS connection. After each test the applet is destroyed, the frame disposed and the device
 * stopped, and the catalog is reset last.
 */
package nn.pp.rc;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLSocket;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Test;

import standin.applet.AppletHost;

/** RemoteConsoleApplet in the applet host, embedded and in its frame; LANGUAGE catalogs; the init error; SSL=force. */
public class RemoteConsoleAppletTest {
	/**
	 * Stays null in tests that start no device, which stop checks before stopping it.
	 */
	TestDevice device;
	Frame frame;
	RemoteConsoleApplet applet;
	final Host host = new Host();

	/** the host's stub and context, with parameters set here and the documents it was asked to show */
	static class Host extends AppletHost {
		/**
		 * Case-insensitive, so param("InFrame", "no") is found by getParameter("INFRAME") as well.
		 */
		final TreeMap<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		/**
		 * A Vector, since showDocument may run on another thread while the test polls contains.
		 */
		final List<String> shown = new Vector<>();
		URL base;
		public String getParameter(String name) { return p.get(name); }
		public URL getCodeBase() { return base; }
		public void showDocument(URL url) { shown.add("" + url); }
		public void showDocument(URL url, String target) { shown.add(url + " " + target); }
	}

	@After
	public void stop() {
		if (applet != null)
			applet.destroy();
		if (frame != null)
			frame.dispose();
		if (device != null)
			device.stop();
		// Loads the null catalog so that German text loaded by one test does not reach the next.
		T.loadCatalog(null);
	}

	/**
	 * Takes alternating names and values; ("InFrame", "no", "SSL", "force") puts two entries, and
	 * an odd count throws at the last name.
	 */
	void param(String... nv) {
		for (int i = 0; i < nv.length; i += 2)
			host.p.put(nv[i], nv[i + 1]);
	}

	/** starts the device and sets the parameters that lead to it */
	void device(String... opts) throws Exception {
		device = new TestDevice(opts);
		// PORT is the port the device itself reports.
		param("HOST", "127.0.0.1", "PORT", "" + device.dev.port(), "username", "ADMIN", "password", "ADMIN", "PROTOCOL_VERSION", "01.16");
	}

	/** creates the applet and runs init and start as the host does */
	void start() throws Exception {
		// The codebase is the target folder, so relative logo names such as applet-on.png resolve
		// to files written there.
		host.base = new File("target").toURI().toURL();
		applet = new RemoteConsoleApplet();
		applet.setStub(host);
		frame = new Frame();
		frame.add(applet);
		frame.setSize(400, 200);
		frame.setVisible(true);
		Thread t = new Thread(() -> { applet.init(); applet.start(); }); // parameterError stops this thread
		t.start();
		// Waits at most 10 s; the test goes on either way.
		t.join(10000);
		// Runs validate on the event thread so components that init added are laid out before any
		// inspection.
		EventQueue.invokeAndWait(frame::validate);
	}

	ServerConsolePanelBase embedded() {
		// In embedded mode the applet's first child is a RemoteConsoleLoader; in any other mode
		// this cast throws.
		return ((RemoteConsoleLoader) applet.getComponent(0)).scpanel;
	}

	/**
	 * Paints the applet into an image of its size, so pixels can be read without a screen capture.
	 */
	BufferedImage paint() {
		BufferedImage img = new BufferedImage(applet.getWidth(), applet.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		applet.paint(g);
		g.dispose();
		return img;
	}

	/** the width of the black (text) pixels below the logo */
	static int textWidth(BufferedImage img) {
		// Rows from y = 40 on skip the logo. Black pixels at x 10 to 109 give 109 - 10 + 1 = 100;
		// with no black pixel the result is -width, never positive.
		int x0 = img.getWidth(), x1 = -1;
		for (int y = 40; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xffffff) == 0) {
					x0 = Math.min(x0, x);
					x1 = Math.max(x1, x);
				}
		return x1 - x0 + 1;
	}

	@Test
	public void inFrameNoEmbedsTheConsoleInTheApplet() throws Exception {
		List<Throwable> errors = new Vector<>();
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions from every thread, so errors on threads other than the test's show
		// up in the "[]" check.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
		try {
			device();
			param("InFrame", "no");
			start();
			assertTrue(device.waitFor("login ADMIN"));
			ServerConsolePanelBase p = embedded();
			assertTrue(p.isShowing());
			assertTrue(TestDevice.waitUntil(() -> p.console.rdr != null && ConsoleTest.near(ConsoleTest.capture(p).getRGB(120, 472), 0xffff00), 10000));
			// without USE_IIP there are no mouse controls; connecting fails on none of them
			EventQueue.invokeAndWait(() -> { });
			assertNull(p.btnMouseSync);
			assertEquals("[]", "" + errors);
		} finally {
			// Restored in finally so later tests keep the previous handler.
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
		// Destroyed here so the logout can be awaited; null keeps stop from destroying it twice.
		applet.destroy();
		applet = null;
		assertTrue(device.waitFor("logout ADMIN"));
	}

	@Test
	public void quickShotInTheEmbeddedConsoleSavesAndIsAvailableAgain() throws Exception {
		device();
		param("InFrame", "no");
		start();
		ServerConsolePanelBase p = embedded();
		assertTrue(TestDevice.waitUntil(() -> p.console.rdr != null, 10000));
		File dir = new File("target/applet-shots");
		dir.mkdirs();
		// target/applet-shots is kept between runs, so a new shot shows as a rise over this count
		// rather than a count of one.
		long before = dir.list().length;
		// invokeLater, as the click opens a file chooser that ScreenViewTest.choose then answers
		// from this thread.
		EventQueue.invokeLater(p.buttonQuickShot::doClick);
		ScreenViewTest.choose(dir);
		assertTrue(TestDevice.waitUntil(() -> dir.list().length > before && p.buttonQuickShot.isEnabled(), 5000));
	}

	@Test
	public void inFramePaintsBgcolorLogoAndStateTextTheLogoLinksAndClosingShowsOnCloseUrl() throws Exception {
		// Writes two solid 80x30 logos, green for on and grey for off, under target, where the
		// codebase points.
		for (String[] l : new String[][] { { "on", "00a000" }, { "off", "808080" } }) {
			BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
			Graphics g = img.getGraphics();
			g.setColor(new Color(Integer.parseInt(l[1], 16)));
			g.fillRect(0, 0, 80, 30);
			ImageIO.write(img, "png", new File("target/applet-" + l[0] + ".png"));
		}
		device();
		param("InFrame", "yes", "bgcolor", "#ff8000", "logo", "applet-on.png", "logo_off", "applet-off.png",
				"logourl", "http://127.0.0.1/logo", "OnCloseURL", "http://127.0.0.1/closed", "LANGUAGE", "de");
		start();
		assertTrue(device.waitFor("login ADMIN"));
		int mid = applet.getWidth() / 2;
		// connected: the bgcolor, the logo centred at the top, the state text
		assertTrue(TestDevice.waitUntil(() -> {
			BufferedImage i = paint();
			// getRGB includes the 0xff alpha byte. The middle column at y 10 must be the green
			// logo, the pixel near the right edge must be the orange bgcolor, and more than 100
			// pixels of text width shows that the state text is drawn.
			return i.getRGB(mid, 10) == 0xff00a000 && i.getRGB(applet.getWidth() - 3, 3) == 0xffff8000 && textWidth(i) > 100;
		}, 5000));
		// a click on the logo goes to logourl
		Component c = applet.findComponentAt(mid, 10);
		// The logo is painted rather than a child component, so the click lands on the applet
		// itself.
		assertSame(applet, c);
		ConsoleTest.click(c, mid, 10, 1);
		assertTrue(TestDevice.waitUntil(() -> host.shown.contains("http://127.0.0.1/logo _top"), 5000));
		// closing the console frame goes to OnCloseURL; the applet shows logo_off and the German state text
		for (Frame f : Frame.getFrames())
			if (f instanceof ServerConsoleFrame && f.isShowing())
				EventQueue.invokeAndWait(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
		assertTrue(TestDevice.waitUntil(() -> host.shown.contains("http://127.0.0.1/closed"), 5000));
		assertTrue(device.waitFor("logout ADMIN"));
		assertTrue(TestDevice.waitUntil(() -> paint().getRGB(mid, 10) == 0xff808080, 5000));
		BufferedImage img = paint();
		// The expected width is measured with the same image's font metrics; the check allows 4
		// pixels either way.
		int want = img.getGraphics().getFontMetrics().stringWidth("Remote-Konsole getrennt!");
		assertEquals(want, textWidth(img), 4);
	}

	@Test
	public void anInitErrorShowsTheFatalErrorAMissingCatalogKeepsEnglishAndDestroyCleansUp() throws Exception {
		T.loadCatalog("de");
		// The German catalog loads and translates; after LANGUAGE "xx" below, the fatal error
		// label is still English.
		assertEquals("Remote-Konsole verbunden!", T.__("Remote Console connected!"));
		// There is no HOST, username or password, so init stops with the fatal error label.
		param("InFrame", "yes", "PROTOCOL_VERSION", "01.16", "LANGUAGE", "xx");
		start();
		Label l = null;
		for (Component c : applet.getComponents())
			if (c instanceof Label)
				l = (Label) c;
		assertEquals("Fatal Error: No authentication parameters found", l.getText());
		applet.destroy();
		applet = null;
	}

	@Test
	public void sslForceConnectsOverTlsWhenTheCertificateIsTrustedAndReportsItWhenNot() throws Exception {
		// The device serves TLS with this keystore, and the same file later serves as the client's
		// trust store.
		String ks = new File("target/tls-device.p12").getAbsolutePath();
		device("tlsPort=0", "keystore=" + ks, "storepass=device");
		param("InFrame", "no", "SSL", "force", "SSLPORT", "" + device.dev.tlsPort());
		// the JDK's own trust store does not hold the device's certificate
		start();
		JLabel status = embedded().logpane.getStateline();
		assertTrue(TestDevice.waitUntil(() -> status.getText().contains("unable to connect! PKIX path building failed"), 10000));
		applet.destroy();
		frame.dispose();
		// No login line shows that the failed handshake stopped the session before authentication.
		assertFalse(device.dev.lines().stream().anyMatch(l -> l.contains("login")));
		// trusted
		System.setProperty("javax.net.ssl.trustStore", ks);
		System.setProperty("javax.net.ssl.trustStorePassword", "device");
		try {
			start();
			assertTrue(device.waitFor("login ADMIN"));
			RFBproto proto = (RFBproto) embedded().primeRFBHandler.proto;
			assertTrue(proto.isSecure() && proto.sock instanceof SSLSocket);
		} finally {
			// Cleared in finally so later tests use the JDK's trust store again.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}
}
