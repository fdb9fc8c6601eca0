/*
 * Checks how RemoteConsoleApplication turns its parameters into the loader's panel and profile,
 * how readParameter and readArrayParameter look names up, and how RFBEncoding picks its encoding
 * list; mainParams is also the base list TestDevice.console passes to the console.
 */
package nn.pp.rc;

import static org.junit.Assert.*;

import org.junit.Test;

/** The start: RemoteConsoleApplication's parameters through the loader, and the rules it rests on. */
public class StartTest {

	/** the parameters RemoteConsoleApplication.main passes, for host and port */
	static String[] mainParams(String host, int port) {
		// Each "/NAME" is followed by its value; the port becomes text and HOTKEYNAME_0 gets an
		// empty value.
		return new String[] { "/host", host, "/port", "" + port, "/username", "ADMIN", "/password", "ADMIN",
				"/protocol_version", "01.16", "/DRIVE_REDIRECTION", "no", "/HOTKEY_0", "confirm Ctrl+Alt+Del",
				"/HOTKEYCODE_0", "36 f0 37 f0 4e", "/HOTKEYNAME_0", "", "/VS_PERM_STD", "yes", "/VS_PERM_ADV", "yes",
				"/SelEnc", "preconf", "/FixEnc", "lanhi", "/HWENC", "yes", "/MOUSESYNC_KEY", "Alt+F12",
				"/MOUSESYNC_KEYCODE", "37 47", "/USE_IIP", "yes" };
	}

	@Test
	public void loaderBuildsProfileAndPanelFromTheApplicationsParameters() throws Exception {
		RemoteConsoleApplication app = new RemoteConsoleApplication(mainParams("127.0.0.1", 443));
		RemoteConsoleLoader loader = (RemoteConsoleLoader) app.getRemoteConsole();
		app.runRemoteConsole(false, false);
		try {
			assertTrue(loader.scpanel instanceof ServerConsolePanel_xp);
			RFBProfile p = loader.scpanel.profile;
			assertEquals("127.0.0.1", p.remoteHost);
			assertEquals(443, p.primaryPort);
			assertEquals("01.16", p.protocol_version);
			assertEquals("ADMIN", p.username);
			assertFalse(p.driveRedirection);
			assertFalse(p.toString().contains("password=ADMIN"));
			assertArrayEquals(new int[] { 0x1080, 0, 0, 0 }, p.encoding.getRFBEncodings(true));
			assertFalse(((HotkeyMenu) loader.scpanel.hotkey_menu).isEmpty());
		} finally {
			// This runs in finally, so a failing assertion does not leave this console running
			// into the next test.
			loader.destroy();
		}
	}

	@Test
	public void readParameterMatchesAPrefixIgnoringCaseAndReportsMissingRequiredOnes() throws Exception {
		RemoteConsoleApplication app = new RemoteConsoleApplication(
				new String[] { "-HOSTNAME", "h1", "/port", "5900", "/hotkey_0", "a", "/HOTKEY_1", "b", "/hotkey_3", "c", "/last" });
		// The option has a dash, is in capitals and is longer than the asked name, yet "host"
		// finds it as a case-insensitive prefix.
		assertEquals("h1", app.readParameter("host", true));
		assertEquals("5900", app.readParameter("PORT", false));
		// "/last" has no value after it, so it reads as absent.
		assertNull(app.readParameter("last", false));
		assertNull(app.readParameter("username", false));
		// With no hotkey_2 the numbering stops, so hotkey_3 is left out.
		assertArrayEquals(new String[] { "a", "b" }, app.readArrayParameter("hotkey_"));
		try {
			app.readParameter("username", true);
			fail("a missing required parameter is an error");
		} catch (Exception e) {
			assertEquals("Required parameter \"USERNAME\" not found", e.getMessage());
		}
	}

	@Test
	public void encodingFollowsSelEncFixEncAndHwenc() {
		// automatic mode asks for the auto encodings, hardware LRLE or the software Tight form
		assertArrayEquals(new int[] { 255, 0x3580, 0, 0 }, new RFBEncoding(true, "auto", "videohi", "video", "color_16bpp").getRFBEncodings(true));
		assertArrayEquals(new int[] { 127, 0x8507, 0, 0 }, new RFBEncoding(false, "auto", "videohi", "video", "color_16bpp").getRFBEncodings(true));
		RFBEncoding dsl = new RFBEncoding(false, "preconf", "dsl", "video", "color_16bpp");
		assertFalse(dsl.needsTrueColor());
		// Shifts the first encoding right by 8 and keeps four bits, which must be 2 for the "dsl"
		// preset.
		assertEquals(2, (dsl.getRFBEncodings(true)[0] >> 8) & 0xF);
		assertTrue(new RFBEncoding(true, "preconf", "lanhi", "video", "color_16bpp").needsTrueColor());
	}
}
