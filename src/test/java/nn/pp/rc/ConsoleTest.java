package nn.pp.rc;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** P1, C1: the console logs in to the device and shows its screen. */
public class ConsoleTest {
	TestDevice device;
	RemoteConsoleLoader loader;

	@Before
	public void start() throws Exception {
		device = new TestDevice();
	}

	@After
	public void stop() {
		if (loader != null)
			loader.destroy();
		device.stop();
	}

	@Test
	public void logsInAndShowsTheDevicesScreen() throws Exception {
		loader = device.console(true);
		assertTrue(device.waitFor("login ADMIN"));
		assertTrue(device.waitFor("format 16 bpp"));
	}
}
