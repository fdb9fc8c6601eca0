/* Stand-in for the outside IPMI library: opens a session and attaches it to a command object. */
package com.supermicro.ipmi;

public class SessionControllerFactory {
	/** null if the device refuses the config's user/password or does not answer */
	public static ISessionController createSessionController(IPMIInterfaceConfig c, IPMICMMOEMCommand cmd) {
		return cmd.iface = IPMIInterface.open(c);
	}

	public static ISessionController createSessionControllerWithAutomaticllyCheckPrivilege(IPMIInterfaceConfig c, IPMIRaritanOEMCommand cmd) {
		return cmd.iface = IPMIInterface.open(c);
	}
}
