/*
 * Opens the Keyboard/Mouse Settings dialog on a console that ConsoleTest connects to a test
 * device, changes every control and presses OK, then reads the settings again with a fresh panel
 * to see that the device stored them. A second test gives a wrong password and expects an error
 * dialog and a false read. Both tests find the open dialog with dialog(), which polls every
 * window.
 */
package nn.pp.rc;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Menu;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Test;

/** The Keyboard/Mouse Settings dialog reads the device's settings and OK writes them back. */
public class KeyboardMouseSettingTest {
	/**
	 * JUnit 4 makes a new instance for each test method, so each test gets its own ConsoleTest.
	 */
	final ConsoleTest t = new ConsoleTest();

	@After
	public void stop() {
		t.stop();
		// Disposes every window the JVM knows of, including an option-pane dialog that a failed
		// assertion left showing.
		for (Window w : Window.getWindows())
			w.dispose();
	}

	@Test
	public void okWritesTheChangedSettingsAndTheNextReadShowsThem() throws Exception {
		// 104-key, release timeout on, 50 ms, Windows mouse type, auto, 1:1
		ServerConsolePanelBase p = t.connect(new String[0]);
		Menu mouse = BladeConsoleTest.field(ServerConsolePanelBase.class, "mMouse", Menu.class, p);
		// Waiting for the menu to turn disabled shows that the device's initial settings have
		// reached the panel before the dialog opens.
		assertTrue(TestDevice.waitUntil(() -> !mouse.isEnabled(), 8000));	// Windows mouse type: no Sync / Mouse Mode
		// invokeLater keeps this thread free in case the action blocks until the dialog closes;
		// dialog() then finds the pane from this thread.
		EventQueue.invokeLater(() -> p.actionPerformed(new ActionEvent(p.miKeyboardMouseSetting, ActionEvent.ACTION_PERFORMED, "")));
		JOptionPane pane = dialog();
		KeyboardMouseSettingPanel k = p.keyboardMouseSettingPanel;
		// Index 1 of the timeout box is the preselected 50 ms, and scaling starts disabled under
		// auto; all changes and the OK click run on the event thread in one task.
		EventQueue.invokeAndWait(() -> {
			assertEquals(1, k.jtimeoutComboBox.getSelectedIndex());
			assertFalse(k.jScalingComboBox.isEnabled());
			k.jKeyboardModelComboBox.setSelectedIndex(2);
			k.jtimeoutComboBox.setSelectedIndex(3);
			k.jUsbMouseTypeComboBox.setSelectedIndex(1);
			k.jFixedScalingRadioButton.setSelected(true);
			k.jScalingComboBox.setSelectedIndex(4);
			// The OK button is found by the look and feel's own label in the pane's locale, so the
			// test does not depend on English text.
			ConsoleTest.find(pane, UIManager.getString("OptionPane.okButtonText", pane.getLocale())).doClick();
		});
		// The mouse menu turning enabled again shows the device applied the new mouse type after
		// OK.
		assertTrue(TestDevice.waitUntil(() -> mouse.isEnabled(), 5000));
		// A separate panel reads from the device, so the asserts below check stored values rather
		// than the dialog's own controls.
		KeyboardMouseSettingPanel again = new KeyboardMouseSettingPanel("127.0.0.1", "ADMIN", "ADMIN");
		assertTrue(again.getData());
		assertEquals(2, again.jKeyboardModelComboBox.getSelectedIndex());
		assertEquals(3, again.jtimeoutComboBox.getSelectedIndex());	// 200 ms
		assertEquals(1, again.jUsbMouseTypeComboBox.getSelectedIndex());
		assertTrue(again.jFixedScalingRadioButton.isSelected());
		assertEquals(4, again.jScalingComboBox.getSelectedIndex());
	}

	@Test
	public void aRefusedPasswordShowsConnectionUnavailable() throws Exception {
		// Only a device is started; no console connects in this test.
		t.device = new TestDevice();
		KeyboardMouseSettingPanel k = new KeyboardMouseSettingPanel("127.0.0.1", "ADMIN", "wrong");
		assertFalse(k.isWindowUSBMouseType());
		boolean[] read = { true };
		// getData runs on its own thread because it shows the error dialog. The array hands back
		// its result and starts true, so a read that never finishes still fails the last
		// assertion.
		Thread t = new Thread(() -> read[0] = k.getData());
		t.start();
		JOptionPane pane = dialog();
		assertEquals("Connection unavailable", pane.getMessage());
		// Setting the pane's value closes its dialog and lets getData return.
		EventQueue.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		t.join(3000);
		assertFalse(read[0]);
	}

	/** the option pane of the dialog that opens */
	static JOptionPane dialog() {
		JOptionPane[] found = new JOptionPane[1];
		assertTrue(TestDevice.waitUntil(() -> {
			// The first child of the dialog's content pane must be the JOptionPane; if several
			// match, the last one scanned wins.
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
					found[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
			return found[0] != null;
		}, 5000));
		// On a 5 s timeout the assertion above fails, so null is never returned.
		return found[0];
	}
}
