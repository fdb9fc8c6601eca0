/*
 * A Swing row for one mass-storage redirection slot, with a drive label, Connect Drive and Connect
 * ISO buttons, a Disconnect button and a status label. A connect button starts a worker thread
 * that builds a drive or ISO connection handler, lets the user choose the source and connects. The
 * current handler is kept in one field, so disconnect() can tear it down. The handler calls
 * disconnected() back when the session ends.
 */
package nn.pp.drvredir;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import nn.pp.rc.RFBProfile;
import nn.pp.rc.T;

class DrvRedirSettingsPanel
    extends JPanel
    implements ActionListener

{
    DrvRedirNative    drvAccess;

    RFBProfile        profile;
    ConnectionHandler handler;
    PrintStream       logger;

    JLabel            drvLabel;
    StatusLabel       statusLabel;

    JButton           connectDriveButton;
    JButton           connectIsoButton;
    JButton           disconnectButton;

    int               msNo;
    int               msIndex;


    void debug(String str)
    {
    }


    // Constructor
    public DrvRedirSettingsPanel(RFBProfile _profile, PrintStream _logger,
				 int _msNo, int _msIndex,
				 DrvRedirNative _drvAccess)
    {
	super();

	profile   = _profile;
	logger    = _logger;
	msNo      = _msNo;
	msIndex   = _msIndex;
	drvAccess = _drvAccess;

	// Add layout stuff.
	addLayout();

	// With no handler yet, this only resets the buttons, logs the disconnect line and sets the
	// status to not connected.
	disconnect(true);


	// The Disconnect button stays hidden until the first connection succeeds and
	// setDisconnectButtonVisible() runs.
	disconnectButton.setVisible(false);
    }


    public void setDisconnectButtonVisible()
    {
	disconnectButton.setVisible(true);
    }


    public void close()
    {
	disconnect(true);
	hide();

    }


    public void setEnabled(boolean b)
    {
	// Disabling tears down any active session and greys out every control. Enabling only calls
	// super.
	if (!b)
	{
	    disconnect(true);

	    enableControls(true, false);
	}

	super.setEnabled(b);
    }


    private void addLayout()
    {
	setLayout(new BorderLayout());

	// Use FlowLayout for the label on the west.
	JPanel west = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 1));

	// With several slots, the label carries a one-based number: msIndex 0 gives "Drive 1:".
	if (msNo == 1)
	    west.add(drvLabel = new JLabel( T.__("Drive:") ));
	else
	    west.add(drvLabel = new JLabel( T.__("Drive") + " " + (msIndex + 1) + ":" ));

	west.add(new JLabel("")); // A space.

	// Without native drive access, only ISO redirection is offered, so connectDriveButton stays
	// null and every later use checks for null.
	if (drvAccess != null)
	    west.add(connectDriveButton = new JButton( T.__("Connect Drive") ));

	west.add(connectIsoButton = new JButton( T.__("Connect ISO")));

	west.add(disconnectButton = new JButton( T.__("Disconnect")));

	west.add(new JLabel("")); // A space.

	add(west, BorderLayout.WEST);

	// The status label on the center as the main status display.
	add(statusLabel  = new StatusLabel(), BorderLayout.CENTER);

	// Event handling.
	if (connectDriveButton != null)
	    connectDriveButton.addActionListener(this);

	if (connectIsoButton != null)
	    connectIsoButton.addActionListener(this);

	if (disconnectButton != null)
	    disconnectButton.addActionListener(this);

	// Starts idle: the label and connect buttons are enabled and Disconnect is disabled.
	enableControls(false, false);
    }


    // Do enable/disable for components.
    private void enableControls(boolean reset, boolean connected)
    {
	// A reset disables everything. Otherwise the connect buttons are enabled only while not
	// connected, and Disconnect only while connected.
	drvLabel.setEnabled(!reset);
	statusLabel.setEnabled(!reset);

	if (connectDriveButton != null)
	    connectDriveButton.setEnabled(reset ? false : !connected);

	if (connectIsoButton != null)
	    connectIsoButton.setEnabled(reset ? false : !connected);

	if (disconnectButton != null)
	    disconnectButton.setEnabled(reset ? false :  connected);
    }


    // Handle button events.
    public void actionPerformed(ActionEvent evt)
    {
	Object s = evt.getSource();

	// Connecting runs on its own thread so the chooser dialog and network setup do not block the
	// event thread. Disconnect runs inline.
	if (s == connectDriveButton)
	    new Thread() { public void run() { connectDrive(); }} .start();

	else if (s == connectIsoButton)
	    new Thread() { public void run() { connectIso(); }} .start();

	else if (s == disconnectButton)
	    disconnect(true);
    }


    /**
     * Walks up the component parents. It returns null if the panel is not inside a JFrame.
     */
    private JFrame getParentFrame()
    {
	JFrame f = null;

	// Find the parent frame for Drive selection dialog.
	for (Component c = this; c != null; c = c.getParent())
	    if (c instanceof JFrame)
	    {
		f = (JFrame) c;
		break;
	    }

	return f;
    }


    private void connectDrive()
    {
	ConnectionHandlerDrive chd;

	// The handler is stored before choosing the drive, so a failure in chooseDrive or connect is
	// torn down by disconnect(false) in the catch.
	this.handler = chd = new ConnectionHandlerDrive(profile, this, drvAccess, logger, msIndex);

	try {
	    chd.chooseDrive(getParentFrame());

	    handler.connect();

	    enableControls(false, true);
	    setDisconnectButtonVisible();

	    logger.println( T.__("Drive Redirection established (Drive ") + chd.drive + ").");

	    statusLabel.setDrive(chd.drive);

	} catch (Exception ex) {
	    logger.println( ex.getMessage() == null ? "" : ex.getMessage());

	    // Passing false skips the disconnect log line and the status reset, so only the error
	    // message gets logged.
	    disconnect(false);
	}
    }


    private void connectIso()
    {
	ConnectionHandlerIso chd;

	this.handler = chd = new ConnectionHandlerIso(profile, this, logger, msIndex);
	try {
	    chd.chooseIsoFile(getParentFrame());

	    handler.connect();

	    enableControls(false, true);
	    setDisconnectButtonVisible();

	    logger.println( T.__("ISO Drive Redirection established (") + chd.filename + ").");

	    statusLabel.setIso(chd.filename);

	} catch (Exception ex) {
	    logger.println( ex.getMessage() == null ? "Error opening file" : ex.getMessage());

	    disconnect(false);
	}
    }


    private void disconnect(boolean disconnectHandler)
    {
	debug("Disconnecting.");

	// The handler is cleared after disconnecting, so a repeated call does not disconnect it twice.
	if (handler != null)
	{
	    handler.disconnect();
	    handler = null;
	}

	enableControls(false, false);

	if (disconnectHandler)
	{
	    logger.println("Drive Redirection disconnected.");
	    statusLabel.setDisconnected();
	}
    }


    // This one is called by ConnectionHandler !

    public void disconnected(boolean byServer)
    {
	debug("Have been disconnected by " + (byServer ? "Server" : "User"));

	// A server-side end still needs the local handler torn down and the controls reset. A user
	// disconnect has already done that.
	if (byServer)
	{
	    disconnect(false);
	    logger.println("Disconnected by the device!");

	} else {
	    logger.println("Successfully disconnected!");
	}

	statusLabel.setDisconnected();
    }


    public void setConnectButtonEnabled(boolean b)
    {
	if (connectDriveButton != null)
	    connectDriveButton.setEnabled(b);

	connectIsoButton.setEnabled(b);
    }


    public boolean isConnectButtonEnabled()
    {
	// Reports the Drive button when it exists, otherwise the ISO button.
	return (connectDriveButton != null ? connectDriveButton : connectIsoButton).isEnabled();
    }


    public void setDisconnectButtonEnabled(boolean b)
    {
	disconnectButton.setEnabled(b);
    }


    public boolean isDisconnectButtonEnabled()
    {
	return disconnectButton.isEnabled();
    }
}
