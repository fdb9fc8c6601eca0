package nn.pp.rc;

import static nn.pp.rc.ConsoleTest.capture;
import static nn.pp.rc.ConsoleTest.choose;
import static nn.pp.rc.ConsoleTest.item;
import static nn.pp.rc.ConsoleTest.near;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Encoding ▸ Predefined / Color Depth / Compression send new encodings and pixel format; the device answers in it. */
public class EncodingMenuTest {
	final ConsoleTest t = new ConsoleTest();

	@After
	public void stop() {
		t.stop();
	}

	/** the yellow bar of the device's screen is drawn by a renderer of that kind */
	boolean drawnBy(ServerConsolePanelBase p, Class<?> renderer) {
		return TestDevice.waitUntil(() -> renderer.isInstance(p.console.rdr) && near(capture(p).getRGB(120, 472), 0xffff00), 5000);
	}

	@Test
	public void encodingItemsReachTheDeviceWhichAnswersInTheNewFormat() throws Exception {
		// the menu is added once per JVM (a static flag): as in a fresh one
		ServerConsolePanelBase.isAddedEncodeMenu = false;
		ServerConsolePanelBase p = t.connect(new String[0], "/HWENC", "no");
		assertTrue(t.device.waitFor("encodings 0x5 0x0"));
		choose(item(p, "Encoding", "Predefined", "DSL"));
		assertTrue(t.device.waitFor("encodings 0x8207 0x0"));
		assertTrue(t.device.waitFor("format 8 bpp"));
		assertTrue(drawnBy(p, ByteColorRFBRenderer.class));
		choose(item(p, "Encoding", "Color Depth", "4 Bit - 16"));
		assertTrue(t.device.waitFor("encodings 0x4207 0x0"));
		assertTrue(TestDevice.waitUntil(() -> t.lines("format 8 bpp") == 2, 5000));
		// "0 - none" has no 4 bit colours: it falls back to 16 bit
		choose(item(p, "Encoding", "Compression", "0 - none"));
		assertTrue(TestDevice.waitUntil(() -> t.lines("encodings 0x5 0x0") == 2, 5000));
		assertTrue(TestDevice.waitUntil(() -> t.lines("format 16 bpp") == 2, 5000));
		assertTrue(drawnBy(p, TrueColorRFBRenderer.class));
	}
}
