/*
 * Drives a KVMPanel in a JFrame against a TestDevice on port 443. createUI must place the console
 * in the panel, log in and paint the device's screen. Then each boolean flag of the EvriVex_2
 * singleton, set alone, must give the console a logo that loads. The console's private logo is
 * read by reflection, and the teardown clears the flags because the singleton outlives each test.
 */
package EvriVex;

import static org.junit.Assert.*;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

import nn.pp.rc.RCCanvasPanel;
import nn.pp.rc.TestDevice;

/** KVMPanel in a host's window: createUI connects to the device (port 443) and shows the console; OEM logos; texts. */
public class KVMPanelTest {
	TestDevice device;
	JFrame frame;
	KVMPanel panel;

	@After
	public void stop() throws Exception {
		// The flags live on a shared singleton, so each one is reset to false here; otherwise one
		// test's OEM choice would carry into the next.
		for (Field f : EvriVex_2.class.getDeclaredFields())
			if (f.getType() == boolean.class)
				f.setBoolean(EvriVex_2.getInstance(), false);
		if (frame != null)
			frame.dispose();
		if (device != null)
			device.stop();
	}

	static Image logo(RCCanvasPanel c) throws Exception {
		Field f = RCCanvasPanel.class.getDeclaredField("logo");
		f.setAccessible(true);
		return (Image) f.get(c);
	}

	@Test
	public void createUIConnectsShowsTheConsoleAndEachOemFlagFindsItsLogo() throws Exception {
		assertEquals("Loading...", L.t("kvm.Loading"));
		device = new TestDevice("port=443");
		// the host sets an OEM flag before createUI, as KVMPanelHost does
		EvriVex_2.getInstance().pogo = true;
		panel = new KVMPanel("ADMIN", " ADMIN ", "127.0.0.1");
		frame = new JFrame();
		frame.getContentPane().add(panel);
		frame.setSize(1060, 860);
		frame.setVisible(true);
		panel.createUI();
		assertSame(panel, panel.scpb.getParent());
		assertTrue(device.waitFor("login ADMIN"));
		RCCanvasPanel c = panel.scpb.getConsole();
		// Toolkit.getImage caches images by URL, so the same instance comes back only if the
		// console's logo was loaded from this resource.
		assertSame(Toolkit.getDefaultToolkit().getImage(KVMPanel.class.getResource("/images/pogoremote_view2.jpg")), logo(c));
		// the device's screen: its yellow bar at the bottom
		assertTrue(TestDevice.waitUntil(() -> {
			BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
			c.paint(img.getGraphics());
			// The pixel 8 rows above the bottom of the 640x480 frame must be yellow: red and green
			// above 200, blue below 60.
			int rgb = img.getRGB(120, 472);
			return (rgb >> 16 & 255) > 200 && (rgb >> 8 & 255) > 200 && (rgb & 255) < 60;
		}, 10000));
		// each flag alone finds its image
		for (Field f : EvriVex_2.class.getDeclaredFields()) {
			if (f.getType() != boolean.class)
				continue;
			for (Field g : EvriVex_2.class.getDeclaredFields())
				if (g.getType() == boolean.class)
					g.setBoolean(EvriVex_2.getInstance(), g.equals(f));
			// A 1x1 placeholder goes in first, so assertNotSame proves that setOEMLogo replaced
			// the logo rather than leaving the one from the previous flag.
			Image none = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
			c.setLogo(none);
			panel.setOEMLogo();
			Image img = logo(c);
			assertNotSame(f.getName(), none, img);
			MediaTracker mt = new MediaTracker(c);
			mt.addImage(img, 0);
			// Waits up to 5 s for the image to load; an error or a zero width means the flag's
			// resource could not be read.
			mt.waitForID(0, 5000);
			assertFalse(f.getName(), mt.isErrorID(0));
			assertTrue(f.getName(), img.getWidth(null) > 0);
		}
		panel.close();
		assertTrue(device.waitFor("logout ADMIN"));
	}
}
