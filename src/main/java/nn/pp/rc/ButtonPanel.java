/*
 * Builds a left-aligned row of buttons from parallel key, code and label arrays and turns clicks
 * into keyboard events or KVM port switches. The constructor makes a KvmPortButton for codes
 * starting with "kvm" and a HotKeyButton otherwise. A hot key button parses its spec of hex codes
 * once, then on each click presses the codes through the KeyEventHandler and releases them in
 * reverse order at separators and at the end. ClipBoardButton plays the same kind of sequence but
 * builds it from clipboard text on every click.
 */
package nn.pp.rc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;

import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.KeyTranslator;

public class ButtonPanel extends Panel {
  public final static boolean debug=false;
  ServerConsolePanelBase frame;
  KeyEventHandler keh;
  PrintStream logger;
  boolean monimode;
  int keypause;

  Vector buttons = new Vector();
  private int preferred_width = 500;
  /**
   * Turns true the first time getPreferredSize has to wrap, and nothing shown resets it.
   */
  private boolean use_preferred_width = false;

  public ButtonPanel(ServerConsolePanelBase frame,
                     KeyEventHandler keh,
                     String[] keys,
                     String[] codes,
                     String[] labels,
                     PrintStream logger,
                     boolean monimode,
                     int keypause) {
      this.frame = frame;
      this.logger = logger;
      this.monimode = monimode;
      this.keh = keh;
      this.keypause = keypause;

    FlowLayout layout = new FlowLayout(FlowLayout.LEFT, 0, 0);
    setLayout(layout);

    // Entries are paired by index; with 5 keys and 4 codes, only the first 4 pairs are used after
    // the warning.
    int m = keys.length;
    if (m != codes.length) {
      logger.println(T.__("Console: WARNING: hotkey definition mismatch, some buttons will be ignored"));
      m = Math.min(keys.length, codes.length);
    }

    for (int i=0; i<m; i++) {
      try {
          if (codes[i] != null && codes[i].length()!=0) {
              JButton b;
              if(codes[i].startsWith("kvm"))
                  b=new KvmPortButton(keys[i], codes[i]);
              else
                  b = new HotKeyButton(keys[i], codes[i],labels[i]);
              add(b);
              buttons.addElement(b);
          }
      } catch(ParseException e) {
        logger.println(T.__("Console: hotkey error:") + " "+e);
      }
    }
  }  // ----------------------------------< public ButtonPanel(...)



  class HotKeyButton extends JButton implements ActionListener {
    private static final String CONFIRM = "confirm";
    private boolean confirm;

    private Vector codes;


    public HotKeyButton(String key,String spec,String label) throws ParseException {
      setButtonKey(key,spec,label);
      addActionListener(this);
    }

    public void actionPerformed(ActionEvent evt) {
        // Focus is handed back through the frame before the monitor mode check, so it happens on
        // every click.
        frame.handleFocus((Component)evt.getSource());

      if (monimode) return;

      // The dialog is modal, so show blocks until a button hides it; closing the window leaves ok
      // false and aborts the send.
      if (confirm) {
        String msg = MessageFormat.format(
           T.__("Do you really want to send \"{0}\"?"), new Object[] {this.getLabel()});

        ConfirmDialog cd = new ConfirmDialog(msg, T.__("Confirmation"),
                                             ConfirmDialog.OK_CANCEL, true);
        int locx = ( (Toolkit.getDefaultToolkit().getScreenSize().width) - cd.getWidth())/2;
        int locy = ( (Toolkit.getDefaultToolkit().getScreenSize().height) - cd.getHeight())/2;
        cd.setLocation(new Point(locx, locy));
        cd.show();
        boolean yes = cd.ok;

        cd.dispose();

        if (!yes) {
          return;
        }
      }
      // Holds the keys pressed since the last separator, so they can be released last pressed
      // first. With codes 1D 38 F1 2A this presses 1D and 38, releases 38 then 1D, then presses
      // and releases 2A.
      Stack stack = new Stack();
      for(int i=0;i<codes.size();i++)
      {
          Short code = (Short)codes.elementAt(i);
          switch(code)
          {
          case KEYDELI_ADD:
              break;
          case KEYDELI_SEPERATE:
              releaseStackKeys(stack); // release previous keys
              break;
          case KEYDELI_PAUSE:
              try {
                  // Runs on the thread delivering the click, usually the AWT event thread, and
                  // holds it for keypause milliseconds.
                  Thread.sleep(keypause);
              } catch (Exception e) { }
              break;
          default:
              stack.push(code);
              keh.internalPressed(code, KeyEventHandler.KEYBOARD);
              break;
          }
      }
      releaseStackKeys(stack); // release previous keys
    }

    private void releaseStackKeys(Stack stack)
    {
        // Pops until the stack is empty, which gives reverse press order; an empty stack returns
        // at once.
        while(true)
        {
            Short code;
            try {
                code = (Short)stack.pop();
            } catch(EmptyStackException e) {
                return;
            }
            keh.released(code, KeyEventHandler.KEYBOARD);
        }
    }

    private void setButtonKey(String key,String spec,String label)
        throws ParseException {
      // A null or empty key is rejected before trim; the constructor logs it and skips the button.
      if( key == null || key.length() == 0) {
        throw new ParseException(key, 0);
      }

      key = key.trim();

      confirm = false;
      // A leading "confirm" turns on the dialog and is cut from the text, so "confirm
      // Ctrl+Alt+Del" becomes key "Ctrl+Alt+Del" with confirm set.
      if (key.startsWith(CONFIRM)) {
        confirm = true;
        key = key.substring(CONFIRM.length()).trim();
      }
      if(label != null && label.length() > 0)
          setLabel(label);
      else
          setLabel(key);

      codes = new Vector();

      // Takes whitespace-separated hex tokens, so "1d 38 53" gives 0x1D, 0x38, 0x53. A value past
      // 16 bits wraps in the short cast, so "10000" gives 0. An empty spec gives no codes, so a
      // click only moves focus.
      StringTokenizer st = new StringTokenizer(spec);
      while (st.hasMoreTokens()) {
        try {
            int n = Integer.parseInt(st.nextToken(),16);
            codes.addElement(new Short((short)n));
        } catch (NumberFormatException e) {
          // One bad token rejects the whole spec and the button.
          throw new ParseException(spec, 0);
        }
      }
    }

  }

  class ClipBoardButton extends JButton implements ActionListener {
      private static final String CONFIRM = "confirm";
      private boolean confirm;

      private Vector codes;


      public ClipBoardButton(String key,String spec,String label) {
          setButtonKey(key,spec,label);
          addActionListener(this);
      }

      public void actionPerformed(ActionEvent evt) {
          frame.handleFocus((Component)evt.getSource());

          if (monimode) return;


          Stack stack = new Stack();
          // The sequence is rebuilt from the clipboard on every click and replaces any earlier
          // one.
          codes = getStringFromClibBoard();
          for(int i=0;i<codes.size();i++)
          {
              Short code = (Short)codes.elementAt(i);
              // Same handling as in HotKeyButton: 0xF0 is skipped, 0xF1 releases held keys, 0xF2
              // pauses, and anything else is pressed and held.
              switch(code) {
              case KEYDELI_ADD:   break;
              case KEYDELI_SEPERATE:
                  releaseStackKeys(stack); // release previous keys
                  break;
              case KEYDELI_PAUSE:
                  try {
                      Thread.sleep(keypause);
                  } catch (Exception e) { }
                  break;
              default:
                  stack.push(code);
                  keh.internalPressed(code, KeyEventHandler.KEYBOARD);
                  break;
              }
          }
          releaseStackKeys(stack);
      }

      private void releaseStackKeys(Stack stack)
      {
          while(true)
          {
              Short code;
              try {
                  code = (Short)stack.pop();
              } catch(EmptyStackException e) {
                  return;
              }
              keh.released(code, KeyEventHandler.KEYBOARD);
          }
      }

      private void setButtonKey(String key,String spec,String label) {

          key = key.trim();

          confirm = false;
          if (key.startsWith(CONFIRM)) {
              confirm = true;
              key = key.substring(CONFIRM.length()).trim();
          }
          if(label != null && label.length() > 0)
              setLabel(label);
          else
              setLabel(key);

      }

      public Vector getStringFromClibBoard()
      {
          String tcd=null;
          Vector stringBuffer=new Vector();
          // Any failure reading text, including a clipboard without a string flavor, leaves tcd
          // null and yields an empty sequence.
          Transferable cd = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
          try {
              tcd = (String)cd.getTransferData(DataFlavor.stringFlavor);
              System.out.println(tcd);
          } catch (Throwable e) {
          }
          // no text on the clipboard
          if (tcd == null)
              return stringBuffer;
          // Each byte of the text in the platform default charset is looked up in column 0 of
          // KeyTranslator.codetable and replaced by the column 1 value of the first match.
          byte[] s = tcd.getBytes();
          for(int i=0;i<s.length;i++)
          {
              int j;
              for(j=0;j<KeyTranslator.codetable.length;j++)
                  if(KeyTranslator.codetable[j][0]==s[i])
                  {
                      stringBuffer.add(new Short((short)KeyTranslator.codetable[j][1]));
                      break;
                  }
              // not in the code table: send the raw byte
              if( j== KeyTranslator.codetable.length)
                  stringBuffer.add(new Short((short) s[i]));
          }

          return stringBuffer;

      }

  }

  /*
   spec is "kvm <port>", e.g. "kvm 1"
   */
  class KvmPortButton extends JButton implements ActionListener {
      short portno;
      /**
       * The first token is skipped unchecked and the second must be a decimal short, so "kvm 3"
       * gives port 3; a missing or non-numeric second token becomes a ParseException.
       */
      public KvmPortButton(String key,String spec) throws ParseException {
          super(key);
          StringTokenizer st = new StringTokenizer(spec);
          try {
              st.nextToken();
              String str1 = st.nextToken();
              portno = Short.parseShort(str1, 10);
          } catch (Exception e) {
              throw new ParseException(spec, 0);
          }
          addActionListener(this);
      }
      /**
       * There is no monitor mode check here, so port switching works in monitor mode too.
       */
      public void actionPerformed(ActionEvent evt) {
          frame.handleFocus((Component)evt.getSource());
          frame.console.switchKvmPort(portno);
     }
  }

  // ---------------------------------------- override these methods  --

  public Dimension getPreferredSize() {
    // Simulates the flow layout wrapping at preferred_width. With widths 200, 200 and 200 and a
    // limit of 500, the sum reaches 600 on the third button, which starts a second line; the
    // result is 500 wide and 2 * (h + 1) high, where h is the first button's height. When nothing
    // wraps, the width is the sum of all buttons.
    Component[] c = getComponents();
    if (c.length == 0) return new Dimension(0,0);
    Dimension d = c[0].getPreferredSize();
    int nl = 1, line = 0;
    for (int i=0; i<c.length; i++) {
      int w = c[i].getPreferredSize().width;
      if ((line += w) > preferred_width) {
        use_preferred_width = true;
        line = w;
        nl++;
      }
    }
    if (use_preferred_width)  line = preferred_width;
    return new Dimension(line, nl * (d.height+1));
  }

  public void setPreferredWidth(int width) {
    preferred_width = width;
    // Resizes at once only after a wrap has been seen; otherwise the new width is used at the next
    // getPreferredSize.
    if (use_preferred_width)  setSize(width, getSize().height);
  }

  /**
   * Only the buttons change state; the panel's own enabled flag is left as it is, because super is
   * not called.
   */
  public void setEnabled(boolean b) {
    Enumeration e = buttons.elements();
    while (e.hasMoreElements()) {
      JButton button = (JButton) e.nextElement();
      button.setEnabled(b);
    }
  }

  public void setMonitorMode(boolean bb) {
    monimode = bb;
  }

// ---------------------------- static methods  -------------------------

  static final int KEYDELI_ADD = 0xF0;
  /**
   * The delimiter values F0 to F2 are reserved inside a code list, so they are never sent as key
   * codes.
   */
  static final int KEYDELI_SEPERATE = 0xF1;
  static final int KEYDELI_PAUSE = 0xF2;


  public static void main(String args[]) {
      Transferable cd = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
      String tcd;
      try {
          tcd = (String)cd.getTransferData(DataFlavor.stringFlavor);
          System.out.println(tcd);
      } catch (Throwable e) {
      }


  }
}
