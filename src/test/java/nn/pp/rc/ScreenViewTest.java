/*
 * Connects a console through ConsoleTest and drives zoom, full screen, Capture Screen and Quick
 * Shot, checking preferred sizes, which window holds the canvas, and the image files written.
 * choose, shows and altKey are static so other tests can reuse them. The FullScreenFrame tests
 * work on the default screen device directly and reset its full-screen window in finally.
 */
package nn.pp.rc;

import static java.awt.event.KeyEvent.*;
import static nn.pp.rc.ConsoleTest.near;
import static nn.pp.rc.KeyboardMenuTest.press;
import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Zoom, full screen, Capture Screen and Quick Shot. */
public class ScreenViewTest {
	final ConsoleTest t = new ConsoleTest();
	/**
	 * Gives each test a fresh folder that JUnit deletes afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop() {
		t.stop();
	}

	static void click(JButton b) throws Exception {
		// Runs doClick on the event thread and returns after its handlers have run.
		EventQueue.invokeAndWait(b::doClick);
	}

	@Test
	public void zoomButtonsAndChoiceScaleTheScreenFrom300PercentToScaleToFit() throws Exception {
		ServerConsolePanelBase p = t.connect(new String[0]);
		RCCanvasPanel c = p.console;
		// The device screen is 640x480, so one zoom-in to 150% gives 960x720.
		click(p.buttonZoomIn);
		assertEquals("150%", p.comboBoxzoomStep.getSelectedItem());
		assertEquals(new Dimension(960, 720), c.getPreferredSize());
		EventQueue.invokeAndWait(() -> {
			p.comboBoxzoomStep.select("300%");
			// The item event is delivered by hand after select, so the panel applies the 300%
			// step.
			p.itemStateChanged(new ItemEvent(p.comboBoxzoomStep, ItemEvent.ITEM_STATE_CHANGED, "300%", ItemEvent.SELECTED));
		});
		click(p.buttonZoomIn);
		// 300% of 640x480 is 1920x1440; zooming in at 300% keeps that size.
		assertEquals(new Dimension(1920, 1440), c.getPreferredSize());
		// Eight zoom-outs from 300% reach 10%, or 64x48; two more end at Scale to fit.
		for (int i = 0; i < 8; i++)
			click(p.buttonZoomOut);
		assertEquals("10%", p.comboBoxzoomStep.getSelectedItem());
		assertEquals(new Dimension(64, 48), c.getPreferredSize());
		click(p.buttonZoomOut);
		click(p.buttonZoomOut);
		assertEquals("Scale to fit", p.comboBoxzoomStep.getSelectedItem());
		// Under Scale to fit the canvas takes the blank area's size, which is polled since layout
		// happens later.
		assertTrue(TestDevice.waitUntil(() -> c.getSize().equals(p.getBlankSize()), 5000));
	}

	/** Alt+key released on the console, as typed there */
	static void altKey(RCCanvasPanel c, int vk) {
		// Sends a key release carrying ALT_DOWN_MASK straight to processEvent; invokeLater keeps
		// the caller free if the key opens a dialog.
		EventQueue.invokeLater(() -> c.processEvent(new KeyEvent(c, KEY_RELEASED, 0, ALT_DOWN_MASK, vk, CHAR_UNDEFINED)));
	}

	static boolean fullScreen(ServerConsolePanelBase p) {
		Window w = SwingUtilities.getWindowAncestor(p.console);
		// All three must hold: the mode flag, the canvas inside fullFrame, and that frame showing.
		return p.isFullScreenMode && w == p.fullFrame && w.isShowing();
	}

	@Test
	public void fullScreenButtonAndAltEnterAltF11GoInAndOut() throws Exception {
		ServerConsolePanelBase p = t.connect(new String[0]);
		EventQueue.invokeLater(p.buttonFullScreen::doClick);
		press("Full Screen", "OK");
		assertTrue(TestDevice.waitUntil(() -> fullScreen(p), 5000));
		altKey(p.console, VK_ENTER);
		// Alt+Enter moves the canvas back into the console frame and hides the full-screen frame.
		assertTrue(TestDevice.waitUntil(() -> SwingUtilities.getWindowAncestor(p.console) == t.loader.scframe && !p.fullFrame.isShowing(), 5000));
		altKey(p.console, VK_F11);
		press("Confirmation", "Yes");
		press("Info", "OK");
		assertTrue(TestDevice.waitUntil(() -> fullScreen(p), 5000));
		// the keys go to the console
		assertTrue(TestDevice.waitUntil(p.console::isFocusOwner, 5000));
		altKey(p.console, VK_F11);
		assertTrue(TestDevice.waitUntil(() -> !p.isFullScreenMode && p.console.isShowing(), 5000));
	}

	static final GraphicsDevice screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

	/** FullScreenFrame.setFullScreen; the X server offers no 800x600 mode, which fails after the window is full screen */
	static void enter(FullScreenFrame f) {
		try {
			f.setFullScreen();
		} catch (IllegalArgumentException e) {
			// Any other IllegalArgumentException fails here on its message.
			assertEquals("Invalid display mode", e.getMessage());
		}
	}

	@Test
	public void aFullScreenFrameShowsItselfFullScreen() throws Exception {
		FullScreenFrame f = new FullScreenFrame("full");
		try {
			enter(f);
			assertSame(f, screen.getFullScreenWindow());
		} finally {
			// Reset even on failure, so the screen does not stay in full-screen mode for later
			// tests.
			screen.setFullScreenWindow(null);
			f.dispose();
		}
	}

	@Test
	public void typingQLeavesFullScreen() throws Exception {
		FullScreenFrame f = new FullScreenFrame("full");
		try {
			enter(f);
			// A KEY_TYPED event carries VK_UNDEFINED and the character 'q'.
			EventQueue.invokeAndWait(() -> f.dispatchEvent(new KeyEvent(f, KEY_TYPED, 0, 0, VK_UNDEFINED, 'q')));
			assertNull(screen.getFullScreenWindow());
		} finally {
			screen.setFullScreenWindow(null);
			f.dispose();
		}
	}

	/** the file chooser in a showing dialog: picks f and approves */
	static void choose(File f) throws Exception {
		JFileChooser[] fc = new JFileChooser[1];
		assertTrue(TestDevice.waitUntil(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && ConsoleTest.find(w, JFileChooser.class) != null)
					fc[0] = (JFileChooser) ConsoleTest.find(w, JFileChooser.class);
			return fc[0] != null;
		}, 5000));
		EventQueue.invokeAndWait(() -> {
			fc[0].setSelectedFile(f);
			fc[0].approveSelection();
		});
	}

	/** the file holds the device's screen */
	static boolean shows(File f) {
		try {
			BufferedImage img = f.exists() ? ImageIO.read(f) : null;
			// A missing file gives null, so it counts as not showing the screen, as an unreadable
			// one does through the catch below.
			return img != null && img.getWidth() == 640 && near(img.getRGB(120, 472), 0xffff00) && near(img.getRGB(320, 300), 0x000060);
		} catch (java.io.IOException e) {
			return false;
		}
	}

	@Test
	public void captureSavesPngOrJpgQuickShotSavesNumberedPngsWithThumbnailsAndOpensTheViewer() throws Exception {
		ServerConsolePanelBase p = t.connect(new String[0]);
		File dir = tmp.getRoot();
		// Saved once as screen.jpg and once with no extension; the check below expects the second
		// as screen.png.
		for (String name : new String[] { "screen.jpg", "screen" }) {
			EventQueue.invokeLater(p.buttonScreenShot::doClick);
			choose(new File(dir, name));
		}
		assertTrue(TestDevice.waitUntil(() -> shows(new File(dir, "screen.jpg")) && shows(new File(dir, "screen.png")), 5000));
		EventQueue.invokeLater(p.buttonQuickShot::doClick);
		// Quick Shot asks for a folder, here the temporary root.
		choose(dir);
		// the first shot shows the thumbnails; the button is back once it is written
		assertTrue(TestDevice.waitUntil(() -> p.quickShotThumbnailPanel.isShowing() && p.buttonQuickShot.isEnabled(), 5000));
		click(p.buttonQuickShot);
		// Both shots go into one QuickShot- folder as 1.png and 2.png.
		File[] shots = dir.listFiles((d, n) -> n.startsWith("QuickShot-"));
		assertEquals(1, shots.length);
		assertTrue(TestDevice.waitUntil(() -> shows(new File(shots[0], "1.png")) && shows(new File(shots[0], "2.png")), 5000));
		click(p.buttonQuickShotView);
		assertFalse(p.quickShotThumbnailPanel.isShowing());
		click(p.buttonQuickShotView);
		assertTrue(p.quickShotThumbnailPanel.isShowing());
		JLabel thumb = (JLabel) ConsoleTest.find(p.quickShotThumbnailPanel, JLabel.class);
		assertEquals("1.png", thumb.getText());
		// A double click on the first thumbnail opens the image viewer.
		ConsoleTest.click(thumb, 5, 5, 2);
		Window[] viewer = new Window[1];
		assertTrue(TestDevice.waitUntil(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof ImageViewerFrame && w.isShowing())
					viewer[0] = w;
			return viewer[0] != null;
		}, 5000));
		assertEquals(new File(shots[0], "1.png").getPath(), ((ImageViewerFrame) viewer[0]).getTitle());
		assertTrue(viewer[0].getWidth() >= 640);
		EventQueue.invokeAndWait(() -> viewer[0].dispatchEvent(new WindowEvent(viewer[0], WindowEvent.WINDOW_CLOSING)));
		// Closing the viewer disposes only it; the console frame stays showing.
		assertFalse(viewer[0].isDisplayable());
		assertTrue(t.loader.scframe.isShowing());
	}

	@Test
	public void aThumbnailAddedWithoutAFolderOpensItsImageOnDoubleClick() throws Exception {
		QuickShotThumbnailPanel q = new QuickShotThumbnailPanel();
		// Returns the written file so finally can delete it.
		File shot = q.addImage(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)); // 1.png in the working folder
		Window[] viewer = new Window[1];
		try {
			JLabel thumb = (JLabel) ConsoleTest.find(q, JLabel.class);
			EventQueue.invokeAndWait(() -> thumb.dispatchEvent(new MouseEvent(thumb, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false)));
			// Scanned once without polling, since invokeAndWait returns after the click has been
			// handled.
			for (Window w : Window.getWindows())
				if (w instanceof ImageViewerFrame && w.isShowing())
					viewer[0] = w;
			assertEquals("1.png", ((ImageViewerFrame) viewer[0]).getTitle());
		} finally {
			shot.delete();
			if (viewer[0] != null)
				viewer[0].dispose();
		}
	}
}
