package nn.pp.rc;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/**
 * SIMTestApplication's steps as its main runs them, on the device's port: the self-test compares the
 * screen with kvm.png in the working folder (0 = match, 5 = mismatch, 6 = no file), then types DVO and Enter.
 */
public class SelfTestAppTest {
	final File kvm = new File("kvm.png"), kvm1 = new File("kvm1.png");
	TestDevice device;

	@After
	public void stop() {
		Jim.isCMTest = false;
		kvm.delete();
		kvm1.delete();
		if (device != null)
			device.stop();
	}

	@Test
	public void comparesTheScreenWithKvmPngTypesDvoAndReportsTheResult() throws Exception {
		// no OSD text: it would be over the capture and gone 10 s later
		device = new TestDevice("osd=");
		// the parameters of SIMTestApplication.main, with the device's port
		SIMTestApplication a = new SIMTestApplication(StartTest.mainParams("127.0.0.1", device.dev.port()));
		Jim.isCMTest = true;
		RemoteConsoleLoader loader = (RemoteConsoleLoader) a.getRemoteConsole();
		a.runRemoteConsole(true, true);
		ServerConsolePanelBase p = loader.scpanel;
		// the device's screen as the console shows it; the test runs 10 s after connecting
		assertTrue(TestDevice.waitUntil(() -> p.console.rdr != null && ConsoleTest.near(ConsoleTest.capture(p).getRGB(40, 472), 0xffffff), 10000));
		assertTrue(device.waitFor("format 16 bpp"));
		ImageIO.write(ConsoleTest.capture(p), "png", kvm);
		assertEquals(0, a.getTestVideoResult());
		a.sendDVOString();
		for (String k : new String[] { "1f", "2e", "17", "1b" })
			assertTrue(k, device.waitFor("key " + k + " release"));
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", kvm);
		assertEquals(5, p.testVideoSignal());
		assertTrue(kvm1.exists());
		kvm.delete();
		assertEquals(6, p.testVideoSignal());
		a.close();
		assertTrue(device.waitFor("logout ADMIN"));
	}
}
