/*
 * Runs LoggerTest's main, takes the frame it shows, and checks that its Logger is laid out. It
 * then checks that the frame's south button puts the log lines and a caught exception into the
 * log's history, with a stack line in the state line.
 */
package nn.pp.rc;

import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.ActionEvent;

import org.junit.After;
import org.junit.Test;

/** LoggerTest shows its frame with the log; the caught exception lands in the log. */
public class LogFrameTest {
	Frame frame;

	@After
	public void stop() {
		// its window listener would end the JVM
		if (frame != null)
			frame.dispose();
	}

	@Test
	public void theFrameShowsTheLogAndTheCaughtExceptionLandsInIt() throws Exception {
		LoggerTest.main(new String[0]);
		// If several LoggerTest frames are showing, the last one scanned is taken.
		for (Frame f : Frame.getFrames())
			if (f instanceof LoggerTest && f.isShowing())
				frame = f;
		assertNotNull(frame);
		Logger log = (Logger) ConsoleTest.find(frame, Logger.class);
		// An empty task on the event thread lets pending layout events run first, so the size
		// check sees the laid-out logger.
		EventQueue.invokeAndWait(() -> { });
		assertTrue(log.isShowing() && log.getHeight() > 10);
		Button b = (Button) ((BorderLayout) frame.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
		assertEquals("Caught Exception", b.getLabel());
		EventQueue.invokeAndWait(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
		// The history is the text of the first child of the details window's content pane.
		String history = ((TextArea) log.details.getContentPane().getComponent(0)).getText();
		assertTrue(history, history.startsWith("Das ist mein log test\nmal sehen ob das klappt\njava.lang.NullPointerException: bla\n"));
		assertTrue(log.getStateline().getText().trim().startsWith("at "));
	}
}
