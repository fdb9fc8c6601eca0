/*
 * Shows a modal or modeless AWT message dialog with one or two buttons, whose outcome the caller
 * reads from the public ok, cancel, yes and no flags after show returns. The constructor splits
 * the message into one label per line and adds buttons for the style. A click sets the flag
 * matching the button's localized caption, then hides the dialog and disposes its hidden owner
 * Frame.
 */
package nn.pp.rc;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

import javax.swing.JButton;

public class ConfirmDialog extends Dialog implements ActionListener {
  public final static int OK      = 0;
  public final static int OK_CANCEL = 1;
  public final static int YES_NO = 2;

  GridBagLayout gbLayout;
  GridBagConstraints gbc;
  Color frameColor = SystemColor.control;
  Color buttonColor = SystemColor.controlText;
  Font textFont = new Font("Helvetica", Font.BOLD, 12);
  Font buttonFont = new Font("Helvetica", Font.BOLD, 12);

  /**
   * Set by actionPerformed; at most one becomes true per click, and none if the window is closed.
   */
  public boolean ok = false;
  public boolean cancel = false;
  public boolean yes = false;
  public boolean no = false;

  protected String lines[];
  protected int   num_lines;

  /**
   * StringTokenizer skips empty tokens, so "a\n\nb" gives two labels and blank lines vanish.
   */
  protected void createLines(String str) {
    StringTokenizer st = new StringTokenizer(str, "\n");
    num_lines = st.countTokens();
    lines = new String[num_lines];
    for (int i=0; i<num_lines; i++) {
      lines[i] = st.nextToken();
    }
  }

  public ConfirmDialog(String msg, String title, int style, boolean modal) {
    // Each dialog gets its own new invisible Frame as owner, which the handlers dispose.
    super(new Frame(), title, modal);

    enableEvents(AWTEvent.CONTAINER_EVENT_MASK | AWTEvent.KEY_EVENT_MASK
                 | AWTEvent.WINDOW_EVENT_MASK | AWTEvent.ACTION_EVENT_MASK);
    gbLayout = new GridBagLayout();
    gbc = new GridBagConstraints();

    setBackground(frameColor);
    setForeground(Color.black);
    setLayout(gbLayout);
    setFont(textFont);

    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 20, 0, 0);
    // REMAINDER puts each message label on its own row; the OK button then takes gridwidth 1 so a
    // second button can sit beside it.
    gbc.gridwidth = GridBagConstraints.REMAINDER;

    createLines(msg);

    for (int l=0; l<num_lines; l++ ) {
      Label label = new Label(lines[l]);
      label.setBackground(frameColor);
      label.setForeground(Color.black);
      add(label, gbc);
    }

    int num_buttons = 1;
    String ok_str = T.__("OK");
    String cancel_str = "";
    // Any other style value falls back to a single OK button.
    switch (style) {
      case OK:
        /* this is the default */
        break;
      case OK_CANCEL:
        num_buttons = 2;
        ok_str = T.__("OK");
        cancel_str  = T.__("Cancel");
        break;
      case YES_NO:
        num_buttons = 2;
        ok_str = T.__("Yes");
        cancel_str  = T.__("No");
        break;
    }

    JButton btn = new JButton(ok_str);
    // The action command is the localized caption, which actionPerformed matches against the same
    // T.__ lookups.
    btn.setActionCommand(ok_str);
    btn.addActionListener(this);
    btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    gbc.insets = new Insets(10, 20, 20, 20);
    gbc.anchor = GridBagConstraints.EAST;
    gbc.gridwidth = 1;
    add(btn, gbc);

    if ( num_buttons == 2 ) {
      JButton btnc = new JButton(cancel_str);
      btnc.setActionCommand(cancel_str);
      btnc.addActionListener(this);
      btnc.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      gbc.anchor = GridBagConstraints.WEST;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      add(btnc, gbc);
    }

    pack();
  }

  public void actionPerformed(ActionEvent evt) {
    String arg = evt.getActionCommand();

    // OK sets ok in both the OK and OK_CANCEL styles.
    if (arg.equals(T.__("OK"))) {
      ok = true;
    }
    else if (arg.equals(T.__("Cancel"))){
      cancel = true;
    }
    else if (arg.equals(T.__("Yes"))){
      yes = true;
    }
    else if (arg.equals(T.__("No"))){
      no = true;
    }
    // Hiding a modal dialog returns control to the caller of show(). Disposing the hidden owner
    // Frame disposes the dialog too; the flags stay readable.
    setVisible(false);
    getOwner().dispose();
  }

  /**
   * Closing the window sets no flag, so all four stay false, and super is not called.
   */
  public void processWindowEvent(WindowEvent evt) {
    if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
      setVisible(false);
      getOwner().dispose();
    }
  }
}
