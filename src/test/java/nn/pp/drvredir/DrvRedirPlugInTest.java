/*
 * Runs the dr command of DrvRedirPlugIn against a TestDevice and checks what it prints, and also
 * drives a ConnectionHandlerLiteIso directly. The iso helper builds a fake image that passes the
 * ISO check, and the device must read it back byte for byte. Further tests cover a non-ASCII
 * login, a single disconnect cleanup, each argument error, and devices that refuse the command.
 */
package nn.pp.drvredir;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


import nn.pp.rc.RFBProfile;
import nn.pp.rc.TestDevice;

/** The dr command against the device (dr iso reaches only port 443, the profile's default). */
public class DrvRedirPlugInTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	TestDevice device;

	@After
	public void stop() {
		if (device != null)
			device.stop();
	}

	/** an ISO image of n sectors: random bytes with the ISO 9660 tag */
	static File iso(File f, int n) throws Exception {
		// Random seeded with n gives the same content for the same size; 1536 sectors make
		// 3,145,728 bytes.
		byte[] b = new byte[n * 2048];
		new Random(n).nextBytes(b);
		// ISO 9660's first volume descriptor starts at sector 16 (16 * 2048 = 32768); the tag
		// follows its one type byte, hence 32769.
		System.arraycopy("CD001".getBytes(), 0, b, 32769, 5);
		Files.write(f.toPath(), b);
		return f;
	}

	/** runs "dr words..." against 127.0.0.1 and returns what it printed */
	static String dr(final String... words) throws Exception {
		return TestDevice.printed(() -> new DrvRedirPlugIn() {{
			config = TestDevice.config();
			// An empty word list is passed as null rather than as an empty array, giving the
			// no-argument form.
			parameters = words.length == 0 ? null : words;
		}}.execute());
	}

	@Test
	public void isoServesTheImageWhichTheDeviceReadsBackIdentical() throws Exception {
		File img = iso(tmp.newFile("cd.iso"), 1536), got = new File(tmp.getRoot(), "got");
		device = new TestDevice("port=443", "mspOut=" + got);
		assertTrue(dr("iso", "1", img.getPath()).contains("Done"));
		assertTrue(device.waitFor("MSP drive 1: read " + img.length() + " bytes"));
		assertArrayEquals(Files.readAllBytes(img.toPath()), Files.readAllBytes(got.toPath()));
		// the slot stays busy while the shell lives: the device's refusal is printed
		assertTrue(dr("iso", "1", img.getPath()).contains("There is already a Drive Reconnection active"));
	}

	@Test
	public void isoLogsInWithNonAsciiUserAndPassword() throws Exception {
		// Skipped when the default charset encodes ö in a single byte, since the test needs
		// credentials that become multibyte.
		Assume.assumeTrue("a multibyte default charset", "\u00f6".getBytes().length > 1);
		File img = iso(tmp.newFile("cd.iso"), 1536);
		device = new TestDevice("port=443", "user=J\u00f6rg", "password=P\u00e4ss");
		String out = TestDevice.printed(() -> new DrvRedirPlugIn() {{
			config = TestDevice.config();
			config.setUserName("J\u00f6rg");
			config.setPassword("P\u00e4ss");
			parameters = new String[] { "iso", "1", img.getPath() };
		}}.execute());
		assertTrue(out, out.contains("Done"));
	}

	@Test
	public void userDisconnectCleansUpOnce() throws Exception {
		device = new TestDevice();
		RFBProfile p = new RFBProfile();
		p.remoteHost = "127.0.0.1";
		p.primaryPort = device.dev.port();
		p.username = p.password = "ADMIN";
		int[] calls = new int[1];
		// The override counts every disconnect call, both the test's own and any made by the
		// handler's thread.
		ConnectionHandlerLiteIso handler = new ConnectionHandlerLiteIso(p, System.out, 0) {
			void disconnect() {
				calls[0]++;
				super.disconnect();
			}
		};
		handler.chooseIsoFile(iso(tmp.newFile(), 1536).getPath());
		handler.connect();
		assertTrue(device.waitFor("MSP drive 1: read"));
		handler.disconnect();
		// join waits for the processing thread to end, so a second disconnect from that thread
		// would already be counted.
		handler.join(2000);
		// the processing thread, ended by the user's close, does not disconnect a second time
		assertEquals(1, calls[0]);
	}

	@Test
	public void eachArgumentFormPrintsItsMessage() throws Exception {
		device = new TestDevice();
		File img = iso(tmp.newFile("cd.iso"), 1536);
		assertTrue(dr().contains("dr iso <drive ID> <path to iso file>"));
		assertTrue(dr("bogus").startsWith("Available commands:"));
		// A drive ID other than 1 or 2 prints exactly this line and nothing else.
		assertEquals("Drive ID should 1 or 2", dr("iso", "3", img.getPath()));
		assertTrue(dr("iso", "1").contains("example: dr iso"));
		File text = tmp.newFile("text");
		Files.write(text.toPath(), "no image".getBytes());
		// A plain text file lacks the ISO tag, so it is refused as invalid.
		assertTrue(dr("iso", "1", text.getPath()).contains("Invalid file"));
		// the physical-drive commands are refused on this OS
		assertTrue(dr("list").contains("Only Windows platform supported"));
		assertTrue(dr("drv", "1", "d").contains("Only Windows platform supported"));
	}

	@Test
	public void unsupportedDeviceOrSlaveManagerGetsTheUnavailableMessage() throws Exception {
		String no = "This function is unavailable for this device or slave CMM.";
		device = new TestDevice("kind=osa");
		// The refusal comes before the argument checks: iso 1 without a path gets it instead of
		// the usage example.
		assertTrue(dr("iso", "1").startsWith(no));
		// Each device is stopped before the next one is started in its place.
		device.stop();
		device = new TestDevice("kind=blade", "cmm=slave");
		assertTrue(dr().startsWith(no));
		device.stop();
		device = new TestDevice("kind=blade");
		assertTrue(dr().startsWith("Available commands:"));
	}
}
