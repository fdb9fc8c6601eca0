package nn.pp.rc;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;

import org.junit.After;
import org.junit.Test;

/** A chat line from the device opens the chat window; a line typed there reaches the device. */
public class ChatWindowTest {
	final ConsoleTest t = new ConsoleTest();

	@After
	public void stop() {
		t.stop();
	}

	static <T> T find(Container c, Class<T> type) {
		return type.cast(ConsoleTest.find(c, type));
	}

	@Test
	public void aChatLineFromTheDeviceOpensTheWindowALineTypedThereReachesTheDevice() throws Exception {
		t.connect(new String[] { "chat=Hello from the device" });
		// A one-element array lets the lambda, which can capture only effectively final locals,
		// hand the found dialog out.
		Dialog[] chat = new Dialog[1];
		assertTrue(TestDevice.waitUntil(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().equals("127.0.0.1 Chat"))
					chat[0] = (Dialog) w;
			return chat[0] != null;
		}, 5000));
		TextArea area = find(chat[0], TextArea.class);
		assertTrue(TestDevice.waitUntil(() -> area.getText().equals("Hello from the device\n"), 5000));
		TextField line = find(chat[0], TextField.class);
		line.setText("hi there");
		// Enter in the field
		ConsoleTest.post(new ActionEvent(line, ActionEvent.ACTION_PERFORMED, "hi there"));
		// after the label user@host(device name)
		assertTrue(t.device.waitFor("(KVM stand-in)=> hi there"));
		assertTrue(TestDevice.waitUntil(() -> line.getText().isEmpty(), 5000));
	}
}
