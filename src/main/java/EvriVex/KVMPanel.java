/*
 * A Swing panel that hosts a remote KVM console for one host, user and password. The constructor
 * only sets the layout and a focus listener. createUI then builds the console from a fixed
 * argument list, swaps a loading placeholder for the console panel and applies a branding logo.
 * start, the logo and focus calls all go through scpb, which exists only after createUI. The
 * drive-redirection and thumbnail panes are added to or removed from the south and east edges on
 * request.
 */
package EvriVex;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import nn.pp.rc.CloseablePanel;
import nn.pp.rc.DriveRedirectionContainer;
import nn.pp.rc.RFBProfile;
import nn.pp.rc.RemoteConsoleApplication;
import nn.pp.rc.RemoteConsoleLoader;
import nn.pp.rc.ServerConsolePanelBase;

/**
 * Serves as the DriveRedirectionContainer, so the console can ask this panel to show or hide its
 * side panes.
 */
public class KVMPanel extends JPanel implements DriveRedirectionContainer {
	BorderLayout borderLayout1 = new BorderLayout();
	String userID;
	String userPassword;
	String ip;
	/**
	 * Becomes true only at the end of a createUI run that did not throw.
	 */
	boolean isCreateUI = false;
	RemoteConsoleApplication app;
	/**
	 * Set in createUI from the console loader; close and requestFocusForKVMConsole check it for
	 * null, but start and setOEMLogo do not.
	 */
	ServerConsolePanelBase scpb;
	CloseablePanel drvRedirPanel;

	public KVMPanel(String userID, String userPassword, String ip) {
		this.userID = userID;
		this.userPassword = userPassword;
		this.ip = ip;

		// jbInit must run first so the BorderLayout is in place before anything is added; failures
		// are printed and the panel is left half set up.
		try {
			jbInit();
			myInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Call only after createUI, since scpb is null before it.
	 */
	public void start() {
		scpb.start();
	}

	public void close() {
		if (scpb != null) scpb.close();
	}

	public void createUI()
	{
		// A disabled button with the localized loading text fills the centre while the console
		// starts; removeAll below discards it.
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		JButton b = new JButton(L.t("kvm.Loading"));
		b.setEnabled(false);
		add(b, BorderLayout.CENTER);
		// Arguments go as flag and value pairs in the form the RemoteConsoleApplication
		// constructor receives; port is fixed at 443 and the password is trimmed, so a null
		// password throws here.
		String newUI[] = {
		"/host", ip,
		"/port", "443",
		"/username", userID,
		"/password", userPassword.trim(),
		"/protocol_version", "01.16",
		"/DRIVE_REDIRECTION", "no",
		"/HOTKEY_0", "confirm Ctrl+Alt+Del",
		"/HOTKEYCODE_0", "36 f0 37 f0 4e",
		"/HOTKEYNAME_0", "",
		"/VS_PERM_STD", "yes",
		"/VS_PERM_ADV", "yes",
		"/SelEnc", "preconf",
		"/FixEnc", "lanhi",
		"/HWENC", "yes",
		"/MOUSESYNC_KEY", "Alt+F12",
		"/MOUSESYNC_KEYCODE", "37 47",
		"/USE_IIP", "yes"
		};

		app = new RemoteConsoleApplication(newUI);
		java.awt.Panel rcl = app.getRemoteConsole();
		try {
			// 25 * 1024 * 1024 is 26,214,400 bytes; below that free memory the console runs with
			// the second flag false, otherwise true.
			if (EvriVex_2.availableMemory() < 25 * 1024 * 1024)
				app.runRemoteConsole(false, false);
			else
				app.runRemoteConsole(false, true);
		} catch(Exception e) { e.printStackTrace(); }
		removeAll();

		// The console from getRemoteConsole is cast to RemoteConsoleLoader, so it must be one;
		// scpb has to be set before setOEMLogo, which writes into its console.
		scpb = ((RemoteConsoleLoader)rcl).scpanel;
		setOEMLogo();
		add(scpb);
		isCreateUI = true;
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Flags are tested in a fixed order and the first true one picks the image, so if several are
	 * set the earlier wins; with none set the method returns and the console keeps its own logo.
	 */
	public void setOEMLogo()
	{
		Image logo = null;
		if (EvriVex_2.getInstance().pogo) {
			logo = Toolkit.getDefaultToolkit().getImage(getClass()
				.getResource("/images/pogoremote_view2.jpg"));
		}
		else if(EvriVex_2.getInstance().seanix) {
			logo = Toolkit.getDefaultToolkit().getImage(getClass()
				.getResource("/images/seanix_view2.jpg"));
		}
		else if(EvriVex_2.getInstance().transtec) {
			logo = Toolkit.getDefaultToolkit().getImage(getClass()
				.getResource("/images/transtec_view2.jpg"));
		}
		else if (EvriVex_2.getInstance().boxx) {
			logo = Toolkit.getDefaultToolkit().getImage(getClass()
				.getResource("/images/boxx_kvm_background.jpg"));
		}
		else if (EvriVex_2.getInstance().inspur) {
			logo = Toolkit.getDefaultToolkit().getImage(getClass()
				.getResource("/images/inspur_view2.jpg"));
		}
		else if (EvriVex_2.getInstance().clearCube) {
			logo = Toolkit.getDefaultToolkit().getImage(getClass()
				.getResource("/images/cct_view2.jpg"));
		}
		else if (EvriVex_2.getInstance().lenovo) {
			logo = Toolkit.getDefaultToolkit().getImage(getClass()
				.getResource("/images/lenovo_view2.jpg"));
		}
		else if (EvriVex_2.getInstance().nec) {
			logo = Toolkit.getDefaultToolkit().getImage(getClass()
				.getResource("/images/nec_view1.jpg"));
		}
		else if (EvriVex_2.getInstance().bull) {
			logo = Toolkit.getDefaultToolkit().getImage(getClass()
				.getResource("/images/bull_view1.jpg"));
		}
		else if (EvriVex_2.getInstance().acer) {
			logo = Toolkit.getDefaultToolkit().getImage(getClass()
				.getResource("/images/acer_background.jpg"));
		}
		else if (EvriVex_2.getInstance().gateway) {
			logo = Toolkit.getDefaultToolkit().getImage(getClass()
				.getResource("/images/gateway_background.jpg"));
		}
		else if (EvriVex_2.getInstance().cray) {
			logo = Toolkit.getDefaultToolkit().getImage(getClass()
				.getResource("/images/cray_kvm_background.jpg"));			
		}
		else if (EvriVex_2.getInstance().zte) { 
			logo = Toolkit.getDefaultToolkit().getImage(getClass()
				.getResource("/images/zteLogo.jpg"));
		}
		else if (EvriVex_2.getInstance().depo) {
			logo = Toolkit.getDefaultToolkit().getImage(getClass()
				.getResource("/images/DEPO_kvm_background.jpg"));
		}
		else if (EvriVex_2.getInstance().itautec) {
			logo = Toolkit.getDefaultToolkit().getImage(getClass()
				.getResource("/images/Automanager_kvm_background.jpg"));
		} else if (EvriVex_2.getInstance().meru) {
			logo = Toolkit.getDefaultToolkit().getImage(getClass()
				.getResource("/images/IPMIViewb1.jpg"));
		} else if (EvriVex_2.getInstance().evoc) {
			logo = Toolkit.getDefaultToolkit().getImage(getClass()
				.getResource("/images/EVOC_kvm_background.jpg"));
		}
		else return;
		scpb.getConsole().setLogo(logo);
	}

	/**
	 * Builds the panel only when JVMVersionInfo reports Java 1.4; on any other version it returns
	 * null without trying.
	 */
	private CloseablePanel loadDrvRedirPanel(ClassLoader classloader, 
		URL codebase, RFBProfile prof)
	{
		CloseablePanel result = null;
		if (nn.pp.rc.JVMVersionInfo.getJVMVersionInfo().isJava14()) {
			J14DrvRedirStaticLoader j14loader =	new J14DrvRedirStaticLoader();
			return j14loader.loadDrvRedirPanel(classloader, codebase, prof);
		}
		return result;
	}

	public void showDriveRedirection(boolean showDriveRedirection) {
		// Does nothing while no redirection panel is held.
		if (drvRedirPanel == null) return;
		if (showDriveRedirection) {
			// The panel is added at the south edge and opened after the layout is invalidated;
			// validateTree then lays out the new component tree.
			add(drvRedirPanel, BorderLayout.SOUTH);
			invalidate();
			drvRedirPanel.open();
		} else {
			remove(drvRedirPanel);
		}
		validateTree();
	}

	/**
	 * Mirrors showDriveRedirection for the thumbnail pane at the east edge, with no null check on
	 * the pane.
	 */
	public void showThumbnailPane(boolean showThumbnailPane,
		java.awt.Panel thumbnailPane) {
		if (showThumbnailPane) {
			add(thumbnailPane, BorderLayout.EAST);
			invalidate();
		} else {
			remove(thumbnailPane);
		}
		validateTree();
	}

	private void myInit() throws Exception
	{
		addAncestorListener(new AncestorListener(){
			// Each time the panel is added under a new ancestor it hands keyboard focus to the
			// console, which has an effect only once createUI has set scpb.
			public void ancestorAdded(AncestorEvent e){requestFocusForKVMConsole();}
			public void ancestorMoved(AncestorEvent e){}
			public void ancestorRemoved(AncestorEvent e){}
        });
	}

	private void jbInit() throws Exception {
		this.setLayout(borderLayout1);
	}

	public void requestFocusForKVMConsole()
	{
		if (scpb != null) scpb.requestFocusForConsole();
	}
	
}
