/*
 * Connects a console through ConsoleTest and works the Session menu, checking the device's log
 * lines and the images of the read-only and share buttons. icon() reads each image by reflection
 * from ImageButton's imageIndex. Keys and clicks made under Monitor Only must never reach the
 * device, and Exclusive Access and Local Cursor are sent as device properties.
 */
package nn.pp.rc;

import static java.awt.event.KeyEvent.*;
import static nn.pp.rc.ConsoleTest.choose;
import static nn.pp.rc.ConsoleTest.item;
import static org.junit.Assert.*;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** Monitor Only, Exclusive Access with the share icon, Local Cursor. */
public class SessionMenuTest {
	final ConsoleTest t = new ConsoleTest();

	@After
	public void stop() {
		t.stop();
	}

	/** the image shown by that ImageButton field of the panel */
	static int icon(ServerConsolePanelBase p, String button) {
		try {
			// Both fields are private; any reflection failure becomes an AssertionError carrying
			// its cause.
			Field f = ServerConsolePanelBase.class.getDeclaredField(button), i = ImageButton.class.getDeclaredField("imageIndex");
			f.setAccessible(true);
			i.setAccessible(true);
			return i.getInt(f.get(p));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void monitorOnlyStopsKeyboardAndMouseAndFlipsTheReadOnlyIcon() throws Exception {
		ServerConsolePanelBase p = t.connect(new String[0]);
		RCCanvasPanel c = p.console;
		assertEquals(4, icon(p, "btnRO"));
		choose(item(p, "Monitor Only"));
		assertTrue(TestDevice.waitUntil(() -> icon(p, "btnRO") == 5, 5000));
		// The key and the press both happen while Monitor Only is on.
		InputTest.type(c, VK_Y, 'y');
		InputTest.mouse(c, MouseEvent.MOUSE_PRESSED, 100, 50, InputEvent.BUTTON1_DOWN_MASK);
		choose(item(p, "Monitor Only"));
		assertTrue(TestDevice.waitUntil(() -> icon(p, "btnRO") == 4, 5000));
		InputTest.type(c, VK_B, 'b');
		// Waiting for the later key's release first gives the earlier key and click time to have
		// arrived, so zero counts below mean they were dropped.
		assertTrue(t.device.waitFor("key 2f release"));
		assertEquals(0, t.lines("key 14"));
		assertEquals(0, t.lines("pointer 100,50"));
	}

	@Test
	public void exclusiveAccessIsSentAndFollowsTheDeviceTheShareIconCountsUsers() throws Exception {
		// The extra pair sets the /EXCLUSIVE_PERM parameter to on at connect.
		ServerConsolePanelBase p = t.connect(new String[0], "/EXCLUSIVE_PERM", "on");
		// asked for at connect; the device's exclusive_mode answer shows in the icon
		assertTrue(t.device.waitFor("prop exclusive=on"));
		// Share icon: 2 while exclusive, 0 once off, 1 while another console is connected.
		assertTrue(TestDevice.waitUntil(() -> icon(p, "btnSM") == 2, 5000));
		choose(item(p, "Exclusive Access"));
		assertTrue(t.device.waitFor("prop exclusive=off"));
		assertTrue(TestDevice.waitUntil(() -> icon(p, "btnSM") == 0, 5000));
		// a second console: the device's rc_users count
		RemoteConsoleLoader other = t.device.console(true);
		try {
			assertTrue(TestDevice.waitUntil(() -> icon(p, "btnSM") == 1, 10000));
		} finally {
			// Destroyed in finally so a failed wait leaves no second console connected.
			other.destroy();
		}
		assertTrue(TestDevice.waitUntil(() -> icon(p, "btnSM") == 0, 10000));
	}

	@Test
	public void localCursorChangesTheCanvasCursorAndTellsTheDevice() throws Exception {
		ServerConsolePanelBase p = t.connect(new String[0], "/LOCAL_CURSOR", "Pixel");
		// The starting cursor comes from the /LOCAL_CURSOR parameter.
		assertEquals("Pixel", p.console.getCursor().getName());
		choose(item(p, "Local Cursor", "Crosshair"));
		assertTrue(t.device.waitFor("prop local_cursor=Crosshair"));
		// Crosshair maps to a standard cursor type; Big, below, is a named cursor.
		assertEquals(Cursor.CROSSHAIR_CURSOR, p.console.getCursor().getType());
		// the cursors of cursors.txt
		choose(item(p, "Local Cursor", "Big"));
		assertTrue(t.device.waitFor("prop local_cursor=Big"));
		assertEquals("Big", p.console.getCursor().getName());
	}
}
