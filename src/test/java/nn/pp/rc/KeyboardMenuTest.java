package nn.pp.rc;

import static nn.pp.rc.ConsoleTest.choose;
import static nn.pp.rc.ConsoleTest.item;
import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KbdLayout;
import nn.pp.rckbd.KeyDef;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rcsoftkbd.SoftKbdImpl;

import org.junit.After;
import org.junit.Test;

/** Hotkey button and menus (confirm dialog, KVM port), the soft keyboard and the device's layouts. */
public class KeyboardMenuTest {
	final ConsoleTest t = new ConsoleTest();

	@After
	public void stop() {
		t.stop();
	}

	/** the showing dialog of that title */
	static Dialog dialog(String title) {
		// Polls every window for up to 5 s; endsWith allows a prefix before the title, and the
		// last showing match in a pass wins.
		Dialog[] d = new Dialog[1];
		assertTrue(title, TestDevice.waitUntil(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().endsWith(title))
					d[0] = (Dialog) w;
			return d[0] != null;
		}, 5000));
		return d[0];
	}

	/** presses the button of that label in the showing dialog of that title */
	static void press(String title, String label) throws Exception {
		JButton b = ConsoleTest.find((Container) dialog(title), label);
		assertNotNull(label, b);
		EventQueue.invokeAndWait(b::doClick);
	}

	/** the device's last lines */
	List<String> last(int n) {
		// The last n lines; a larger n than the log holds makes subList throw.
		List<String> l = t.device.dev.lines();
		return l.subList(l.size() - n, l.size());
	}

	@Test
	public void hotkeysSendTheirMacroAfterTheConfirmDialogKvmKeysSwitchThePort() throws Exception {
		// Hotkey 1 is labelled KVM 2 with code "kvm 2" and an empty name; the test later finds it
		// as the KVM 2 button and KVM keys item.
		ServerConsolePanelBase p = t.connect(new String[0], "/HOTKEY_1", "KVM 2", "/HOTKEYCODE_1", "kvm 2", "/HOTKEYNAME_1", "");
		// Ctrl, Alt and Del pressed in that order and released in reverse.
		List<String> cad = Arrays.asList("key 36 press", "key 37 press", "key 4e press", "key 4e release", "key 37 release", "key 36 release");
		JButton button = ConsoleTest.find(p, "Ctrl+Alt+Del");
		// Posted so the test thread is free to answer the confirmation.
		EventQueue.invokeLater(button::doClick);
		press("Confirmation", "Cancel");
		EventQueue.invokeLater(button::doClick);
		press("Confirmation", "OK");
		assertTrue(t.device.waitFor("key 36 release"));
		assertEquals(cad, last(6));
		// Cancel sent nothing, so OK's macro is the only Ctrl press logged.
		assertEquals(1, t.lines("key 36 press"));
		choose(item(p, "Hotkeys", "Ctrl+Alt+Del"));
		press("Send Key", "OK");
		// The menu route confirms in a Send Key dialog; its macro makes a second Ctrl release
		// line.
		assertTrue(TestDevice.waitUntil(() -> t.lines("key 36 release") == 2, 5000));
		assertEquals(cad, last(6));
		choose(item(p, "KVM keys", "KVM 2"));
		assertTrue(t.device.waitFor("kvm port 2"));
		EventQueue.invokeAndWait(ConsoleTest.find(p, "KVM 2")::doClick);
		// The KVM 2 button sends the same port switch as the menu item.
		assertTrue(TestDevice.waitUntil(() -> t.lines("kvm port 2") == 2, 5000));
		// the menus open from the Options label
		MenuLabel options = (MenuLabel) ConsoleTest.find(p, MenuLabel.class);
		EventQueue.invokeAndWait(() -> options.mousePressed(new MouseEvent(options, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false)));
	}

	/** a click on the soft keyboard's key of that number in that layout */
	static void click(SoftKbdImpl k, String layout, int keynr) throws Exception {
		for (KeyDef d : KbdFactory.getInstance().getKbdLayout(layout).getKeyDefs())
			if (d.keynr == keynr) {
				// Key centre on a 17 pixel grid; for pos_x 3 and size_x 1, (3 * 2 + 1) * 17 / 2 =
				// 59 with integer division.
				int x = (d.pos_x * 2 + d.size_x) * 17 / 2, y = (d.pos_y * 2 + d.size_y) * 17 / 2;
				// The move comes before the click, as it would for a real pointer.
				ConsoleTest.post(new MouseEvent(k, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
				ConsoleTest.click(k, x, y, 1);
			}
	}

	@Test
	public void softKeyboardSendsClickedKeysTakesTheMappingAndTheDevicesLayout() throws Exception {
		ServerConsolePanelBase p = t.connect(new String[0]);
		choose(item(p, "Soft Keyboard", "Show"));
		Dialog d = dialog("English (United States) pc104");
		SoftKbdImpl k = (SoftKbdImpl) ConsoleTest.find(d, SoftKbdImpl.class);
		click(k, "pc104", 17);
		assertTrue(t.device.waitFor("key 11 press"));
		assertTrue(t.device.waitFor("key 11 release"));
		Short y = Short.valueOf((short) 20);
		// Key 20 reads "y" under the US mapping and "z" once the German mapping is chosen.
		assertEquals("y", k.getKeyString(y, KeyDef.SHORTNOP));
		choose(item(p, "Soft Keyboard", "Mapping", "German (Germany)"));
		assertTrue(t.device.waitFor("prop softkbd_mapping=de_DE"));
		assertEquals("z", k.getKeyString(y, KeyDef.SHORTNOP));
		// the device's layout message: the Japanese keyboard, Yen where pc104 has Backspace
		t.device.dev.layout("pc109");
		// The device's layout switch shows in the dialog title, which is awaited before clicking
		// so the click uses the new layout.
		dialog("German (Germany) pc109");
		click(k, "pc109", 112);
		assertTrue(t.device.waitFor("key 70 press"));
		assertEquals(0, t.lines("key 0d"));
		t.device.dev.layout("Mac");
		dialog("German (Germany) Mac");
		click(k, "Mac", 17);
		assertTrue(TestDevice.waitUntil(() -> t.lines("key 11 press") == 2, 5000));
	}

	@Test
	public void hardwareKeysOnTheSoftKeyboardFollowItsMapping() throws Exception {
		ServerConsolePanelBase p = t.connect(new String[0]);
		choose(item(p, "Soft Keyboard", "Show"));
		SoftKbdImpl k = (SoftKbdImpl) ConsoleTest.find(dialog("English (United States) pc104"), SoftKbdImpl.class);
		choose(item(p, "Soft Keyboard", "Mapping", "German (Germany)"));
		dialog("German (Germany) pc104");
		// processKeyEvent is called directly, so no focus is needed; under the German mapping Y
		// must send the same number as the canvas does in InputTest.
		EventQueue.invokeAndWait(() -> k.processKeyEvent(new KeyEvent(k, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_Y, 'y')));
		assertTrue(t.device.waitFor("key 2b press"));
	}

	/** a layout of these keys, no device needed */
	static KbdLayout layout(KeyDef... keys) {
		return new KbdLayout() {
			public KeyDef[] getKeyDefs() {
				return keys;
			}

			public String getName() {
				return "pages";
			}
		};
	}

	/** a mouse click on the soft keyboard's grid cell x, y, as its listener methods get it */
	static void clickCell(SoftKbdImpl k, int x, int y) {
		// Centre of grid cell x, y with 17 pixel cells: cell 1, 0 is at (25, 8).
		k.mouseMoved(new MouseEvent(k, MouseEvent.MOUSE_MOVED, 0, 0, x * 17 + 8, y * 17 + 8, 0, false));
		k.mousePressed(new MouseEvent(k, MouseEvent.MOUSE_PRESSED, 0, 0, x * 17 + 8, y * 17 + 8, 1, false));
		k.mouseReleased(new MouseEvent(k, MouseEvent.MOUSE_RELEASED, 0, 0, x * 17 + 8, y * 17 + 8, 1, false));
	}

	@Test
	public void afterALayoutWithMorePagesThePageKeyCyclesTheNewLayoutsPagesOnly() throws Exception {
		// the page key (-2) in cell 0, 0 and key 17 in cell 1, 0 on every page
		KeyEventHandler h = new KeyEventHandler(layout(new KeyDef(-2, 0, 0, 0, 0), new KeyDef(-2, 1, 0, 0, 0),
				new KeyDef(17, 0, 1, 0, 17), new KeyDef(17, 1, 1, 0, 17)));
		List<Byte> sent = new ArrayList<>();
		h.addKeyboardListener(e -> sent.add(e.keycode));
		SoftKbdImpl k = new SoftKbdImpl();
		EventQueue.invokeAndWait(() -> {
			k.init(h, Locale.US, "test", true);
			// The handler is given a one-page layout after the keyboard was set up with the
			// two-page one; the page key must then cycle only the new layout's page, so key 17 is
			// still found in cell 1, 0.
			h.init(layout(new KeyDef(-2, 0, 0, 0, 0), new KeyDef(17, 0, 1, 0, 17)));
			clickCell(k, 0, 0);
			clickCell(k, 1, 0);
		});
		// The page key's click sends its own byte first, then key 17 goes out as 0x11.
		assertEquals(Arrays.asList((byte) 0x91, (byte) 0x11), sent);
	}

	@Test
	public void macLayoutFromTheDeviceLogsInTypesAndShowsTheSoftKeyboard() throws Exception {
		ServerConsolePanelBase p = t.connect(new String[] {"layout=Mac"});
		InputTest.type(p.console, KeyEvent.VK_A, 'a');
		assertTrue(t.device.waitFor("key 1d release"));
		choose(item(p, "Soft Keyboard", "Show"));
		click((SoftKbdImpl) ConsoleTest.find(dialog("English (United States) Mac"), SoftKbdImpl.class), "Mac", 17);
		assertTrue(t.device.waitFor("key 11 release"));
	}
}
