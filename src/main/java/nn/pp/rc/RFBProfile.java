package nn.pp.rc;

import java.util.Date;

/** Connection profile: where and how to connect. Not to be subclassed (looked up by getClass()). */
public class RFBProfile {
	public String remoteHost, realRemoteHost;
	public String username, password;
	public String connectId;
	public int primaryPort = 443, sslPort = 443, secondaryPort = 80;
	public boolean sslRequired = false;
	// true: exactly one connection attempt (SSL if sslRequired, else plain to primaryPort)
	public boolean noTrialAndError = true;
	public boolean useProxy = false;
	public String proxyHost;
	public int proxyPort = 0;
	public String protocol_version;
	public String norbox = "no";
	public String norbox_ipv4target, norbox_ipv6target;
	public boolean shareDesktop = true;
	public int portId = 0;
	public boolean initialMoniMode = false;
	public boolean forensicConsole, forensicNoKeyboard, forensicFilterKeyboard;
	public int replaySessionID = -1, replayCimId = -1;
	public Date replayStartTime, replayEndTime;
	public RFBEncoding encoding = new RFBEncoding();
	public boolean driveRedirection = false;
	public int driveRedirectionNoDrives = 1;

	// the password is left out on purpose
	public String toString() {
		return "host=" + remoteHost + (realRemoteHost != null && !realRemoteHost.equals(remoteHost) ? " (" + realRemoteHost + ")" : "")
			+ " port=" + primaryPort + " sslPort=" + sslPort + " ssl=" + (sslRequired ? "force" : noTrialAndError ? "no" : "try")
			+ (useProxy ? " proxy=" + proxyHost + ":" + proxyPort : "") + " user=" + username
			+ (connectId != null ? " session" : "") + " protocol=" + protocol_version + " norbox=" + norbox
			+ " portId=" + portId + " monitor=" + initialMoniMode
			+ (replaySessionID != -1 || replayCimId != -1 ? " replay=" + replaySessionID + "/" + replayCimId : "")
			+ " driveRedirection=" + driveRedirection;
	}
}
