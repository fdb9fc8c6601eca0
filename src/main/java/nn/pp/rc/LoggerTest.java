/*
 * Small AWT frame for trying Logger by hand: a Logger fills the centre, with a Caught Exception
 * button below and an UNCaught Exception button above, and main writes two lines through the
 * Logger's PrintStream. The stream lives in the static field s, set by the constructor, so main
 * may use it only after the frame is built.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintStream;

/**
 * Test for the Logger.java component.
 */

public class LoggerTest extends Frame {
  /**
   * The stream obtained from the Logger's getPrintStream method.
   */
  static PrintStream s;
  
  public LoggerTest(String title) {
    super(title);
    // Closing the window ends the program with status 1.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) { System.exit(1); }
    });
    setLayout(new BorderLayout());
    // A no-op FocusHandler suffices, since the Logger only passes it the clicked label.
    Logger l = new Logger("", new FocusHandler() {
      @Override
      public void handleFocus(java.awt.Component c) {}
    }, true);
    s=l.getPrintStream();
    add(l,BorderLayout.CENTER);
    Button b = new Button("Caught Exception");
    b.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          throw new NullPointerException("bla");
        } catch(Exception ex) {
          // The trace goes to the Logger's stream, so it reaches the state line and the details.
          ex.printStackTrace(s);
        }
      }
    });
    add(b,BorderLayout.SOUTH);
    b = new Button("UNCaught Exception");
    b.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Nothing here writes this exception to the Logger; it leaves the listener on the event
        // thread.
        throw new NullPointerException("not caught");
      }
    });
    add(b,BorderLayout.NORTH);
  }
  
  public static void main(String[] argv) {
    // The Logger asks for a 0x0 size, so pack() would leave the log no height.
    Frame f=new LoggerTest("LogTest Frame"); f.setSize(400, 200); f.show();
    s.println("Das ist mein log test");
    s.println("mal sehen ob das klappt");
  }
}
