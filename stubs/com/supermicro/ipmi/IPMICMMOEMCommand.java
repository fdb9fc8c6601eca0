/* Stand-in for the outside IPMI library: OEM keyboard/mouse settings commands (layouts: standin.device.DeviceIpmi). */
package com.supermicro.ipmi;

public class IPMICMMOEMCommand {
	IPMIInterface iface;

	public IPMICMMOEMCommand(IPMIInterface iface) { this.iface = iface; }

	public KeyBoardMouseSetting getKeyBoardMouseSetting() throws IPMIException {
		byte[] r = session().call(IPMIInterface.OEM, 0x03, new byte[0]);
		if (r.length < 6) throw new IPMIException("Short keyboard/mouse settings answer");
		KeyBoardMouseSetting s = new KeyBoardMouseSetting();
		System.arraycopy(r, 0, s.b, 0, 6);
		return s;
	}

	public void setKeyBoardMouseSetting(KeyBoardMouseSetting s) throws IPMIException {
		session().call(IPMIInterface.OEM, 0x04, s.b);
	}

	private IPMIInterface session() throws IPMIException {
		if (iface == null) throw new IPMIException("No IPMI session");
		return iface;
	}
}
