/*
 * Applet that hosts a DrvRedirPanel for two redirected drives and keeps its buttons in step with
 * the virtual media state reported over IPMI. init reads ip, id, password and enc, fills the
 * RFBProfile, builds the panel and buttons, and then starts a timer that polls both devices every
 * five seconds. Each poll, each stop request and each refresh opens its own IPMI session through
 * login and closes it through logout. All of them share the sessionController field, which is why
 * polling and stopping are guarded by the applet's lock. A device status of zero enables
 * connecting that drive and disables its stop button; any other status does the reverse.
 */
package nn.pp.drvredir;

import com.supermicro.ipmi.IPMIInterface;
import com.supermicro.ipmi.IPMIInterfaceConfig;
import com.supermicro.ipmi.IPMIRaritanOEMCommand;
import com.supermicro.ipmi.ISessionController;
import com.supermicro.ipmi.MessageCenter;
import com.supermicro.ipmi.SessionControllerFactory;
import com.supermicro.ipmi.VirtualMediaInfo;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import nn.pp.rc.RFBProfile;

public class DriveRedirectionApplet extends Applet
{
    IPMIInterfaceConfig config;
    ISessionController sessionController;
    IPMIRaritanOEMCommand ipmiRaritanOEMCommand;
    IPMIInterface   rmcp;
    Timer keepSessionTimer;
    boolean isStandalone = false;
    BorderLayout borderLayout1 = new BorderLayout();
    DrvRedirPanel drvRedirPanel;
    RFBProfile  rfbProfile;
    
    String ip, id, password;
    int enc;    
    
    BorderLayout borderLayout2 = new BorderLayout();
    JPanel jPanel1 = new JPanel();
    JButton jRefreshButton = new JButton();
    JButton jStopDrive2Button = new JButton();
    JButton jStopDrive1Button = new JButton();
    TitledBorder titledBorder1 = new TitledBorder("");

    public String getParameter(String key, String def) {
        // Standalone runs read system properties and applet runs read the page parameters; the
        // default applies when the value is absent.
        return isStandalone ? System.getProperty(key, def) :
            (getParameter(key) != null ? getParameter(key) : def);
    }

    public  DriveRedirectionApplet() {
        rfbProfile = new RFBProfile();
        // Two drive slots: panel indices 0 and 1 correspond to IPMI devices 1 and 2 in
        // getVirtualMediaStatus.
        rfbProfile.driveRedirectionNoDrives = 2;
        rfbProfile.driveRedirection = true;
    }
	
	public void init() {
	    System.out.println("Drive Redirection Applet (Build 070829)");
	    try
	    {
	        // Each parameter is read in its own try block, so one failure does not stop the rest
	        // from being read. An empty ip falls back to the host the applet was loaded from.
	        ip = getParameter("ip", "");
	        if (ip.length() == 0)
	        {
	        	ip = getCodeBase().getHost();
	        	System.out.println("ip = " + ip);
	        }
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
		
	    try
	    {	
	        id = getParameter("id", "");
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
		
	    try
	    {	
	    	password = getParameter("password", "");
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
		
	    try
	    {	
	        // A missing or non-numeric enc leaves enc at 0, so the password is used as given.
	        enc = Integer.parseInt(getParameter("enc", "0"));
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
	    
	    if (enc == 1)
	    {
	    	// With enc 1 the decrypted value also replaces password, so the IPMI login set up in
	    	// initDriveStatus uses it too.
	    	String _password = decryptPassword(password);
	        rfbProfile.password = _password;
	    	password = _password;
	    }
	    else
	    {
            rfbProfile.password = password;
		}
	    
        rfbProfile.remoteHost = ip;
        rfbProfile.username = id;

	    try
	    {	
        	jbInit();
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	    }
	    
	    // Called after jbInit because each poll updates the panel and buttons that jbInit creates;
	    // it runs even when jbInit threw.
	    initDriveStatus();
	}

    //Component initialization
    private void jbInit() throws Exception
    {
        // The panel receives the profile filled in init, so init must set the profile fields
        // before this runs.
        drvRedirPanel = new DrvRedirPanel(getCodeBase(), rfbProfile);
        this.setLayout(borderLayout2);
        jRefreshButton.setText("Refresh");
        jRefreshButton.addActionListener(new DriveRedirectionApplet_jRefreshButton_actionAdapter(this));
        jStopDrive2Button.setText("Stop Drive 2");
        jStopDrive2Button.addActionListener(new DriveRedirectionApplet_jStopDrive2Button_actionAdapter(this));
        jStopDrive1Button.setText("Stop Drive 1");
        jStopDrive1Button.addActionListener(new DriveRedirectionApplet_jStopDrive1Button_actionAdapter(this));
        jPanel1.setBorder(null);
        this.add(drvRedirPanel, BorderLayout.CENTER);
        this.add(jPanel1, BorderLayout.SOUTH);
        jPanel1.add(jStopDrive1Button);
        jPanel1.add(jStopDrive2Button);
        jPanel1.add(jRefreshButton);
        drvRedirPanel.open();
        drvRedirPanel.emptyTitledBorder();
    }

	//Start the applet
	public void start(){}

	//Stop the applet
	public void stop(){}

	//Destroy the applet
	public void destroy()
	{
		try
		{	
			System.out.println("call destroy()");
			// The timer's thread keeps polling until it is cancelled. An exception here, such as
			// when init never created the timer, is ignored.
			keepSessionTimer.cancel();
		}
		catch (Exception e)
		{
			// ignore
		}
	}

    //Get Applet information
    public String getAppletInfo()
    {
        return "Applet Information";
    }
  
    //Get parameter info
    public String[][] getParameterInfo()
    {
        return new String[][]{{"id", "String",""}, {"password", "String", ""}};
    }

    public String decryptPassword(String passwd)
    {
    	AES_CBC_128 aes = new AES_CBC_128();
    	byte[] passwdBytes = ByteUtility.toBinArray(passwd);
    	byte[] decrytField = {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16};
    	// placeholder key
    	byte[] secret = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    	byte[] decrytResult = aes.decrypt(decrytField, secret, passwdBytes);
		return new String(decrytResult).trim();
    }
    
	public void initDriveStatus()
	{
		config = new IPMIInterfaceConfig();
		config.setIp(ip);
		config.setUserName(id);
		config.setPassword(password);
		config.setTimeout(5);
		config.setRetry(2);
		
		ipmiRaritanOEMCommand = new IPMIRaritanOEMCommand(null);
		// Clears every observer registered on the shared MessageCenter before polling starts.
		MessageCenter.getInstance().deleteObservers();

		// poll the virtual media status every 5 seconds
		TimerTask sessionTask = new TimerTask()
		{
			public void run()
			{
				getVirtualMediaStatus();
			}
		};
		
		keepSessionTimer = new Timer();
		// A zero delay runs the first poll at once on the timer's thread; later polls follow with
		// fixed delays of 5000 ms.
		keepSessionTimer.schedule(sessionTask, 0, 5 * 1000);
	}

	/**
	 * Synchronized so that a poll and a stop request never share or overwrite the single
	 * sessionController.
	 */
	public synchronized void getVirtualMediaStatus()
	{

		if(this.login()==false)
		{
			return;
		}

		VirtualMediaInfo mediaInfo = 
			ipmiRaritanOEMCommand.getVirtualMediaStatus((byte)0x01);

        // A failed query closes the session and ends the poll, leaving both drives' buttons
        // unchanged.
        if (mediaInfo == null)
        {
            this.logout();
            return;
        }
        switch(mediaInfo.getDeviceStatus())
        {
			// Status 0x00 disables Stop Drive 1 and enables connecting panel drive 0. Any other
			// value, for example 0x01, falls to default and does the reverse.
			case 0x00:
			{
				jStopDrive1Button.setEnabled(false);
				drvRedirPanel.setDriveConnectButtonEnabled(0, true);
				break;
			}
			default:
			{
				jStopDrive1Button.setEnabled(true);
				drvRedirPanel.setDriveConnectButtonEnabled(0, false);
				break;
			}
        }

		mediaInfo = 
			ipmiRaritanOEMCommand.getVirtualMediaStatus((byte)0x02);

        // Drive 1 has already been updated at this point; drive 2 keeps its previous button state.
        if (mediaInfo == null)
        {
            this.logout();
            return;
        }
        switch(mediaInfo.getDeviceStatus())
        {
			case 0x00:
			{
				jStopDrive2Button.setEnabled(false);
				drvRedirPanel.setDriveConnectButtonEnabled(1, true);
				break;
			}
			default:
			{
				jStopDrive2Button.setEnabled(true);
				drvRedirPanel.setDriveConnectButtonEnabled(1, false);
				break;
			}
        }

        this.logout();
	}
	
	/**
	 * Open the session and tries to login.
	 * 
	 * @return true if successful, false otherwise
	 */
	public boolean login()
	{
		// Each call replaces sessionController with a new controller, so logout closes only the
		// latest session.
		sessionController = 
			SessionControllerFactory.createSessionControllerWithAutomaticllyCheckPrivilege(config,
					ipmiRaritanOEMCommand);

		if (sessionController == null)
		{
			return false;
		}

		// A controller whose command object has no IPMI interface counts as a failed login.
		if (ipmiRaritanOEMCommand.getIPMIInterface() == null)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Logout from the session by sending a request to close the session
	 */
	public boolean logout()
	{
		// Returns the result of closeSession, or true when no session was ever created.
		if (sessionController != null)
			return sessionController.closeSession();

		return true;
	}

	public void jStopDrive1Button_actionPerformed(ActionEvent e)
	{
		// The confirmation and the IPMI calls run on a new thread, so actionPerformed returns at
		// once.
		new Thread()
		{
			public void run()
			{
				helpStopDrive1();
			}
		}.start();
	}

	private void helpStopDrive1() throws HeadlessException
	{
		int intReturnValue;
		intReturnValue = 
			JOptionPane.showConfirmDialog(this, 
										  "Are you sure that you want to stop Drive 1 ?", 
										  "RequestConfirmation", 
										  JOptionPane.YES_NO_OPTION);

		if (intReturnValue == JOptionPane.YES_OPTION)
		{
			// A poll holds the same lock, so its login cannot replace this session.
			synchronized (this)
			{
	            if (login())
	            {
	            	// Device 1 is the same device that the poll reports for Drive 1.
	            	ipmiRaritanOEMCommand.closeVirtualMediaSession((byte)0x01);
			        logout();
	            }
			}

			// Refreshes the buttons right away instead of waiting up to five seconds for the next
			// poll.
			getVirtualMediaStatus();
		}
	}

	public void jStopDrive2Button_actionPerformed(ActionEvent e)
	{
		new Thread()
		{
			public void run()
			{
				helpStopDrive2();
			}
		}.start();
	}
	
	private void helpStopDrive2() throws HeadlessException
	{
		int intReturnValue;
		intReturnValue = 
			JOptionPane.showConfirmDialog(this, 
					      "Are you sure that you want to stop Drive 2 ?", 
					      "RequestConfirmation", 
					      JOptionPane.YES_NO_OPTION);
		if (intReturnValue == JOptionPane.YES_OPTION)
		{
			// A poll holds the same lock, so its login cannot replace this session.
			synchronized (this)
			{
	            if (login())
	            {
	            	// Device 2 is the same device that the poll reports for Drive 2.
	            	ipmiRaritanOEMCommand.closeVirtualMediaSession((byte)0x02);
			        logout();
	            }
			}

			getVirtualMediaStatus();
		}
	}

	public void jRefreshButton_actionPerformed(ActionEvent e)
	{
		// Unlike the stop buttons, this polls on the thread that delivers the event, and it waits
		// if another poll holds the lock.
		getVirtualMediaStatus();
	}
}
