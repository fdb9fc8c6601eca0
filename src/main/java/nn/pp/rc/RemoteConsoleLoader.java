/*
 * Reads remote console settings through a ParameterReader and builds the console UI from them.
 * init first turns the raw string parameters into typed values, with readProfile and
 * readEncodingParameters2Profile collecting the connection settings into an RFBProfile. It then
 * gets a panel from ServerConsolePanelFactory, passes it all the settings, and either wraps it in
 * a ServerConsoleFrame or adds it to this Panel. The panel and optional frame stay in fields, so
 * destroy, setOnCloseURL and the state-message methods can forward to them; before init those
 * methods do nothing or return false and 0.
 */
package nn.pp.rc;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Panel;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import nn.pp.rckbd.KbdFactory;

/** This class reads the remote console settings through a ParameterReader.
 * It then builds the UI accordingly.
 */

public class RemoteConsoleLoader extends Panel {

    /**
     * Set by init; stays null if init throws before the factory call, which destroy checks for.
     */
    public ServerConsolePanelBase scpanel = null;
    /**
     * Created only when init runs with inFrame true; otherwise the panel is placed directly in
     * this Panel.
     */
    ServerConsoleFrame scframe = null;

    boolean inFrame;

    ParameterReader reader;
    StateMessageInterface stateMessenger;

    RemoteConsoleLoader(ParameterReader reader,
                        StateMessageInterface stateMessenger) {
        this.reader = reader;
        this.stateMessenger = stateMessenger;
    }


    /**
     * Closes the frame when there is one, otherwise only the panel, then drops the panel reference
     * and calls the static TimerQueue cleanup.
     */
    public void destroy() {
	if (scframe != null) {
	    scframe.close();
	} else if (scpanel != null) { // null when init failed
	    scpanel.close();
	}
	scpanel = null;
	TimerQueue.cleanUp();
    }

    /**
     * Has no effect unless the console runs in its own frame.
     */
    public void setOnCloseURL(String url, String target) {
	if (scframe != null) {
	    scframe.setOnCloseURL(url, target);
	}
    }


    public boolean displayStateMsg() {
	if (scpanel != null) {
	    return scpanel.displayStateMsg();
	}
	return false;
    }

    public int adjustStateMsgPos(int h) {
	if (scpanel != null) {
	    return scpanel.adjustStateMsgPos(h);
	}
	return 0;
    }

    /**
     * Variant without an applet code base or context; both reach the panel and the frame as null.
     */
    public void init(boolean inFrame, boolean startNow) throws Exception {
	init(inFrame, null, null, startNow);
    }
	
    public void init(boolean inFrame, URL codeBase, AppletContext aContext, boolean startNow) throws Exception {
	this.inFrame = inFrame;

	// Static field, so the code base is shared by every user of KbdFactory, not only this loader.
	KbdFactory.applet_codebase = codeBase;

	JVMVersionInfo jvmvinfo = JVMVersionInfo.getJVMVersionInfo();
	
	setLayout(new BorderLayout());

	// readProfile runs before any UI is built, so if the reader throws for missing authentication
	// or a missing required parameter, init stops with no panel created.
	RFBProfile profile = readProfile();
	
	String boardName = reader.readParameter("BOARD_NAME", false);
	if (boardName == null)
	    boardName = new String("");

	String keyCombination[] = reader.readArrayParameter("hotkey_");
	String keyCodes[] = reader.readArrayParameter("hotkeycode_");
	String keyNames[] = reader.readArrayParameter("hotkeyname_");

	// A missing or non-numeric hotkeypause falls back to 100.
	int hotkeypause;
	try {
	    hotkeypause = Integer.parseInt(reader.readParameter("hotkeypause", false));
	} catch (Exception e) {
	    hotkeypause = 100;
	}

	// MONITOR_MODE "yes" gives monitor mode on and mandatory, and "sticky" gives it on but
	// changeable; any other value, or none, leaves it off with moniMust still true.
	boolean initialMoniMode = false;
	boolean moniMust = true;
	String monimode = reader.readParameter("MONITOR_MODE", false);
	if (monimode != null) {
	    if (monimode.equals("yes")) {
		initialMoniMode = true;
	    } else if (monimode.equals("sticky")) {
		initialMoniMode = true;
		moniMust = false;
	    }
	}
	
	// EXCLUSIVE_PERM "on" and "off" fix the state, while "sticky" and "no" only choose the start
	// state and leave it changeable; an unknown value behaves like "no".
	boolean initialExclusiveState = false;
	boolean exclusiveMust = false;
	String exclperm = reader.readParameter("EXCLUSIVE_PERM", false);
	if (exclperm != null) {
	    if (exclperm.equals("on")) {
		exclusiveMust = true;
		initialExclusiveState = true;
	    } else if (exclperm.equals("off")) {
		exclusiveMust = true;
		initialExclusiveState = false;
	    } else if (exclperm.equals("sticky")) {
		exclusiveMust = false;
		initialExclusiveState = true;
	    } else if (exclperm.equals("no")) {
		exclusiveMust = false;
		initialExclusiveState = false;
	    }
	}

	String localcursor = reader.readParameter("LOCAL_CURSOR", false);

        String keySyncMouse = reader.readParameter("MOUSESYNC_KEY", false);
	String keyCodesSyncMouse = reader.readParameter("MOUSESYNC_KEYCODE",
                                                        false);

	String wlan = reader.readParameter("WLAN_ENABLED", false);
	boolean wlanEnabled = (wlan != null && wlan.equals("yes")) ;

	boolean exclusiveMouse = false;
	{
	    String lm = reader.readParameter("EXCLUSIVE_MOUSE", false);
	    if(lm != null && lm.equals("yes")) {
		exclusiveMouse = true;
	    }
	}

	boolean videoSettingsFull = true;
	{
	    // Only the exact value "offset" limits Video Settings to the offsets; anything else keeps
	    // the full set.
	    String vsType = reader.readParameter("VS_TYPE", false);
	    if(vsType != null) {
		if (vsType.equals("offset"))
		    videoSettingsFull = false;
	    }
	}

	// VS_PERM_ADV takes precedence: advanced "yes" gives 2 whatever VS_PERM_STD says, standard
	// "yes" alone gives 1, and otherwise the level is 0.
	int videoSettingsPerms = 0;
	{
	    String stdset = reader.readParameter("VS_PERM_STD", false);
	    String adset = reader.readParameter("VS_PERM_ADV", false);
	    if (adset != null && adset.equals("yes")) {
		videoSettingsPerms = 2;
	    }
	    else if (stdset != null && stdset.equals("yes")) {
		videoSettingsPerms = 1;
	    }
	}
	
	boolean useIip = false;
	{
	    String lm = reader.readParameter("USE_IIP", false);
	    if(lm != null && lm.equals("yes")) {
		useIip = true;
	    }
	}

	// getLocale throws IllegalComponentStateException while this Panel has neither its own locale
	// nor a parent to inherit one from. It is therefore retried up to 10 times with 500 ms pauses,
	// waiting about 5 seconds at most.
	Locale locale = null;
	/* Try to get correct initial locale */
	for (int tries = 0; tries < 10; tries++) {
	    try {
		locale = getLocale();
	    } catch (IllegalComponentStateException e) {
		/* Not available yet; wait and retry */
		try {
		    Thread.sleep(500);
		} catch (Exception ee) {}
		continue;
	    }
	    break;
	}

	if (locale == null) {
	    /* If it still does not work, force English. Better than just crash... */
	    locale = Locale.US;
	}
	
	// The panel gets every parsed setting in one init call before it is placed anywhere, including
	// the profile's driveRedirection flag and three keyboard mapping parameters read directly
	// here.
	scpanel = ServerConsolePanelFactory.createPanel();
	scpanel.init(codeBase, 
		     getClass().getClassLoader(),
		     inFrame,
		     stateMessenger,
		     jvmvinfo,
		     boardName, 
		     keyCombination, 
		     keyCodes, 
		     keyNames,
		     hotkeypause,
		     initialMoniMode,
		     moniMust,
		     initialExclusiveState,
		     exclusiveMust,
		     locale,
                     keySyncMouse,
		     keyCodesSyncMouse,
		     localcursor,
		     exclusiveMouse,
		     videoSettingsPerms,
		     videoSettingsFull,
		     useIip,
		     wlanEnabled,
		     profile.driveRedirection,
		     reader.readParameter("softkbd_mapping", false),
		     reader.readParameter("localkbd_mapping", false),
		     reader.readParameter("kbd_layout", false));

	// CLUSTER_PORT_ID defaults to an empty string. addNotify creates the frame's native peer
	// before the panel lays itself out, and pack then sizes the frame around the laid-out panel
	// before it is shown.
	if (inFrame) {
	    String clusterPortId = reader.readParameter("CLUSTER_PORT_ID", false);
	    if (clusterPortId == null) {clusterPortId = "";}
	    scframe = new ServerConsoleFrame(codeBase, aContext, getClass().getClassLoader(), profile, boardName, clusterPortId, scpanel);

	    scpanel.setSCFrame(scframe);
	    scframe.addNotify();
	    scpanel.adjustLayout();
	    scframe.pack();
	    scframe.show();
	} else {
	    // In embedded mode the panel fills this Panel and is told this container's current size.
	    add(scpanel, "Center");
	    scpanel.adjustLayout();
	    scpanel.canvasSizeChanged(new Dimension(getSize()));
	}

	// The profile is set in both modes; start runs only when startNow is true, and its exceptions
	// reach the caller.
	scpanel.setProfile(profile);

	if(startNow) {
	    try {
		scpanel.start(profile);
	    } catch (Exception e) {
		throw e;
	    }
	}
    }

    /**
     * Builds the connection profile field by field. A missing or malformed numeric parameter
     * leaves that RFBProfile field at its initial value instead of failing.
     */
    private RFBProfile readProfile() throws Exception {
	RFBProfile p = new RFBProfile();
	
	// PORT and SSLPORT share one try, so if PORT is missing or not a number, SSLPORT is never
	// read.
	try {
	    p.primaryPort = Integer.parseInt(reader.readParameter("PORT", false));
	    p.sslPort = Integer.parseInt(reader.readParameter("SSLPORT", false));
	} catch (Exception e) {
	    /* Something went wrong... */
	}
	
	p.connectId = reader.readParameter("SESSION_ID", false);
	p.username = reader.readParameter("username", false);
	p.password = reader.readParameter("password", false);
	// Authentication needs either SESSION_ID or both username and password; otherwise the reader's
	// parameterError is called.
	if (p.connectId == null && (p.username == null || p.password == null)) {
	    reader.parameterError("No authentication parameters found");
	}
	
	// Without HOST, the reader supplies the remote host itself.
	p.remoteHost = reader.readParameter("HOST", false);
	if (p.remoteHost == null) {
	    p.remoteHost = reader.getRemoteHost();
	}
			   
	p.norbox = reader.readParameter("NORBOX", false);
	// Any NORBOX value other than "ipv4" or "ipv6" becomes "no", and only the matching target
	// parameter is read, as a required one.
	if ((p.norbox == null) || (p.norbox.equals("ipv4") == false && p.norbox.equals("ipv6") == false))
	    p.norbox = "no";
	if (p.norbox.equals("ipv4")) {
	    p.norbox_ipv4target = reader.readParameter("NORBOX_IPV4TARGET", true);
	}
	if (p.norbox.equals("ipv6")) {
	    p.norbox_ipv6target = reader.readParameter("NORBOX_IPV6TARGET", true);
	}
	// Short-circuit evaluation reads REAL_HOST only when NORBOX is active. With "no", or when
	// REAL_HOST is absent, the real host equals remoteHost; for example, NORBOX "ipv4" without
	// REAL_HOST gives realRemoteHost = HOST.
	if (p.norbox.equals("no") || (((p.realRemoteHost = reader.readParameter("REAL_HOST", false)) == null))) {
	    p.realRemoteHost = p.remoteHost;	
	}

	p.proxyHost = reader.readParameter("PROXY_HOST", false);
	try {
	    p.proxyPort = Integer.parseInt(reader.readParameter("PROXY_PORT", false));
	} catch (Exception e) {
	    /* Something went wrong... */
	}
	// A proxy is used only when PROXY_HOST is given and the port is non-zero after parsing.
	if (p.proxyHost != null && p.proxyPort != 0) {
	    p.useProxy = true;
	}

	// SSL "force" makes SSL mandatory and "try" clears noTrialAndError; other values leave both
	// flags as RFBProfile set them.
	String ssl = reader.readParameter("SSL", false);
	if (ssl != null && ssl.equals("force")) {
	    p.sslRequired = true;
	}
	if (ssl != null && ssl.equals("try")) {
	    p.noTrialAndError = false;
	}
	
	readEncodingParameters2Profile(p);

	String driveRedirection = reader.readParameter("DRIVE_REDIRECTION", false);
	if (driveRedirection != null && driveRedirection.equals("yes")) {
	    p.driveRedirection = true;
	}
	
	String forensic_transparent = reader.readParameter("FORENSIC_CONSOLE", false);
	if (forensic_transparent != null && forensic_transparent.equals("yes")) {
	    p.forensicConsole = true;
	}

	String forensic_nokeyboard  = reader.readParameter("FORENSIC_NOKBD", false);
	if (forensic_nokeyboard != null && forensic_nokeyboard.equals("yes")) {
	    p.forensicNoKeyboard = true;
	}

	String forensic_filter_keyboard  = reader.readParameter("FORENSIC_FILTERKBD", false);
	if (forensic_filter_keyboard != null && forensic_filter_keyboard.equals("yes")) {
	    p.forensicFilterKeyboard = true;
	}
		
	try {
	    p.driveRedirectionNoDrives = Integer.parseInt(reader.readParameter("DRIVE_REDIRECTION_NO_DRIVES", false));
	} catch (Exception e) {}
	p.protocol_version = reader.readParameter("PROTOCOL_VERSION", true);

	try {
	    p.portId = Integer.parseInt(reader.readParameter("PORT_ID", false));
	} catch (Exception e) {
	    /* Something went wrong... */
	}
	
	// Here, unlike in init, any MONITOR_MODE other than "no" counts as on, so "sticky" and unknown
	// values give true.
	String initialMoniMode = reader.readParameter("MONITOR_MODE", false);
	p.initialMoniMode = ((initialMoniMode != null) && (!initialMoniMode.equals("no")));

	
	try {
	    p.replaySessionID = Integer.parseInt(reader.readParameter("REPLAY_SESSION", false));
	} catch (Exception e) {
	    /* Something went wrong... */
	}

	try {
	    // REPLAY_START and REPLAY_END are seconds multiplied by 1000 into Date milliseconds, so
	    // "60" becomes Date(60000). If one of the three parses fails, the ones after it are
	    // skipped.
	    p.replayStartTime = new Date(1000 * Long.parseLong(reader.readParameter("REPLAY_START", false)));
	    p.replayEndTime = new Date(1000 * Long.parseLong(reader.readParameter("REPLAY_END", false)));
	    p.replayCimId = Integer.parseInt(reader.readParameter("REPLAY_CIM", false));
	} catch (Exception e) {
	    /* Something went wrong... */
	}

	return p;
    }

    /**
     * Stores one RFBEncoding in the profile. Each missing value gets a default (auto, videohi,
     * video, color_16bpp), and hardware encoding is on only for HWENC "yes".
     */
    private void readEncodingParameters2Profile(RFBProfile p) {

	/* parameters for the encoding dialogs (applet configuration) */
	String selectedEncoding = null;
	String fixedEncoding = null;
	String advancedEncCR = null;
	String advancedEncCD = null;
        String hardwareEncoding = null;
	boolean hardwareEncodingOn = false;
    
	try {
	    selectedEncoding = reader.readParameter("SelEnc", false);
	    fixedEncoding = reader.readParameter("FixEnc", false);
	    advancedEncCD = reader.readParameter("AdvEncCD", false);
	    advancedEncCR = reader.readParameter("AdvEncCR", false);
	    hardwareEncoding = reader.readParameter("HWENC", false);
	    hardwareEncodingOn = (hardwareEncoding != null && hardwareEncoding.equals("yes")) ;
	} catch (Exception e) {}
	if(selectedEncoding == null) {
	    selectedEncoding = "auto";
	}
	if(fixedEncoding == null) {
	    fixedEncoding = "videohi";
	}
	if(advancedEncCR == null) {
	    advancedEncCR = "video";
	}
	if(advancedEncCD == null) {
	    advancedEncCD = "color_16bpp";
	}
	if(hardwareEncoding == null) {
	    hardwareEncodingOn = false;
	}
	
	p.encoding = new RFBEncoding(hardwareEncodingOn,
                                     selectedEncoding,
                                     fixedEncoding,
				     advancedEncCR,
				     advancedEncCD);

    }
}
