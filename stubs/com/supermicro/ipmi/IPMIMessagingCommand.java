/*
 * Stand-in for the outside IPMI library: Get System GUID (outside a session) and what a GUID says.
 * GUID rule of this library: the last GUID byte (index 15) names the device kind, the other 15 bytes
 * are the device's own:
 *   0x10 BMC with KVM (PEPPERCON_SIM_IPMI, isPepperconGUID)   0x11 BMC without KVM (isPepperconNoneKVMGUID)
 *   0x12 SIMBL (isSIMBL)                                      0x20 blade CMM (PEPPERCON_NORMAL_BLADE_CMM, isCMMGUID)
 *   0x21 office blade CMM (PEPPERCOM_OFFICE_BLADE_CMM, isCMMGUID)   0x30 AMI   0x40 OSA (isOSAGUID)
 * Any other value, or no GUID, is unknown.
 */
package com.supermicro.ipmi;

public class IPMIMessagingCommand {
	public enum IPMIGUID { PEPPERCOM_OFFICE_BLADE_CMM, PEPPERCON_NORMAL_BLADE_CMM, PEPPERCON_SIM_IPMI, AMI }

	/** the device's 16-byte system GUID; null if it cannot be had */
	public static byte[] getSystemGUIDByIP(String ip) {
		IPMIInterfaceConfig c = new IPMIInterfaceConfig();
		c.setIp(ip);
		return guid(c);
	}

	/** the same with a timeout in seconds and a number of retries */
	public static byte[] getSystemGUIDByIP(String ip, int timeout, int retry) {
		IPMIInterfaceConfig c = new IPMIInterfaceConfig();
		c.setIp(ip);
		c.setTimeout(timeout);
		c.setRetry(retry);
		return guid(c);
	}

	private static byte[] guid(IPMIInterfaceConfig c) {
		try {
			byte[] r = new IPMIInterface(c).call(IPMIInterface.APP, 0x37, new byte[0]);
			return r.length == 16 ? r : null;
		} catch (IPMIException e) {
			return null;
		}
	}

	/** null for an unknown kind */
	public static IPMIGUID getIPMIGUIDType(byte[] guid) {
		switch (kind(guid)) {
		case 0x10: return IPMIGUID.PEPPERCON_SIM_IPMI;
		case 0x20: return IPMIGUID.PEPPERCON_NORMAL_BLADE_CMM;
		case 0x21: return IPMIGUID.PEPPERCOM_OFFICE_BLADE_CMM;
		case 0x30: return IPMIGUID.AMI;
		}
		return null;
	}

	public static boolean isCMMGUID(byte[] g) { return kind(g) == 0x20 || kind(g) == 0x21; }
	public static boolean isPepperconGUID(byte[] g) { return kind(g) == 0x10; }
	public static boolean isPepperconNoneKVMGUID(byte[] g) { return kind(g) == 0x11; }
	public static boolean isSIMBL(byte[] g) { return kind(g) == 0x12; }
	public static boolean isOSAGUID(byte[] g) { return kind(g) == 0x40; }

	private static int kind(byte[] g) { return g == null || g.length != 16 ? -1 : g[15] & 0xFF; }
}
