/*
 * Opens a console from a TestDevice with drive redirection on, presses its drive button to bring
 * up the DrvRedirPanel, and checks the first settings row. One test serves an ISO chosen in a file
 * dialog and compares the device's copy with the original. The other disables the row's connect
 * control and expects Connect ISO to be disabled with it.
 */
package nn.pp.drvredir;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nn.pp.rc.ImageButton;
import nn.pp.rc.RemoteConsoleLoader;
import nn.pp.rc.ServerConsolePanelBase;
import nn.pp.rc.TestDevice;

/** The drive panel in the console frame (DRIVE_REDIRECTION=yes): Connect ISO and Disconnect. */
public class DrvRedirPanelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	TestDevice device;
	RemoteConsoleLoader loader;

	@After
	public void stop() {
		if (loader != null)
			loader.destroy();
		device.stop();
	}

	/** the console with the drive panel, shown by the Drive Redirection button */
	DrvRedirPanel showPanel(String... deviceOpts) throws Exception {
		device = new TestDevice(deviceOpts);
		loader = device.console(true, "/DRIVE_REDIRECTION", "yes");
		// Waiting for the pixel format exchange makes sure the console is running before its
		// button is pressed.
		assertTrue(device.waitFor("format 16 bpp"));
		Field f = ServerConsolePanelBase.class.getDeclaredField("btnDrvRedir");
		f.setAccessible(true);
		ImageButton b = (ImageButton) f.get(loader.scpanel);
		// btnDrvRedir is private, so it is read by reflection and sent a synthetic one-click
		// release at (5,5) on the event thread.
		EventQueue.invokeAndWait(() -> b.mouseReleased(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false)));
		DrvRedirPanel panel = null;
		// The panel is looked up among the console's siblings; with none the method returns null,
		// and with several the last one wins.
		for (Component c : loader.scpanel.getParent().getComponents())
			if (c instanceof DrvRedirPanel)
				panel = (DrvRedirPanel) c;
		return panel;
	}

	@Test
	public void connectIsoServesTheChosenImageAndDisconnectEndsIt() throws Exception {
		File img = DrvRedirPlugInTest.iso(tmp.newFile("cd.iso"), 1536), got = new File(tmp.getRoot(), "got");
		// mspOut tells the device to write what it reads into got, so the bytes can be compared
		// with the image below.
		DrvRedirSettingsPanel s = showPanel("mspOut=" + got).settingsPanels[0];
		// the native library is refused on this OS: the row offers only Connect ISO
		assertNull(s.connectDriveButton);
		assertFalse(s.disconnectButton.isVisible());
		EventQueue.invokeAndWait(() -> s.connectIsoButton.doClick());
		FileDialog[] fd = new FileDialog[1];
		assertTrue(TestDevice.waitUntil(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof FileDialog && w.isShowing())
					fd[0] = (FileDialog) w;
			return fd[0] != null;
		}, 5000));
		fd[0].setDirectory(tmp.getRoot().getPath());
		fd[0].setFile(img.getName());
		// Setting the file and then hiding the dialog ends its modal show as if the user had
		// picked the image.
		fd[0].setVisible(false);
		assertTrue(device.waitFor("MSP drive 1: read " + img.length() + " bytes"));
		assertArrayEquals(Files.readAllBytes(img.toPath()), Files.readAllBytes(got.toPath()));
		// Disconnect becomes usable only once the connection is up, so the test polls for it
		// instead of clicking at once.
		assertTrue(TestDevice.waitUntil(() -> s.disconnectButton.isVisible() && s.disconnectButton.isEnabled(), 5000));
		EventQueue.invokeAndWait(() -> s.disconnectButton.doClick());
		assertTrue(device.waitFor("MSP drive 1: closed"));
		assertTrue(s.connectIsoButton.isEnabled());
	}

	@Test
	public void connectButtonsSwitchOnARowWithoutDriveAccess() throws Exception {
		DrvRedirPanel panel = showPanel();
		// the native library is refused on this OS: the row has no Connect Drive button
		EventQueue.invokeAndWait(() -> panel.setDriveConnectButtonEnabled(0, false));
		assertFalse(panel.settingsPanels[0].connectIsoButton.isEnabled());
		assertFalse(panel.isDriveConnectButtonEnabled(0));
	}
}
