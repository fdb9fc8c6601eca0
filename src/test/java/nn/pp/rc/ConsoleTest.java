/*
 * Runs the remote console against a TestDevice in the same JVM; other test classes reuse its
 * connect, stop and helpers through a ConsoleTest instance. connect starts device and console and
 * waits for the login line and the first screen's white bar. The @After stop tears down whatever
 * loader, device and renderer frame exist. Static helpers find menu items, buttons and components,
 * post AWT events as a user would, and compare pixels with a tolerance. The tests cover screen
 * decoding in 16 and 8 bit, a refused login, status line and history, Stop and Start, OSD, single
 * renderers and protocol methods fed from byte arrays, and proxy tunnelling.
 */
package nn.pp.rc;

import static org.junit.Assert.*;

import java.awt.Canvas;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.zip.Deflater;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Test;

/** The console logs in to the device, shows its screen, status line and OSD; Stop, Start, close. */
public class ConsoleTest {
	/**
	 * Set by connect or by a test directly; stop tears down only what is non-null, so tests that
	 * reconnect null these after stopping.
	 */
	TestDevice device;
	RemoteConsoleLoader loader;
	Frame frame;

	/**
	 * Each part is null-checked because a test may create only some of them: the renderer tests
	 * create just frame.
	 */
	@After
	public void stop() {
		if (loader != null)
			loader.destroy();
		if (device != null)
			device.stop();
		if (frame != null)
			frame.dispose();
	}

	/** starts the device (options) and the console in its frame (extra parameters); waits for the first screen */
	ServerConsolePanelBase connect(String[] opts, String... extra) throws Exception {
		device = new TestDevice(opts);
		loader = device.console(true, extra);
		ServerConsolePanelBase p = loader.scpanel;
		// After the device logs the login, the screen is polled until the renderer exists and
		// pixel (40, 472), the middle of the first, white bar, has been drawn.
		assertTrue(device.waitFor("login ADMIN"));
		assertTrue(TestDevice.waitUntil(() -> p.console.rdr != null && near(capture(p).getRGB(40, 472), 0xffffff), 10000));
		EventQueue.invokeAndWait(() -> { }); // what connected() handed to the event thread has run
		return p;
	}

	static BufferedImage capture(ServerConsolePanelBase p) {
		return ComponentWriter.captureScreenByRCCanvasPanel(p.console);
	}

	/** same colour, give or take what 8 bpp loses */
	static boolean near(int rgb, int want) {
		// Compares each 8-bit channel at shifts 0, 8 and 16, allowing a difference of up to 48;
		// for example 0xf0f0f0 against white differs by 15 per channel and passes, 0xc0c0c0
		// differs by 63 and fails.
		for (int s = 0; s < 24; s += 8)
			if (Math.abs((rgb >> s & 255) - (want >> s & 255)) > 48)
				return false;
		return true;
	}

	/**
	 * Counts pixels in rows y0 up to but not including y1, across the whole width, that are near
	 * the wanted colour.
	 */
	static int count(BufferedImage img, int want, int y0, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = 0; x < img.getWidth(); x++)
				if (near(img.getRGB(x, y), want))
					n++;
		return n;
	}

	int lines(String text) {
		// Counts the device's log lines containing text, so a test can tell a repeated action by
		// the count reaching 2.
		return (int) device.dev.lines().stream().filter(l -> l.contains(text)).count();
	}

	/** the Options menu item at this path of label beginnings */
	static MenuItem item(ServerConsolePanelBase p, String... path) throws Exception {
		// Starts at the panel's private Options menu; each label descends one level, taking the
		// last item whose label starts with it, and the cast to Menu fails if a label before the
		// last names a plain item.
		Field f = ServerConsolePanelBase.class.getDeclaredField("optionmenu");
		f.setAccessible(true);
		MenuItem mi = (MenuItem) f.get(p);
		for (String label : path) {
			Menu m = (Menu) mi;
			mi = null;
			for (int i = 0; i < m.getItemCount(); i++)
				if (m.getItem(i).getLabel().startsWith(label))
					mi = m.getItem(i);
			assertNotNull(label, mi);
		}
		return mi;
	}

	/** picks a menu item as a click does: a check box item toggles and fires its item event */
	static void choose(MenuItem mi) {
		// Walks up from the item through its parent menus and fails with the label of any disabled
		// one, since a user could not reach it.
		for (Object m = mi; m instanceof MenuItem; m = ((MenuItem) m).getParent())
			assertTrue(((MenuItem) m).getLabel(), ((MenuItem) m).isEnabled());
		if (mi instanceof CheckboxMenuItem) {
			CheckboxMenuItem cb = (CheckboxMenuItem) mi;
			// The state is flipped before the event is posted, so the event reports the new value
			// as SELECTED or DESELECTED and listeners reading getState see it.
			cb.setState(!cb.getState());
			post(new ItemEvent(cb, ItemEvent.ITEM_STATE_CHANGED, cb.getLabel(),
					cb.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
		} else
			post(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, mi.getActionCommand()));
	}

	static void post(java.awt.AWTEvent e) {
		// Events go onto the system queue and are handled later on the event thread; callers wait
		// for their effect instead of assuming it on return.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
	}

	/** a mouse press and release on c, as the user's click */
	static void click(Component c, int x, int y, int clicks) {
		long t = System.currentTimeMillis();
		// Press, release and click share one timestamp and position; clicks is the click count, so
		// passing 2 makes a double click.
		post(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK, x, y, clicks, false, MouseEvent.BUTTON1));
		post(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, x, y, clicks, false, MouseEvent.BUTTON1));
		post(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, t, 0, x, y, clicks, false, MouseEvent.BUTTON1));
	}

	/** the button of that label in a showing dialog */
	static JButton dialogButton(String label) {
		JButton[] b = new JButton[1];
		// Polls all windows for up to 5 s; a later showing dialog overwrites an earlier match in
		// the same pass, and the assert below fails when none turns up.
		TestDevice.waitUntil(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					b[0] = find((Container) w, label);
			return b[0] != null;
		}, 5000);
		assertNotNull(label, b[0]);
		return b[0];
	}

	static JButton find(Container c, String label) {
		// Depth-first in component order; a nested container holding the match is searched twice,
		// once to test and once to return.
		for (Component k : c.getComponents()) {
			if (k instanceof JButton && label.equals(((JButton) k).getText()))
				return (JButton) k;
			if (k instanceof Container && find((Container) k, label) != null)
				return find((Container) k, label);
		}
		return null;
	}

	/**
	 * The same depth-first search as the label version, matching any instance of type, subclasses
	 * included.
	 */
	static Component find(Container c, Class<?> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return k;
			if (k instanceof Container && find((Container) k, type) != null)
				return find((Container) k, type);
		}
		return null;
	}

	/** closes the console window as its close button does */
	void closeWindow() throws Exception {
		ServerConsoleFrame f = loader.scframe;
		// loader is cleared first so stop does not destroy a console the close already took down;
		// afterwards the frame must no longer be displayable.
		loader = null;
		EventQueue.invokeAndWait(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
		assertFalse(f.isDisplayable());
	}

	@Test
	public void logsInAndShowsTheDevicesScreenAndItsChangesIn16And8Bit() throws Exception {
		// Expected colours of the device's eight bars left to right, sampled at x = 40 + 80 * i on
		// row 472.
		int[] bars = { 0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xff0000, 0x0000ff, 0x000000 };
		// RemoteConsoleApplication's 16 bit, and 8 bit: LAN without hardware encoding
		for (String enc : new String[] { "yes", "no" }) {
			// The extra parameters come in name and value pairs; the device's format line below
			// shows whether 16 or 8 bpp was asked for.
			ServerConsolePanelBase p = connect(new String[0], "/HWENC", enc, "/FixEnc", enc.equals("yes") ? "lanhi" : "lan");
			assertTrue(device.waitFor(enc.equals("yes") ? "format 16 bpp" : "format 8 bpp"));
			BufferedImage img = capture(p);
			for (int i = 0; i < bars.length; i++)
				assertTrue(enc + " bar " + i, near(img.getRGB(40 + 80 * i, 472), bars[i]));
			// The centre pixel (320, 300) carries the screen's background 0x000060, which the OSD
			// test also relies on.
			assertTrue(near(img.getRGB(320, 300), 0x000060));
			// White pixels in rows 20 to 463 are counted before the device writes a row of M's;
			// more than 300 new ones can only come from a received screen update.
			int white = count(img, 0xffffff, 20, 464);
			device.dev.show("MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM");
			assertTrue(TestDevice.waitUntil(() -> count(capture(p), 0xffffff, 20, 464) > white + 300, 5000));
			// Nulling loader and device after stop keeps the @After stop from tearing them down a
			// second time.
			stop();
			loader = null;
			device = null;
		}
	}

	@Test
	public void aWrongPasswordShowsTheRefusalAndClosingAfterItCleansUp() throws Exception {
		// The device is given a password that the console's login does not match, as its "login
		// failed" line confirms.
		device = new TestDevice("password=secret");
		loader = device.console(true);
		JLabel status = loader.scpanel.logpane.getStateline();
		assertTrue(device.waitFor("login failed ADMIN"));
		assertTrue(TestDevice.waitUntil(() -> status.getText().contains("authentication failed"), 5000));
		closeWindow();
	}

	@Test
	public void statusLineShowsTheLastLogLineDoubleClickOpensTheHistoryTrafficLabelUpdates() throws Exception {
		ServerConsolePanelBase p = connect(new String[] { "usbMouse=1" }); // Mouse Handling enabled
		JLabel status = p.logpane.getStateline();
		// Choosing the Double mouse mode writes a log line, which the status line then shows.
		choose(item(p, "Mouse Handling", "Mouse Mode", "Double"));
		assertTrue(TestDevice.waitUntil(() -> status.getText().startsWith("Double mouse mode"), 5000));
		HistoryFrame h = p.logpane.details;
		assertFalse(h.isShowing());
		// A single click then a double click: the history frame opens on the one with click count
		// 2.
		click(status, 5, 5, 1);
		click(status, 5, 5, 2);
		assertTrue(TestDevice.waitUntil(h::isShowing, 5000));
		// The history keeps log lines in order, so the desktop size line must come directly before
		// the mouse mode line.
		String log = ((java.awt.TextArea) h.getContentPane().getComponent(0)).getText();
		assertTrue(log, log.contains("Desktop size is 640 x 480\nDouble mouse mode"));
		java.awt.Label traffic = (java.awt.Label) find(p, ServerConsolePanelBase.TrafficLabel.class);
		// The label's text must match the full pattern, with B/s or KB/s allowed for each
		// direction.
		assertTrue(TestDevice.waitUntil(() -> traffic.getText().matches(" Fps: \\d+ In: \\d+ K?B/s Out: \\d+ K?B/s"), 3000));
	}

	@Test
	public void stopAsksAndDisconnectsStartReconnectsClosingLogsOut() throws Exception {
		ServerConsolePanelBase p = connect(new String[0]);
		// Posted rather than waited for, so the test thread stays free to find and press the
		// confirmation's button.
		EventQueue.invokeLater(p.buttonStop::doClick);
		JButton no = dialogButton("No");
		EventQueue.invokeAndWait(no::doClick);
		EventQueue.invokeLater(p.buttonStop::doClick);
		JButton yes = dialogButton("Yes");
		// No logout yet: answering No left the session up.
		assertEquals(0, lines("logout ADMIN"));
		EventQueue.invokeAndWait(yes::doClick);
		assertTrue(device.waitFor("logout ADMIN"));
		assertTrue(p.buttonStart.isEnabled());
		EventQueue.invokeAndWait(p.buttonStart::doClick);
		// A second "login ADMIN" line shows Start reconnected; then the first screen is awaited
		// again as in connect.
		assertTrue(TestDevice.waitUntil(() -> lines("login ADMIN") == 2, 10000));
		assertTrue(TestDevice.waitUntil(() -> p.console.rdr != null && near(capture(p).getRGB(40, 472), 0xffffff), 10000));
		closeWindow();
		// Closing the window logs out the second session too, making two logout lines.
		assertTrue(TestDevice.waitUntil(() -> lines("logout ADMIN") == 2, 5000));
	}

	@Test
	public void showsTheDevicesOsdTextAndBlanking() throws Exception {
		ServerConsolePanelBase p = connect(new String[] { "osd=Hello from the device" });
		// the text in green over the top of the screen, the screen itself stays
		assertTrue(count(capture(p), 0x00ff00, 10, 40) > 50);
		assertTrue(near(capture(p).getRGB(320, 300), 0x000060));
		// The blanking OSD turns the centre pixel black while the green text stays; empty text
		// without blanking brings the background back.
		device.dev.osd("Server powered off", true);
		assertTrue(TestDevice.waitUntil(() -> near(capture(p).getRGB(320, 300), 0), 5000));
		assertTrue(count(capture(p), 0x00ff00, 10, 40) > 50);
		device.dev.osd("", false);
		assertTrue(TestDevice.waitUntil(() -> near(capture(p).getRGB(320, 300), 0x000060), 5000));
	}

	/** a connection's protocol reading these bytes as what the device sent, for a w x h screen */
	static RFBproto_01_16 proto(int w, int h, byte... data) {
		// A protocol with a default profile, logging to System.out, whose frame size and all three
		// input streams are set straight to the given bytes, so no connection or handshake is
		// needed.
		RFBproto_01_16 rfb = new RFBproto_01_16(new RFBProfile(), System.out, null);
		rfb.framebufferWidth = rfb.framebufferWidthPadded = w;
		rfb.framebufferHeight = rfb.framebufferHeightPadded = h;
		rfb.min = rfb.is = rfb.is_rect = new MonitoringDataInputStream(new ByteArrayInputStream(data));
		return rfb;
	}

	/** the console's 16 or 8 bit renderer for a w x h screen, reading its rectangles from these bytes */
	RFBRenderer renderer(boolean trueColor, int w, int h, int... data) {
		// The canvas is put in a packed frame so it is displayable, which creating a volatile
		// image needs; frame is kept so stop disposes it.
		frame = new Frame();
		Canvas c = new Canvas();
		frame.add(c);
		frame.pack();
		byte[] b = new byte[data.length];
		// The ints are narrowed to bytes so callers can write values like 0xf8 without casts.
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) data[i];
		RFBRenderer r = trueColor ? new J14TrueColorRFBRenderer(c) : new J14ByteColorRFBRenderer(c);
		r.setRFBProto(proto(w, h, b));
		r.setRenderSize(new Dimension(w, h));
		return r;
	}

	static int pixel(RFBRenderer r, int x, int y) {
		// Reads from a snapshot of the renderer's volatile image, with alpha masked off.
		return ((VolatileImage) r.vimg).getSnapshot().getRGB(x, y) & 0xffffff;
	}

	/** a 32x32 raw rectangle in tile order (first byte flags) on a 24 pixel wide screen: tiles of colours c0..c3 */
	static int[] tiles(int flags, int... c) {
		// n is the bytes per pixel: 2 for the eight-byte 16-bit call, 1 for the four-byte 8-bit
		// call. Four tiles of 256 pixels follow the flags byte, tile t repeating bytes c[t*n] to
		// c[t*n+n-1]. For 16 bit that is 1 + 4 * 256 * 2 = 2049 bytes, and tile 1 is 0x07 0xe0
		// repeated.
		int n = c.length / 4;
		int[] d = new int[1 + 32 * 32 * n];
		d[0] = flags;
		for (int t = 0; t < 4; t++)
			for (int i = 0; i < 256 * n; i++)
				d[1 + t * 256 * n + i] = c[t * n + i % n];
		return d;
	}

	@Test
	public void tileOrderedRawRectPastTheRightEdgeDrawsItsSecondBandFromItsOwnTiles16Bit() throws Exception {
		// big-endian RGB565 red, green, blue, white
		RFBRenderer r = renderer(true, 24, 32, tiles(5, 0xf8, 0, 0x07, 0xe0, 0, 0x1f, 0xff, 0xff));
		// On the 24-wide screen the right tile column is cut at x 24. The lower band must still
		// use its own tiles 2 and 3, so (4, 20) is blue and (20, 20) white.
		r.drawRawVSCRect(0, 0, 32, 32, true);
		assertEquals(0xff0000, pixel(r, 4, 4));
		assertEquals(0x0000ff, pixel(r, 4, 20));
		assertEquals(0xffffff, pixel(r, 20, 20));
	}

	@Test
	public void tileOrderedRawRectPastTheRightEdgeDrawsItsSecondBandFromItsOwnTiles8Bit() throws Exception {
		// BGR233 red, green, blue, white
		RFBRenderer r = renderer(false, 24, 32, tiles(1, 0x07, 0x38, 0xc0, 0xff));
		r.drawRawVSCRect(0, 0, 32, 32, false);
		assertTrue(near(pixel(r, 4, 4), 0xff0000));
		assertTrue(near(pixel(r, 4, 20), 0x0000ff));
		assertTrue(near(pixel(r, 20, 20), 0xffffff));
	}

	@Test
	public void tightOneBitRowLeftoverPixelsComeFromTheHighBits() throws Exception {
		// 4 pixels white, black, white, black
		RFBRenderer r = renderer(false, 16, 16, 0xa0, 0xa0);
		r.drawTightRect(0, 0, 4, 1);
		assertEquals(0xffffff, pixel(r, 0, 0));
		assertEquals(0x000000, pixel(r, 1, 0));
		assertEquals(0xffffff, pixel(r, 2, 0));
	}

	@Test
	public void tightTwoBitGreyRowLeftoverPixelsComeFromTheHighBits() throws Exception {
		// greys 3 and 2 of 0 1 2 3
		RFBRenderer r = renderer(false, 16, 16, 0xb0, 0xe4);
		r.drawTightRect(0, 0, 2, 1);
		assertEquals(0xffffff, pixel(r, 0, 0));
		assertEquals(0xc0c0c0, pixel(r, 1, 0));
	}

	@Test
	public void tightFourBitGreyFourteenIsNearWhite() throws Exception {
		RFBRenderer r = renderer(false, 16, 16, 0xc0, 0xe0);
		r.drawTightRect(0, 0, 1, 1);
		int grey = pixel(r, 0, 0) & 0xff;
		// Both bounds are exclusive, so exactly 255 fails as well.
		assertTrue("grey " + grey, grey > 226 && grey < 255);
	}

	@Test
	public void hextileRectCutShortByTheDeviceClosingEndsInEndOfStream() throws Exception {
		// a 16x16 tile with a background colour of which only the first byte came
		RFBRenderer r = renderer(true, 16, 16, 0x02, 0xf8);
		// The stream ends one byte into the tile's colour, and the renderer must report that as
		// EOFException.
		assertThrows(EOFException.class, () -> r.drawHextileRect(0, 0, 16, 16, true));
	}

	@Test(timeout = 20000)
	public void compressedRectOf65536CompressedBytesIsInflated() throws Exception {
		// a screen area that hardly compresses: 64 KB of compressed data
		byte[] raw, z;
		// Random bytes barely compress, so deflated output is a little larger than its input. Each
		// pass uses the same number n as both length and seed, then steps it. The loop stops at
		// the first output of 65536 bytes or more, and the assert requires exactly 65536.
		int n = 65536 - 64;
		do {
			raw = new byte[n];
			new Random(n++).nextBytes(raw);
			Deflater d = new Deflater();
			d.setInput(raw);
			d.finish();
			byte[] out = new byte[70000];
			z = java.util.Arrays.copyOf(out, d.deflate(out));
		} while (z.length < 65536);
		assertEquals(65536, z.length);
		// Compressed length and uncompressed length go out as big-endian ints, followed by the
		// compressed bytes, for prepareUpdateRect to read.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(z.length);
		o.writeInt(raw.length);
		o.write(z);
		RFBproto_01_16 rfb = proto(640, 480, b.toByteArray());
		rfb.updateRectEncoding = 0x20000; // raw, compressed
		rfb.prepareUpdateRect();
		byte[] got = new byte[raw.length];
		// After prepareUpdateRect, is_rect must yield the inflated bytes.
		rfb.is_rect.readFully(got);
		assertArrayEquals(raw, got);
	}

	@Test
	public void playbackCommandParameterBytesAreUnsigned() throws Exception {
		// The parameter bytes 0x80 and 0xc8 must combine to 0x80c8 = 32968; sign-extending either
		// would give a different value.
		RFBproto_01_16 rfb = proto(640, 480, (byte) 3, (byte) 0x80, (byte) 0xc8);
		rfb.readSpCommand();
		assertEquals(0x80c8, rfb.spCommandParam16);
	}

	@Test
	public void tunnelsThroughAProxyAnsweringHttp11() throws Exception {
		try (ServerSocket proxy = new ServerSocket(0)) {
			// A one-shot proxy: a line feed counts, a carriage return keeps the count and any
			// other byte resets it, so two counted feeds mark the blank line ending the request
			// headers. It then answers HTTP/1.1 200 with an extra header and waits for one byte or
			// the close.
			Thread t = new Thread(() -> {
				try (Socket s = proxy.accept()) {
					java.io.InputStream in = s.getInputStream();
					int nl = 0;
					for (int c; nl < 2 && (c = in.read()) >= 0;)
						nl = c == '\n' ? nl + 1 : c == '\r' ? nl : 0;
					s.getOutputStream().write("HTTP/1.1 200 Connection established\r\nProxy-Agent: test\r\n\r\n".getBytes("ISO-8859-1"));
					s.getInputStream().read();
				} catch (java.io.IOException e) {
				}
			});
			t.start();
			// The socket must come back connected after the 1.1 status line and the extra header
			// line.
			try (Socket s = new TunnelSocket("127.0.0.1", proxy.getLocalPort(), "127.0.0.1", 443)) {
				assertTrue(s.isConnected());
			}
			// A time limit on the join keeps a stuck proxy thread from blocking the test.
			t.join(5000);
		}
	}
}
