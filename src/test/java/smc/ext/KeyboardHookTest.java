/*
 * Feeds KeyboardHook synthetic key events and checks whether it takes them as blade keys, what the
 * blade device logs, and which OSD message it puts in the manager. Tests that need the chassis
 * call start first.
 */
package smc.ext;

import static org.junit.Assert.*;

import java.awt.Label;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.junit.After;
import org.junit.Test;

import nn.pp.rc.TestDevice;

/** Blade switching keys: which keys count, absent blades, wrapping Ctrl+Left/Right, the blade status OSD. */
public class KeyboardHookTest {
	static final int CTRL = InputEvent.CTRL_DOWN_MASK;
	final Label source = new Label();
	TestDevice device;
	KeyboardHook hook = new KeyboardHook();
	OSDMessageManager osd = new OSDMessageManager();

	/**
	 * The device is started first because TestDevice sets the ipmi.port property that the IPMI
	 * calls read.
	 */
	void start(String... opts) throws Exception {
		device = new TestDevice(opts);
		hook.setOsdManager(osd);
		hook.initBladeKVMSwitch("127.0.0.1", "ADMIN", "ADMIN");
	}

	@After
	public void stop() {
		if (device != null)
			device.stop();
	}

	boolean key(int id, int mods, int code) {
		return hook.keyboardHook(new KeyEvent(source, id, 0, mods, code, KeyEvent.CHAR_UNDEFINED));
	}

	boolean shows(String text) {
		// Waits until no switch is running and the hook's current message, with this text, is
		// listed.
		return TestDevice.waitUntil(() -> !hook.isSwitchingBladeKVM && osd.osdMessages.contains(hook.osdMessage) && hook.osdMessage.message.equals(text), 3000);
	}

	@Test
	public void onlyReleasesOfCtrlKeysWithoutAltOrShiftAreBladeKeys() {
		// This runs with no device and no start.
		assertFalse(key(KeyEvent.KEY_PRESSED, CTRL, KeyEvent.VK_F2));
		assertFalse(key(KeyEvent.KEY_RELEASED, CTRL | InputEvent.ALT_DOWN_MASK, KeyEvent.VK_F2));
		assertFalse(key(KeyEvent.KEY_RELEASED, CTRL | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_RIGHT));
		assertFalse(key(KeyEvent.KEY_RELEASED, 0, KeyEvent.VK_F2));
		assertFalse(key(KeyEvent.KEY_RELEASED, CTRL, KeyEvent.VK_5));
	}

	@Test
	public void anAbsentBladeShowsNAAndKeepsTheKVM() throws Exception {
		start("kind=blade", "blades=1,2,4,7", "kvm=1");
		// Slot 3 is empty: the key is taken, but N/A shows and the KVM stays put.
		assertTrue(key(KeyEvent.KEY_RELEASED, CTRL, KeyEvent.VK_F3));
		assertTrue(shows("N/A"));
		assertTrue(key(KeyEvent.KEY_RELEASED, CTRL, KeyEvent.VK_4));
		assertTrue(shows("N/A"));
		assertFalse(device.dev.lines().toString().contains("KVM switched"));
	}

	@Test
	public void ctrlRightAndLeftGoToTheNearestPresentBladeAndWrap() throws Exception {
		// From blade 7, Ctrl+Right wraps to 1, and Ctrl+Left from 1 wraps back to 7.
		start("kind=blade", "blades=1,2,4,7", "kvm=7");
		assertTrue(key(KeyEvent.KEY_RELEASED, CTRL, KeyEvent.VK_RIGHT));
		assertTrue(device.waitFor("KVM switched to blade 1"));
		assertTrue(shows("Blade 1"));
		assertTrue(key(KeyEvent.KEY_RELEASED, CTRL, KeyEvent.VK_LEFT));
		assertTrue(device.waitFor("KVM switched to blade 7"));
		assertTrue(shows("Blade 7"));
	}

	@Test
	public void ctrlUpShowsTheBladeStatusAndCtrlDownClearsIt() throws Exception {
		start("kind=blade", "blades=1,2,4,7", "kvm=4");
		assertTrue(key(KeyEvent.KEY_RELEASED, CTRL, KeyEvent.VK_UP));
		assertTrue(osd.osdMessages.contains(hook.bladeKVMStatusMessage));
		assertEquals("Blade 4", hook.osdMessage.message);
		// Index 3 is slot 4, the one that kvm=4 routed the KVM to.
		assertEquals(1, hook.bladeKVMStatusMessage.bladeSystemEntity.getBlades()[3].getKvmEnable());
		assertEquals("127.0.0.1", hook.bladeKVMStatusMessage.cmmIP);
		assertTrue(key(KeyEvent.KEY_RELEASED, CTRL, KeyEvent.VK_DOWN));
		assertTrue(osd.osdMessages.isEmpty());
	}

	@Test
	public void aMessageTimingOutWhileTheScreenIsDrawnWaitsForTheDrawing() throws Exception {
		OSDMessage msg = new OSDMessage("Blade 1");
		msg.timeout = 0; // its timer removes it at once, on the timer's thread
		synchronized (osd) { // as processOSDMessage holds it for one frame
			osd.addOSDMessage(msg);
			Thread.sleep(300);
			// Its timeout is 0, yet it stays listed while this thread holds the manager's lock.
			assertTrue(osd.osdMessages.contains(msg));
		}
		assertTrue(TestDevice.waitUntil(() -> !osd.isContainOSDMessage(msg), 3000));
	}
}
