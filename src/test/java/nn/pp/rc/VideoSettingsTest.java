/*
 * Runs the console against a blade-kind test device through ConsoleTest and works the Video
 * Settings dialog, its menu items and Auto Adjust on the AWT event thread. Each test checks both
 * the lines the device logs and what the dialog then shows.
 */
package nn.pp.rc;

import static nn.pp.rc.ConsoleTest.choose;
import static nn.pp.rc.ConsoleTest.item;
import static nn.pp.rc.KeyboardMenuTest.press;
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;

import org.junit.After;
import org.junit.Test;

/** Video Settings (blade kind): the dialog shows the device's settings and sends its events; Auto Adjust, Refresh Video. */
public class VideoSettingsTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own ConsoleTest.
	 */
	final ConsoleTest t = new ConsoleTest();

	@After
	public void stop() {
		t.stop();
	}

	/**
	 * Only direct children are searched. When a label is given, any non-Button is cast to Label,
	 * so type must be Button or Label.
	 */
	static Component find(Container c, Class<?> type, String label) {
		for (Component k : c.getComponents())
			if (type.isInstance(k) && (label == null || label.equals(k instanceof Button ? ((Button) k).getLabel() : ((Label) k).getText())))
				return k;
		return null;
	}

	@Test
	public void dialogShowsTheDevicesSettingsAndSendsSlidersSaveUndoResetAutoAdjustRefresh() throws Exception {
		ServerConsolePanelBase p = t.connect(new String[] { "kind=blade" });
		MenuItem vs = item(p, "Video Settings");
		choose(vs);
		assertTrue(t.device.waitFor("video request 1"));
		Dialog d = KeyboardMenuTest.dialog("Video Settings");
		Scrollbar brightness = (Scrollbar) find(d, Scrollbar.class, null);
		assertTrue(TestDevice.waitUntil(() -> brightness.isEnabled() && brightness.getValue() == 64, 5000));
		assertTrue(TestDevice.waitUntil(() -> find(d, Label.class, "640x480 60Hz") != null, 5000));
		// 70 is saved and 80 is not, so the Undo below must bring back 70.
		for (int v : new int[] { 70, 80 }) {
			EventQueue.invokeAndWait(() -> {
				brightness.setValue(v);
				// Scrollbar.setValue fires no AdjustmentEvent, so one is dispatched by hand.
				// invokeAndWait has it handled before the device is checked.
				brightness.dispatchEvent(new AdjustmentEvent(brightness, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, v));
			});
			assertTrue(t.device.waitFor("video brightness " + v));
			if (v == 70) {
				ConsoleTest.click(find(d, Button.class, "Save Changes"), 5, 5, 1);
				assertTrue(t.device.waitFor("video save"));
			}
		}
		// the device's answer to Undo: the saved value
		ConsoleTest.click(find(d, Button.class, "Undo Changes"), 5, 5, 1);
		assertTrue(t.device.waitFor("video undo"));
		assertTrue(TestDevice.waitUntil(() -> brightness.getValue() == 70, 5000));
		ConsoleTest.click(find(d, Button.class, "Reset this Mode"), 5, 5, 1);
		// The reset reaches the device only after the confirmation is answered with OK.
		press("Confirmation", "OK");
		assertTrue(t.device.waitFor("video reset mode"));
		assertTrue(TestDevice.waitUntil(() -> brightness.getValue() == 64, 5000));
		// The panel's actionPerformed is called with btnAA as the source instead of a click.
		EventQueue.invokeAndWait(() -> p.actionPerformed(new ActionEvent(p.btnAA, ActionEvent.ACTION_PERFORMED, "")));
		assertTrue(t.device.waitFor("video auto adjust"));
		choose(item(p, "Refresh Video"));
		assertTrue(t.device.waitFor("video refresh"));
		choose(vs);
		assertTrue(t.device.waitFor("video request 2"));
		// Choosing the item again asks the device anew and leaves the earlier dialog hidden.
		assertFalse(d.isShowing());
	}

	@Test
	public void aSliderSendsNothingInMonitorOnly() throws Exception {
		ServerConsolePanelBase p = t.connect(new String[] { "kind=blade" });
		choose(item(p, "Video Settings"));
		Dialog d = KeyboardMenuTest.dialog("Video Settings");
		Scrollbar brightness = (Scrollbar) find(d, Scrollbar.class, null);
		assertTrue(TestDevice.waitUntil(() -> brightness.isEnabled(), 5000));
		// Monitor Only on for 70, off again for 80
		for (int v : new int[] { 70, 80 }) {
			choose(item(p, "Monitor Only"));
			EventQueue.invokeAndWait(() -> {
				brightness.setValue(v);
				brightness.dispatchEvent(new AdjustmentEvent(brightness, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, v));
			});
		}
		// The count for 70 is taken only after the later value has reached the device.
		assertTrue(t.device.waitFor("video brightness 80"));
		assertEquals(0, t.lines("video brightness 70"));
	}

	@Test
	public void videoSettingsAreOnlyForABlade() throws Exception {
		ServerConsolePanelBase p = t.connect(new String[0]);
		assertFalse(item(p, "Video Settings").isEnabled());
	}

	@Test
	public void videoSettingsFromTheDeviceLeaveAConsoleWithoutTheDialogConnected() throws Exception {
		// no video settings rights: no dialog
		ServerConsolePanelBase p = t.connect(new String[0], "/VS_PERM_STD", "no", "/VS_PERM_ADV", "no");
		// the device sends its settings (message 8) all the same
		p.primeRFBHandler.rfbProto.writeVideoSettingsRequest(RFBproto.VSRequestNow);
		assertTrue(t.device.waitFor("video request 1"));
		int white = ConsoleTest.count(ConsoleTest.capture(p), 0xffffff, 20, 464);
		t.device.dev.show("MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM");
		// More than 300 new white pixels show that screen updates still arrive after the settings
		// message.
		assertTrue(TestDevice.waitUntil(() -> ConsoleTest.count(ConsoleTest.capture(p), 0xffffff, 20, 464) > white + 300, 5000));
		assertEquals(0, t.lines("logout ADMIN"));
	}
}
