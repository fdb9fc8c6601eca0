/*
 * Connects the console to a test device posing as a blade chassis manager or a plain BMC. Private
 * fields are read through reflection to check whether Video Settings is enabled, and whether
 * Ctrl+F2 on the canvas makes the device switch its KVM to blade 2 and shows a "Blade 2" OSD
 * message.
 */
package nn.pp.rc;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

import smc.ext.KeyboardHook;
import smc.ext.OSDMessage;

/** The console of a blade chassis manager switches its KVM by keys and has Video Settings; a plain BMC's has not. */
public class BladeConsoleTest {
	/**
	 * Device, loader and frame handling come from ConsoleTest, whose stop must run after each
	 * test.
	 */
	final ConsoleTest t = new ConsoleTest();

	@After
	public void stop() {
		t.stop();
	}

	@Test
	public void ctrlF2MovesTheDevicesKVMToBlade2AndShowsItsNumber() throws Exception {
		ServerConsolePanelBase p = t.connect(new String[] { "kind=blade", "blades=1,2,4,7", "kvm=1" });
		assertTrue(field(ServerConsolePanelBase.class, "itemVideoSettings", MenuItem.class, p).isEnabled());
		RCCanvasPanel c = p.console;
		EventQueue.invokeAndWait(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED,
				System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED)));
		assertTrue(t.device.waitFor("KVM switched to blade 2"));
		OSDMessage osd = field(KeyboardHook.class, "osdMessage", OSDMessage.class, c.keyhook);
		// Polled for up to 3000 ms; it passes only when the keyboard hook's own OSDMessage
		// instance is held by the renderer's OSD manager and reads "Blade 2".
		assertTrue(TestDevice.waitUntil(() -> c.rdr.getOSDManager().isContainOSDMessage(osd) && osd.message.equals("Blade 2"), 3000));
	}

	@Test
	public void plainBmcHasNoVideoSettings() throws Exception {
		ServerConsolePanelBase p = t.connect(new String[] { "kind=bmc" });
		MenuItem vs = field(ServerConsolePanelBase.class, "itemVideoSettings", MenuItem.class, p);
		assertTrue(TestDevice.waitUntil(() -> !vs.isEnabled(), 3000));
	}

	/**
	 * Reads private field name of object o and casts it to type; getDeclaredField sees only fields
	 * declared on c itself, so c must be the declaring class.
	 */
	static <T> T field(Class<?> c, String name, Class<T> type, Object o) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return type.cast(f.get(o));
	}
}
