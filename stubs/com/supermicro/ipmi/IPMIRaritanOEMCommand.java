/* Stand-in for the outside IPMI library: OEM virtual-media commands (layouts: standin.device.DeviceIpmi). */
package com.supermicro.ipmi;

public class IPMIRaritanOEMCommand {
	IPMIInterface iface;

	public IPMIRaritanOEMCommand(IPMIInterface iface) { this.iface = iface; }

	public IPMIInterface getIPMIInterface() { return iface; }

	/** device 1 or 2; null on failure */
	public VirtualMediaInfo getVirtualMediaStatus(byte device) {
		try {
			byte[] r = iface == null ? null : iface.call(IPMIInterface.OEM, 0x01, new byte[] { device });
			return r == null || r.length < 1 ? null : new VirtualMediaInfo(r[0] & 0xFF);
		} catch (IPMIException e) {
			return null;
		}
	}

	/** makes the device end that drive's redirection */
	public void closeVirtualMediaSession(byte device) {
		try {
			if (iface != null) iface.call(IPMIInterface.OEM, 0x02, new byte[] { device });
		} catch (IPMIException e) { }
	}
}
