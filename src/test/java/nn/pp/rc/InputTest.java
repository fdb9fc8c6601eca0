/*
 * Feeds key and mouse events straight into the console canvas's processEvent on the event thread.
 * Checks the key numbers, pointer positions, relative moves and mouse-sync commands the device
 * logs. The tests cover Local Keyboard choices, Ctrl timing and Ctrl+Alt, the absolute mouse with
 * its sync controls, and Single Mouse Mode with its Alt+F12 release. Every event is sent with
 * invokeAndWait, so it has been handled before the next one goes out.
 */
package nn.pp.rc;

import static java.awt.event.KeyEvent.*;
import static nn.pp.rc.ConsoleTest.choose;
import static nn.pp.rc.ConsoleTest.item;
import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyTranslator_Test_de;

import org.junit.After;
import org.junit.Test;

/** Keys and mouse on the console's canvas reach the device; Local Keyboard, mouse sync, mouse modes. */
public class InputTest {
	final ConsoleTest t = new ConsoleTest();

	@After
	public void stop() {
		t.stop();
	}

	static void key(RCCanvasPanel c, int id, int vk, char ch) throws Exception {
		// processEvent hands the event directly to the canvas, bypassing the system queue and
		// keyboard focus.
		EventQueue.invokeAndWait(() -> c.processEvent(new KeyEvent(c, id, System.currentTimeMillis(), 0, vk, ch)));
	}

	static void type(RCCanvasPanel c, int vk, char ch) throws Exception {
		key(c, KEY_PRESSED, vk, ch);
		key(c, KEY_RELEASED, vk, ch);
	}

	static void mouse(RCCanvasPanel c, int id, int x, int y, int mods) throws Exception {
		// Moves carry no button, presses and releases button 1, and the click count is always 1.
		EventQueue.invokeAndWait(() -> c.processEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, 1, false,
				id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1)));
	}

	/** the mouse-sync hotkey of RemoteConsoleApplication: Alt+F12 (key numbers 37 47) */
	static void altF12(RCCanvasPanel c) throws Exception {
		// Alt is pressed first and released last, so F12 arrives while Alt is held.
		key(c, KEY_PRESSED, VK_ALT, CHAR_UNDEFINED);
		key(c, KEY_PRESSED, VK_F12, CHAR_UNDEFINED);
		key(c, KEY_RELEASED, VK_F12, CHAR_UNDEFINED);
		key(c, KEY_RELEASED, VK_ALT, CHAR_UNDEFINED);
	}

	@Test
	public void keysReachTheDeviceAsKeyNumbersOfTheChosenLocalKeyboard() throws Exception {
		ServerConsolePanelBase p = t.connect(new String[0]);
		RCCanvasPanel c = p.console;
		type(c, VK_Y, 'y');
		assertTrue(t.device.waitFor("key 14 press"));
		assertTrue(t.device.waitFor("key 14 release"));
		// The same Y key now reaches the device as a different key number.
		choose(item(p, "Local Keyboard", Locale.GERMANY.getDisplayName()));
		type(c, VK_Y, 'y');
		assertTrue(t.device.waitFor("key 2b press"));
		choose(item(p, "Local Keyboard", Locale.JAPAN.getDisplayName()));
		type(c, VK_AT, '@');
		assertTrue(t.device.waitFor("key 19 press"));
		// no translator of its own: the US base
		choose(item(p, "Local Keyboard", Locale.FRANCE.getDisplayName()));
		type(c, VK_Y, 'y');
		// France has no translator of its own, so Y sends the US number again and that line's
		// count reaches 2.
		assertTrue(TestDevice.waitUntil(() -> t.lines("key 14 press") == 2, 5000));
	}

	@Test
	public void aTranslatorOfItsOwnForTheLayoutNameLoads() {
		// The factory must find the test translator class for layout name "Test" and the German
		// locale.
		assertEquals(KeyTranslator_Test_de.class, KbdFactory.getInstance().getKeyTranslator("Test", Locale.GERMANY).getClass());
	}

	/** the device's key lines, in order */
	List<String> keyLines() {
		// Only lines starting with "key " count, so login and pointer lines do not disturb the
		// order checks.
		return t.device.dev.lines().stream().filter(l -> l.startsWith("key ")).collect(Collectors.toList());
	}

	@Test
	public void aQuickCtrlTapReachesTheDeviceAsPressThenRelease() throws Exception {
		ServerConsolePanelBase p = t.connect(new String[0]);
		type(p.console, VK_CONTROL, CHAR_UNDEFINED);
		assertTrue(t.device.waitFor("key 36 release"));
		Thread.sleep(200); // past the 30 ms a Ctrl press is held back
		// Exactly a press then a release: the held-back press is neither lost nor sent after the
		// release.
		assertEquals(Arrays.asList("key 36 press", "key 36 release"), keyLines());
	}

	@Test
	public void aKeyTypedQuicklyWithCtrlReachesTheDeviceAfterCtrl() throws Exception {
		ServerConsolePanelBase p = t.connect(new String[0]);
		RCCanvasPanel c = p.console;
		key(c, KEY_PRESSED, VK_CONTROL, CHAR_UNDEFINED);
		type(c, VK_C, CHAR_UNDEFINED);
		key(c, KEY_RELEASED, VK_CONTROL, CHAR_UNDEFINED);
		assertTrue(t.device.waitFor("key 36 release"));
		// The C key must not overtake the held-back Ctrl press.
		assertEquals(Arrays.asList("key 36 press", "key 2d press", "key 2d release", "key 36 release"), keyLines());
	}

	@Test
	public void ctrlAndAltMakeAltGrAndCtrlsReleaseStaysDroppedWhenAltIsReleasedFirst() throws Exception {
		ServerConsolePanelBase p = t.connect(new String[0]);
		RCCanvasPanel c = p.console;
		key(c, KEY_PRESSED, VK_CONTROL, CHAR_UNDEFINED);
		type(c, VK_ALT, CHAR_UNDEFINED);
		key(c, KEY_RELEASED, VK_CONTROL, CHAR_UNDEFINED);
		type(c, VK_Y, 'y');
		assertTrue(t.device.waitFor("key 14 release"));
		// Ctrl plus Alt go out as a single key 39 press and release, Ctrl's later release is
		// dropped, and Y follows unmodified.
		assertEquals(Arrays.asList("key 39 press", "key 39 release", "key 14 press", "key 14 release"), keyLines());
	}

	@Test
	public void absoluteMouseAndTheSyncControlsReachTheDevice() throws Exception {
		// sync controls are for a USB mouse type other than Windows
		ServerConsolePanelBase p = t.connect(new String[] { "usbMouse=1" });
		RCCanvasPanel c = p.console;
		mouse(c, MouseEvent.MOUSE_PRESSED, 100, 50, InputEvent.BUTTON1_DOWN_MASK);
		assertTrue(t.device.waitFor("pointer 100,50 buttons 1"));
		mouse(c, MouseEvent.MOUSE_RELEASED, 100, 50, 0);
		mouse(c, MouseEvent.MOUSE_MOVED, 200, 120, 0);
		assertTrue(t.device.waitFor("pointer 200,120 buttons 0"));
		// The sync button's listener method is called directly rather than through a posted event.
		p.btnMouseSync.mouseReleased(new MouseEvent(p.btnMouseSync, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false));
		assertTrue(t.device.waitFor("mouse sync 0"));
		choose(item(p, "Mouse Handling", "Fast Sync (Alt+F12)"));
		assertTrue(t.device.waitFor("mouse sync 2"));
		// Intelligent Sync also moves the pointer to where it was
		choose(item(p, "Mouse Handling", "Intelligent Sync"));
		assertTrue(t.device.waitFor("mouse sync 1"));
		// Intelligent Sync resends the last absolute position, making a second identical pointer
		// line.
		assertTrue(TestDevice.waitUntil(() -> t.lines("pointer 200,120 buttons 0") == 2, 5000));
		altF12(c);
		assertTrue(t.device.waitFor("key 47 press"));
		// Alt+F12 reaches the device as keys and also makes a fast sync, the second "mouse sync 2"
		// line.
		assertTrue(TestDevice.waitUntil(() -> t.lines("mouse sync 2") == 2, 5000));
	}

	@Test
	public void singleMouseModeSendsRelativeMovesUntilTheSyncHotkeyReleasesIt() throws Exception {
		ServerConsolePanelBase p = t.connect(new String[] { "usbMouse=1" });
		RCCanvasPanel c = p.console;
		choose(item(p, "Mouse Handling", "Mouse Mode", "Single Mouse Mode"));
		assertTrue(t.device.waitFor("prop exclusive_mouse=yes"));
		// Single Mouse Mode swaps the panel's mouse handler for the relative one.
		assertTrue(p.mhandler instanceof MouseHandlerRelative);
		// a press grabs the pointer and the Robot puts it to the middle, where the button is released
		int x = c.getSize().width / 2, y = c.getSize().height / 2;
		mouse(c, MouseEvent.MOUSE_PRESSED, 100, 100, InputEvent.BUTTON1_DOWN_MASK);
		new java.awt.Robot().waitForIdle(); // the pointer's move to the middle has come back as an event
		mouse(c, MouseEvent.MOUSE_RELEASED, x, y, 0);
		assertTrue(p.logpane.getStateline().getText().startsWith("Single mouse mode active"));
		mouse(c, MouseEvent.MOUSE_MOVED, x + 7, y - 3, 0);
		// A move of +7, -3 from the middle is sent as that relative delta.
		assertTrue(t.device.waitFor("relative 7,-3 buttons 0"));
		altF12(c);
		assertTrue(TestDevice.waitUntil(() -> p.logpane.getStateline().getText().startsWith("Single mouse mode (click"), 5000));
		// Once the hotkey has released the grab, moves must send no relative lines; the count
		// taken here must still hold after switching back.
		int moves = t.lines("relative");
		mouse(c, MouseEvent.MOUSE_MOVED, x + 20, y + 20, 0);
		choose(item(p, "Mouse Handling", "Mouse Mode", "Double Mouse Mode"));
		assertTrue(t.device.waitFor("prop exclusive_mouse=no"));
		assertTrue(t.device.waitFor("mouse sync 2"));
		assertEquals(moves, t.lines("relative"));
	}
}
