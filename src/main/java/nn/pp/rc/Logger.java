package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Log component for showing log on the screen.
 * <P>
 * This component will show one line overview
 * of the current application state. When the user double clicks
 * on this {@link javax.swing.JLabel}, more detailed information will
 * be shown.
 *
 */

public class Logger extends JPanel {
  
  /**
   * Flag passed to the constructor.
   */
  private boolean stdout;
  
  /**
   * PrintStream writing into this Logger.
   */
  PrintStream mystream;
  
  /**
   * This label shows the current state.
   */
  JLabel stateline;
  
  /**
   * Pointer to details.
   */
  HistoryFrame details;
  
  /**
   * {@code True} if the state line is currently removed.
   */
  private boolean tiny=false;
  
  /**
   * FocusHandler notified when the details are opened.
   */
  FocusHandler fh;
  
  /**
   * Creates a new log component.
   * @param st the default beginning label
   * @param fh The instance of the FocusHandler from the main window.
   * @param stdout flag stored by this component
   */
  public Logger(String st,FocusHandler fh,boolean stdout) {
    super(new BorderLayout());
    this.fh=fh;
    this.stdout=stdout;
    // Autoflush is off. LoggerStream.flush does nothing, so text shows as soon as PrintStream
    // passes bytes on.
    mystream=new PrintStream(new LoggerStream(),false);
    stateline=new JLabel(st);
    details=new HistoryFrame(st);
    
    add(stateline,BorderLayout.CENTER);
    stateline.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Only a double click opens the details. The focus handler is told first, with the label
        // as the source.
        if(e.getClickCount()>1) {
          Logger.this.fh.handleFocus((Component)e.getSource());
          details.show(); details.toFront();
        }
      }
    });
  }

  /**
   * Returns a PrintStream-view of this Logger.
   * This PrintStream can be used for the
   * {@link java.lang.Throwable#printStackTrace(PrintStream)} method.
   * @return a {@link PrintStream} for this Logger
   */
  public PrintStream getPrintStream() {
    return mystream;
  }

  /**
   * Get preferred size.
   * This component always reports a (0,0) size.
   * @return filled with 0s
   */
  @Override
  public Dimension getPreferredSize() {
   return new Dimension(0,0);
  }

  /**
   * Cleans up.
   */
  public void close() {
    details.close();
  }
  
  /**
   * Sets this component to tiny or not.
   * @param tiny whether to make this component tiny
   */
  public void setTiny(boolean tiny) {
    // The early return keeps the state line from being added twice. validate lays the panel out
    // again after the add or remove.
    if(this.tiny==tiny)
      return;
    if((this.tiny=tiny)==true)
      remove(stateline);
    else
      add(stateline,BorderLayout.CENTER);
    validate();
  }

  /**
   * Returns the label used to display tiny info.
   * @return the {@link javax.swing.JLabel} used for small info
   */
  public JLabel getStateline() {
    return stateline;
  }

  /**
   * A {@link java.io.OutputStream} that writes into this {@link Logger}.
   */
  class LoggerStream extends OutputStream {
    /**
     * Whether last line was cropped/truncated.
     */
    private boolean nltrunc=false;
    
    @Override
    public void write(int b) throws IOException
    {
      // A single byte is decoded on its own, so a character spanning several bytes, written one
      // byte at a time, does not come out whole.
      byte[] ba=new byte[1];
      ba[0]=(byte)b;
      write(ba);
    }
    
    @Override
    public void write(byte[] b) throws IOException
    {
      update(new String(b));
    }
    
    @Override
    public void write(byte[] b,int o,int l) throws IOException
    {
      update(new String(b,o,l));
    }

    /**
     * Sends the new string to the details and the state line.
     * @param u the string to put
     */
    private void update(String u) {
      // The details get the raw text; tabs are replaced only for the one-line label.
      details.append(u);
      u=u.replace('\t',' ');
      // nltrunc still holds the result of the previous write here, because getLastLine updates it
      // only after this test. Text that follows a newline replaces the label; otherwise it is
      // appended.
      if(nltrunc==true)
        stateline.setText(T.__(getLastLine(u)));
      else
        stateline.setText(T.__(stateline.getText()+getLastLine(u)));
    }
    
    /**
     * Returns the last line of the specified string.
     * The last line, in this context, is defined as the string
     * after the last newline. A single trailing newline is dropped,
     * so the returned string might not be a complete line.
     * @param l the string that should be stripped
     * @return the last line of the specified string
     */
    private String getLastLine(String l) {
      int li=l.length(); 
      // An empty string leaves nltrunc unchanged.
      if(li==0) return l;
      // A trailing newline is dropped and marks the next write to start a fresh label.
      if(l.charAt(li-1)=='\n')
      { nltrunc=true; li--; if(li==0) return ""; }
      else nltrunc=false;
      int nl=l.lastIndexOf('\n',li-1);
      return l.substring(nl+1,li);
    }
    
    @Override
    public void flush() throws IOException {
      //do nothing
    }
    
    @Override
    public void close() throws IOException {
    }
  }
}
