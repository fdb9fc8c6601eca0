package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

class HistoryFrame
  extends JFrame
{

  private TextArea myta;


  /**
   * HistoryFrame constructor comment.
   *
   * @param initContent  java.lang.String
   */
  public HistoryFrame (String initContent)
  {
    super ("Remote Console Log");

    addWindowListener (new WindowAdapter ()
    {

      public void windowClosing (WindowEvent e)
      {
        hide ();
      }
    });
    myta = new TextArea (initContent, 25, 80, TextArea.SCROLLBARS_VERTICAL_ONLY);
    myta.setEditable (false);
    myta.setBackground (Color.white);

    setLayout (new BorderLayout ());
    add (myta, BorderLayout.CENTER);
    setSize (300, 300);
  }


  /**
   * Appends text to the log.
   *
   * @param text  text to append
   */
  public void append (String text)
  {
    myta.append (text);
  }


  /**
   * Clears the log and disposes the frame.
   */
  public void close ()
  {
    myta.setText ("");
    this.dispose ();
  }
}
