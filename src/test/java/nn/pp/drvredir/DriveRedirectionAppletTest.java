package nn.pp.drvredir;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nn.pp.rc.RFBProfile;
import nn.pp.rc.TestDevice;

/** The drive redirection applet polls the virtual-media status; Stop Drive closes the session on the device. */
public class DriveRedirectionAppletTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	TestDevice device;
	DriveRedirectionApplet applet;

	@After
	public void stop() {
		if (applet != null)
			applet.destroy();
		device.stop();
	}

	/** an image redirection on slot 0 or 1, as dr iso makes it */
	ConnectionHandlerLiteIso redirect(int slot) throws Exception {
		RFBProfile p = new RFBProfile();
		p.remoteHost = "127.0.0.1";
		p.primaryPort = device.dev.port();
		p.username = p.password = "ADMIN";
		ConnectionHandlerLiteIso iso = new ConnectionHandlerLiteIso(p, System.out, slot);
		iso.chooseIsoFile(DrvRedirPlugInTest.iso(tmp.newFile(), 1536).getPath());
		iso.connect();
		return iso;
	}

	static JButton button(Container c, String text) {
		for (Component x : c.getComponents()) {
			if (x instanceof JButton && text.equals(((JButton) x).getText()))
				return (JButton) x;
			JButton b = x instanceof Container ? button((Container) x, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	/** the applet against the device, started as the host starts it */
	void startApplet() {
		applet = new DriveRedirectionApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return getCodeBase(); }
			public URL getCodeBase() {
				try { return new URL("http://127.0.0.1/"); } catch (Exception e) { return null; }
			}
			public String getParameter(String name) { return name.equals("ip") ? "127.0.0.1" : name.equals("id") || name.equals("password") ? "ADMIN" : null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int w, int h) { }
		});
		applet.init();
	}

	/** clicks a Stop Drive button and waits for its question */
	static JDialog stopAndAsk(JButton stop) throws Exception {
		EventQueue.invokeAndWait(() -> stop.doClick());
		JDialog[] ask = new JDialog[1];
		assertTrue(TestDevice.waitUntil(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					ask[0] = (JDialog) w;
			return ask[0] != null;
		}, 5000));
		return ask[0];
	}

	@Test
	public void stopDriveClosesTheDevicesSessionAndRefreshRepolls() throws Exception {
		device = new TestDevice();
		ConnectionHandlerLiteIso iso = redirect(0);
		startApplet();
		assertEquals("Drive Redirection not available: Not supported by Operating System",
			((JLabel) applet.drvRedirPanel.getComponent(0)).getText());
		assertTrue(TestDevice.waitUntil(() -> applet.jStopDrive1Button.isEnabled() && !applet.jStopDrive2Button.isEnabled(), 5000));
		JDialog ask = stopAndAsk(applet.jStopDrive1Button);
		EventQueue.invokeAndWait(() -> button(ask, "Yes").doClick());
		assertTrue(device.waitFor("MSP drive 1: closed"));
		assertTrue(TestDevice.waitUntil(() -> !applet.jStopDrive1Button.isEnabled(), 3000));
		iso.join(2000);
		assertFalse(iso.isAlive());
		// Refresh polls at once, not at the next 5 s tick
		redirect(1);
		assertTrue(device.waitFor("MSP drive 2: connected"));
		EventQueue.invokeAndWait(() -> applet.jRefreshButton.doClick());
		assertTrue(applet.jStopDrive2Button.isEnabled());
	}

	@Test
	public void stopDriveWaitsForARunningPoll() throws Exception {
		device = new TestDevice();
		redirect(0);
		startApplet();
		assertTrue(TestDevice.waitUntil(() -> applet.jStopDrive1Button.isEnabled(), 5000));
		JDialog ask = stopAndAsk(applet.jStopDrive1Button);
		// a poll in progress holds the applet's lock (getVirtualMediaStatus is synchronized): the stop's
		// IPMI session waits for it instead of taking its place
		synchronized (applet) {
			EventQueue.invokeLater(() -> button(ask, "Yes").doClick());
			assertFalse(TestDevice.waitUntil(() -> device.dev.lines().contains("MSP drive 1: closed"), 2000));
		}
		assertTrue(device.waitFor("MSP drive 1: closed"));
	}
}
