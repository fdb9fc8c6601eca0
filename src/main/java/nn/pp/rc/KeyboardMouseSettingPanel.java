/*
 * Swing panel that loads keyboard and mouse settings from a remote device over IPMI, shows them in
 * combo boxes, a check box and radio buttons, and writes the edited values back. getData opens a
 * session, fetches a KeyBoardMouseSetting into km, closes the session and maps each numeric field
 * to a control index. setData maps the controls back onto that same km object and sends it in a
 * fresh session. The ip, username and password fields are read anew on every call, so the setters
 * affect the next call. Two adapter classes route check box and combo box events to handlers that
 * enable or disable dependent controls.
 */
package nn.pp.rc;

import com.supermicro.ipmi.IPMICMMOEMCommand;
import com.supermicro.ipmi.IPMIException;
import com.supermicro.ipmi.IPMIInterfaceConfig;
import com.supermicro.ipmi.ISessionController;
import com.supermicro.ipmi.KeyBoardMouseSetting;
import com.supermicro.ipmi.SessionControllerFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;

public class KeyboardMouseSettingPanel extends JPanel
{
  /**
   * Holds the setting last fetched by getData; setData overwrites its fields from the controls and
   * sends it, so getData should run first or the object sent is the freshly constructed one.
   */
  KeyBoardMouseSetting km = new KeyBoardMouseSetting();
  /**
   * Read by each helper when it builds an IPMIInterfaceConfig; nothing here checks these for null
   * or empty values.
   */
  String ip;
  String username;
  String password;
  /**
   * Groups the two mouse speed radio buttons so that selecting one deselects the other.
   */
  ButtonGroup bg = new ButtonGroup();
  JLabel jLabel1 = new JLabel();
  JLabel jLabel2 = new JLabel();
  /**
   * The item index is the keyboard model code kept in km, 0 to 2.
   */
  JComboBox jKeyboardModelComboBox = new JComboBox();
  JCheckBox jEnabledCheckBox = new JCheckBox();
  JLabel jLabel3 = new JLabel();
  /**
   * Indexes 0 to 3 stand for 25, 50, 100 and 200 msec; getData and setData translate between index
   * and stored byte.
   */
  JComboBox jtimeoutComboBox = new JComboBox();
  JLabel jLabel4 = new JLabel();
  JLabel jLabel5 = new JLabel();
  JLabel jLabel6 = new JLabel();
  JLabel jLabel7 = new JLabel();
  /**
   * The index is also the stored USB mouse type code; index 0 disables the mouse speed controls.
   */
  JComboBox jUsbMouseTypeComboBox = new JComboBox();
  JLabel jLabel8 = new JLabel();
  JRadioButton jAutoRadioButton = new JRadioButton();
  JRadioButton jFixedScalingRadioButton = new JRadioButton();
  JLabel jLabel9 = new JLabel();
  /**
   * The index equals the stored mouse scale code, 0 to 4, shown as 0.25 to 4.00.
   */
  JComboBox jScalingComboBox = new JComboBox();
  javax.swing.border.TitledBorder titledBorder1 = new TitledBorder("");
  
  /**
   * Constructor
   * @param ip ip
   * @param username username
   * @param password password
   */
  public KeyboardMouseSettingPanel(String ip, String username, String password)
  {
    try
    {
      this.ip = ip;
      this.username = username;
      this.password = password;
      // jbInit runs first so the listeners are attached before myInit fills the combo boxes;
      // adding the first item to the empty USB mouse type box selects it and fires an item event,
      // which leaves the mouse speed controls disabled from the start.
      jbInit();
      myInit();
    }
    catch(Exception e)
    {
      // An exception from either init step is only printed; the constructor still returns,
      // possibly with some controls not set up.
      e.printStackTrace();
    }
  }

  /**
   * init the other UI component
   */
  private void myInit()
  {
    // The add order fixes each index, which getData and setData treat as the stored code, so
    // reordering or inserting items changes the codes sent to the device.
    jKeyboardModelComboBox.addItem(T.__("Generic 104-Key PC"));
    jKeyboardModelComboBox.addItem(T.__("Generic 109-Key PC"));
    jKeyboardModelComboBox.addItem(T.__("Apple Macintosh"));
    jtimeoutComboBox.addItem("25");
    jtimeoutComboBox.addItem("50");
    jtimeoutComboBox.addItem("100");
    jtimeoutComboBox.addItem("200");
    jUsbMouseTypeComboBox.addItem("Windows >=2000, Mac OS X");
    jUsbMouseTypeComboBox.addItem(T.__("Other Operating Systems"));
    // Shown after the 1 : label, so index 2, 1.00, reads as 1 : 1.00.
    jScalingComboBox.addItem("0.25");
    jScalingComboBox.addItem("0.50");
    jScalingComboBox.addItem("1.00");
    jScalingComboBox.addItem("2.00");
    jScalingComboBox.addItem("4.00");
    bg.add(jAutoRadioButton);
    bg.add(jFixedScalingRadioButton);
  }

  /**
   * UI
   * @throws Exception Exception
   */
  private void jbInit() throws Exception
  {
    // With a null layout every component is placed only by the absolute rectangles below, so
    // moving a control means editing its bounds by hand.
    this.setLayout(null);
    jLabel1.setHorizontalAlignment(SwingConstants.TRAILING);
    jLabel1.setText(T.__("Keyboard Model"));
    jLabel1.setBounds(new Rectangle(9, 16, 126, 15));
    jLabel2.setHorizontalAlignment(SwingConstants.TRAILING);
    jLabel2.setText(T.__("Key release timeout"));
    jLabel2.setBounds(new Rectangle(9, 46, 126, 15));
    jKeyboardModelComboBox.setBounds(new Rectangle(146, 12, 172, 23));
    jEnabledCheckBox.setText(T.__("enabled"));
    jEnabledCheckBox.setBounds(new Rectangle(146, 43, 85, 23));
    // A ChangeListener fires on every button model change, including rollover and press, not just
    // selection; the handler only re-reads isSelected, so the extra calls are harmless.
    jEnabledCheckBox.addChangeListener(new
        KeyboardMouseSetting_jenabledCheckBox_changeAdapter(this));
    jLabel3.setText(T.__("Timeout after"));
    jLabel3.setBounds(new Rectangle(146, 73, 92, 15));
    jtimeoutComboBox.setBounds(new Rectangle(243, 70, 55, 23));
    jLabel4.setText(T.__("msec"));
    jLabel4.setBounds(new Rectangle(324, 75, 84, 15));
    jLabel5.setForeground(Color.red);
    jLabel5.setText(T.__("Enable key release timeout if you experience duplicated"));
    jLabel5.setBounds(new Rectangle(147, 106, 355, 15));
    jLabel6.setForeground(Color.red);
    jLabel6.setText(T.__("keystrokes during poor network performance."));
    jLabel6.setBounds(new Rectangle(147, 124, 366, 15));
    jLabel7.setHorizontalAlignment(SwingConstants.TRAILING);
    jLabel7.setText(T.__("USB Mouse Type"));
    jLabel7.setBounds(new Rectangle(9, 154, 126, 15));
    jUsbMouseTypeComboBox.setBounds(new Rectangle(143, 149, 174, 23));
    jUsbMouseTypeComboBox.addItemListener(new
        KeyboardMouseSetting_jUserMouseTypeComboBox_itemAdapter(this));
    jLabel8.setHorizontalAlignment(SwingConstants.TRAILING);
    jLabel8.setText(T.__("Mouse speed"));
    jLabel8.setBounds(new Rectangle(11, 199, 124, 15));
    jAutoRadioButton.setText(T.__("Auto"));
    jAutoRadioButton.setBounds(new Rectangle(144, 194, 95, 23));
    jFixedScalingRadioButton.setText(T.__("Fixed scaling "));
    jFixedScalingRadioButton.setBounds(new Rectangle(144, 220, 120, 23));
    jLabel9.setText("1 : ");
    jLabel9.setBounds(new Rectangle(271, 225, 26, 15));
    jScalingComboBox.setBounds(new Rectangle(301, 220, 49, 23));
    this.setBorder(titledBorder1);
    this.setPreferredSize(new Dimension(460, 270));
    // Add order does not affect placement under the null layout; the bounds alone decide position.
    this.add(jLabel5, null);
    this.add(jKeyboardModelComboBox, null);
    this.add(jLabel6, null);
    this.add(jUsbMouseTypeComboBox, null);
    this.add(jAutoRadioButton, null);
    this.add(jtimeoutComboBox, null);
    this.add(jLabel4, null);
    this.add(jEnabledCheckBox, null);
    this.add(jLabel3, null);
    this.add(jScalingComboBox, null);
    this.add(jLabel9, null);
    this.add(jFixedScalingRadioButton, null);
    this.add(jLabel1, null);
    this.add(jLabel2, null);
    this.add(jLabel7, null);
    this.add(jLabel8, null);
  }

  /**
   * enables the timeout box when the check box is selected
   * @param e change event
   */
  public void jenabledCheckBox_stateChanged(ChangeEvent e)
  {
    // Mirrors the current selection rather than toggling, so repeated change events give the same
    // result.
    if(jEnabledCheckBox.isSelected())
    {
      jtimeoutComboBox.setEnabled(true);
    }
    else
    {
      jtimeoutComboBox.setEnabled(false);
    }
  }

  /**
   * usb mouse item state has changed.
   * @param e item event
   */
  public void jUsbMouseTypeComboBox_itemStateChanged(ItemEvent e)
  {
    // Index 0 disables both radio buttons and the scale box; any other index, including -1 for no
    // selection, enables them. One selection change fires a deselect and a select event, so this
    // runs twice with the same outcome.
    if(jUsbMouseTypeComboBox.getSelectedIndex() == 0)
    {
      jAutoRadioButton.setEnabled(false);
      jFixedScalingRadioButton.setEnabled(false);
      jScalingComboBox.setEnabled(false);
    }
    else
    {
      jAutoRadioButton.setEnabled(true);
      jFixedScalingRadioButton.setEnabled(true);
      jScalingComboBox.setEnabled(true);
    }
  }

  /**
   * get data from cmm and show the data on the dialog
   * @return boolean get success
   */
  public boolean getData()
  {
    // On failure an error dialog has already been shown and no control is changed.
    if(helpGetSettingFromCMM() == false)
      return false;

    //init keyboard model ui component
    switch(km.getKeyboardModel())
    {
      // A code outside 0 to 2 matches no case and leaves the combo box showing whatever it showed
      // before.
      case 0:
        jKeyboardModelComboBox.setSelectedIndex(0);
        break;
      case 1:
        jKeyboardModelComboBox.setSelectedIndex(1);
        break;
      case 2:
        jKeyboardModelComboBox.setSelectedIndex(2);
        break;
    }

    //init enabled ui component
    switch(km.getEnableKeyboardReleaseTimeout())
    {
      // setSelected also fires the check box change listener; the explicit setEnabled calls keep
      // the timeout box correct without relying on it. Values other than 0 and 1 change nothing.
      case 0:
        jEnabledCheckBox.setSelected(false);
        jtimeoutComboBox.setEnabled(false);
        break;
      case 1:
        jEnabledCheckBox.setSelected(true);
        jtimeoutComboBox.setEnabled(true);
        break;
    }

    //init time out component
    switch(km.getKeyboardReleaseTimeout())
    {
      // The timeout is one signed byte: 25, 50 and 100 fit as they are, while 200 exceeds 127 and
      // wraps to 200 - 256 = -56, so it is matched as -56. Any other value leaves the selection
      // unchanged.
      case 25:
        jtimeoutComboBox.setSelectedIndex(0);
        break;
      case 50:
        jtimeoutComboBox.setSelectedIndex(1);
        break;
      case 100:
        jtimeoutComboBox.setSelectedIndex(2);
        break;
      case -56: // 200 ms stored as a signed byte
        jtimeoutComboBox.setSelectedIndex(3);
        break;
    }

    //init usb mouse type ui component
    switch(km.getUsbMouseType())
    {
      // Changing the selection fires the item listener, which enables or disables the mouse speed
      // controls to match; reselecting the shown index fires nothing, and the controls already
      // agree with it.
      case 0:
        jUsbMouseTypeComboBox.setSelectedIndex(0);
        break;
      case 1:
        jUsbMouseTypeComboBox.setSelectedIndex(1);
        break;
    }

    //init mouse mode ui component
    switch(km.getMouseMode())
    {
      // An unknown mode code leaves both buttons as they were, which after construction means
      // neither is selected.
      case 0:
        jAutoRadioButton.setSelected(true);
        jFixedScalingRadioButton.setSelected(false);
        break;
      case 1:
        jAutoRadioButton.setSelected(false);
        jFixedScalingRadioButton.setSelected(true);
        break;
    }

    //init zoom ui component
    switch(km.getMouseScale())
    {
      // Code n selects index n; code 3, for example, shows 2.00, read as 1 : 2.00.
      case 0:
        jScalingComboBox.setSelectedIndex(0);
        break;
      case 1:
        jScalingComboBox.setSelectedIndex(1);
        break;
      case 2:
        jScalingComboBox.setSelectedIndex(2);
        break;
      case 3:
        jScalingComboBox.setSelectedIndex(3);
        break;
      case 4:
        jScalingComboBox.setSelectedIndex(4);
        break;
    }
    return true;
  }
  
  /**
   * check if the session is attach to a Window USB mouse.
   * @return true if the device reports the Windows USB mouse type
   */
  public boolean isWindowUSBMouseType()
  {
    // get a cmm object
    IPMICMMOEMCommand IPMIcmm = new IPMICMMOEMCommand(null);
    // Builds its own command object and session, apart from km, so the answer reflects the device
    // at call time.
    IPMIInterfaceConfig config = new IPMIInterfaceConfig();
    config.setIp(ip);
    config.setUserName(username);
    config.setPassword(password);
    ISessionController ssc = SessionControllerFactory.
        createSessionController(config, IPMIcmm);
    // A missing session returns false without a dialog, the same result as a failed request or a
    // non-zero mouse type.
    if(ssc == null)
      return false;

    KeyBoardMouseSetting kms;
    try
    {
      kms = IPMIcmm.getKeyBoardMouseSetting();
    }
    catch(IPMIException ex)
    {
      // The session is closed on both the failure and the success path.
      ssc.closeSession();
      return false;
    }

    ssc.closeSession();
    // Type code 0 is the first USB mouse type entry, Windows >=2000 and Mac OS X.
    if(kms.getUsbMouseType() == 0)
      return true;
    return false;
  }

  /**
   * get setting from CMM
   * @return true if get successfully, false if not.
   * @throws HeadlessException
   */
  private boolean helpGetSettingFromCMM() throws HeadlessException
  {
    // get a cmm object
    IPMICMMOEMCommand IPMIcmm = new IPMICMMOEMCommand(null);
    // Each call opens a new session and closes it before returning once it exists, so no session
    // outlives one read.
    IPMIInterfaceConfig config = new IPMIInterfaceConfig();
    config.setIp(ip);
    config.setUserName(username);
    config.setPassword(password);
    ISessionController ssc = SessionControllerFactory.
        createSessionController(config, IPMIcmm);
    if(ssc == null)
    {
      // A null parent shows the dialog without an owner window; in a headless environment this
      // throws HeadlessException, which the method declares.
      JOptionPane.showMessageDialog(null,
                                  T.__("Connection unavailable"),
                                  T.__("error"), JOptionPane.ERROR_MESSAGE);
      return false;
    }

    // km is replaced only on success; on failure it keeps its previous object.
    try{
      //get keyboard/mouse setting
      km = IPMIcmm.getKeyBoardMouseSetting();
    }
    catch(IPMIException ex)
    {
      // Every IPMIException is reported as the device lacking support, whatever its cause.
      JOptionPane.showMessageDialog(null,
                                T.__("This device does not support keyboard/mouse setting"),
                                    T.__("error"), JOptionPane.ERROR_MESSAGE);
      ssc.closeSession();
      return false;
    }
    ssc.closeSession();
    return true;
  }
  
  /**
   * get data from dialog and update condiguration on cmm
   * @return true if update successfully, false if not.
   */
  public boolean setData()
  {
    //get KEYBoard model
    switch(jKeyboardModelComboBox.getSelectedIndex())
    {
      // Indexes map one to one onto byte codes; an index of -1 matches no case and leaves the
      // previous model in km.
      case 0:
        km.setKeyboardModel((byte)0);
        break;
      case 1:
        km.setKeyboardModel((byte)1);
        break;
      case 2:
        km.setKeyboardModel((byte)2);
        break;
    }

    //Enabled current component
    if(jEnabledCheckBox.isSelected())
      km.setEnableKeyboardReleaseTimeout((byte)1);
    else
      km.setEnableKeyboardReleaseTimeout((byte)0);

    // The timeout is written even when the check box is cleared, since the enable flag is stored
    // separately.
    switch(jtimeoutComboBox.getSelectedIndex())
    {
      case 0:
        km.setKeyboardReleaseTimeout((byte)25);
        break;
      case 1:
        km.setKeyboardReleaseTimeout((byte)50);
        break;
      case 2:
        km.setKeyboardReleaseTimeout((byte)100);
        break;
      case 3:
        // 200 does not fit a Java byte, so it is written as -56 (200 - 256, the same eight bits),
        // which getData matches back to index 3.
        km.setKeyboardReleaseTimeout((byte)-56);
        break;
    }

    //get USB Mouse type
    switch(jUsbMouseTypeComboBox.getSelectedIndex())
    {
      case 0:
        km.setUsbMouseType((byte)0);
        break;
      case 1:
        km.setUsbMouseType((byte)1);
        break;
    }

    //get mouse mode
    if(jAutoRadioButton.isSelected())
      km.setMouseMode((byte)0);
    else
      km.setMouseMode((byte)1);

    //get zoom
    switch(jScalingComboBox.getSelectedIndex())
    {
      // Mode and scale are written from the controls even while they are disabled for mouse type
      // 0, so whatever they last showed is sent.
      case 0:
        km.setMouseScale((byte)0);
        break;
      case 1:
        km.setMouseScale((byte)1);
        break;
      case 2:
        km.setMouseScale((byte)2);
        break;
      case 3:
        km.setMouseScale((byte)3);
        break;
      case 4:
        km.setMouseScale((byte)4);
        break;
    }

    // On failure a dialog is shown and false returned; the changes made to km stay in place either
    // way.
    return helpSetSettingToCMM();
  }

  /**
   * set data to cmm
   * @return true if set data successfully, false if not.
   * @throws HeadlessException Thrown when code that is dependent on a keyboard, display, or mouse is called in an environment that does not support a keyboard, display, or mouse.
   */
  private boolean helpSetSettingToCMM() throws HeadlessException
  {
    // get a cmm object
     IPMICMMOEMCommand IPMIcmm = new IPMICMMOEMCommand(null);
     // Same session pattern as the read helper: a new command object, a config from the current
     // fields, one request, then closeSession on every exit after the session opens.
     IPMIInterfaceConfig config = new IPMIInterfaceConfig();
     config.setIp(ip);
     config.setUserName(username);
     config.setPassword(password);
     ISessionController ssc = SessionControllerFactory.
         createSessionController(config, IPMIcmm);
     if(ssc == null)
     {
       JOptionPane.showMessageDialog(null,
                                   T.__("connection unavailable"),
                                   T.__("error"), JOptionPane.ERROR_MESSAGE);
       return false;
     }

     try{
       IPMIcmm.setKeyBoardMouseSetting(km);
     }
     catch(IPMIException ex)
     {
       // Unlike the read path, the dialog shows the exception's own message.
       JOptionPane.showMessageDialog(null,
                                     ex.getMessage(),
                                     T.__("error"), JOptionPane.ERROR_MESSAGE);
       ssc.closeSession();
       return false;
     }

     ssc.closeSession();
     return true;
  }

  /**
   * for testing
   * @param args String[]
   */
  public static void main(String[] args)
  {
    try
    {
      // Set before any component is created so the panel picks up the system look; on failure the
      // default look is kept.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    KeyboardMouseSettingPanel ipv4 = new KeyboardMouseSettingPanel(
        "192.168.1.118", "ADMIN", "ADMIN");
    // The frame is never made visible; it serves only as the dialog's parent and placement anchor.
    JFrame dlgParentFrame = new JFrame();
    dlgParentFrame.setSize(500, 400);
    Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension fs = dlgParentFrame.getSize();

    // Clamping to the screen keeps the centred origin below from going negative.
    if(fs.height > sd.height)
      fs.height = sd.height;
    if(fs.width > sd.width)
      fs.width = sd.width;

    // On a 1280 by 1024 screen the 500 by 400 frame is placed at (390, 312).
    dlgParentFrame.setLocation((sd.width - fs.width) / 2, (sd.height - fs.height) / 2);

    //init dialog UI
    if(ipv4.getData() == false)
    {
      return;
    }

    // Passing the panel inside an Object array makes JOptionPane show it as the message body above
    // OK and Cancel.
    int response = JOptionPane.showOptionDialog(
        dlgParentFrame,
        new Object[] {ipv4},
        "test",
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null,
        null);

    //save data to cmm
    if(response == 0)
    {
      // Response 0 is JOptionPane.OK_OPTION; Cancel or closing the dialog skips saving. The
      // boolean from setData is ignored, since failures already show their own dialog.
      ipv4.setData();
    }

  }

  public String getIp()
  {
    return ip;
  }

  public String getUsername()
  {
    return username;
  }

  public String getPassword()
  {
    return password;
  }

  /**
   * Each helper builds its config from these fields, so a new value takes effect on the next
   * getData, setData or isWindowUSBMouseType call.
   */
  public void setIp(String ip)
  {
    this.ip = ip;
  }

  public void setUsername(String username)
  {
    this.username = username;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }
}
