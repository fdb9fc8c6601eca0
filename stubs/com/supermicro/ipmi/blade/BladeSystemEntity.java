/* Stand-in for the outside IPMI library: a blade chassis read through its chassis manager (layouts: standin.device.DeviceIpmi). */
package com.supermicro.ipmi.blade;

import com.supermicro.ipmi.IPMIException;
import com.supermicro.ipmi.IPMIInterface;
import com.supermicro.ipmi.IPMIInterfaceConfig;

public class BladeSystemEntity {
	final IPMIInterfaceConfig config;
	boolean all = true, cmm;
	/** blank (absent, not connected) until getData has read them */
	final BladeEntity[] blades = new BladeEntity[14];
	final CMMModuleEntity[] cmms = { new CMMModuleEntity(), new CMMModuleEntity() };

	public BladeSystemEntity(IPMIInterfaceConfig c) {
		config = c;
		for (int i = 0; i < blades.length; i++) blades[i] = new BladeEntity();
	}

	/** the five sizes are not needed here */
	public BladeSystemEntity(IPMIInterfaceConfig c, int a, int b, int d, int e, int f) { this(c); }

	public void setEnableAllQuery(boolean b) { all = b; }
	public void setIsQueryCMMModuleEntity(boolean b) { cmm = b; }
	public BladeEntity[] getBlades() { return blades; }
	public CMMModuleEntity[] getCmmModules() { return cmms; }

	/** reads the chassis (all, or only the CMM modules) in one session; false if that failed */
	public boolean getData() {
		IPMIInterface s = IPMIInterface.open(config);
		if (s == null) return false;
		try {
			if (all || cmm) {
				byte[] r = s.call(IPMIInterface.OEM, 0x05, new byte[0]);
				for (int i = 0; i < 2 && 2 * i + 2 < r.length; i++) {
					cmms[i].connected = r[2 * i + 1] != 0;
					cmms[i].masterSlave = r[2 * i + 2];
				}
			}
			if (all) {
				byte[] r = s.call(IPMIInterface.OEM, 0x06, new byte[0]);
				for (int i = 0; i < blades.length && 2 * i + 2 < r.length; i++) {
					blades[i].present = r[2 * i + 1];
					blades[i].kvmEnable = r[2 * i + 2];
				}
			}
			return true;
		} catch (IPMIException e) {
			return false;
		} finally {
			s.closeSession();
		}
	}

	/** routes the chassis' KVM to blade 1..14 */
	public void requestKVM(int blade) throws IPMIException {
		IPMIInterface s = IPMIInterface.open(config);
		if (s == null) throw new IPMIException("No IPMI session with " + config.getIp());
		try {
			s.call(IPMIInterface.OEM, 0x07, new byte[] { (byte) blade });
		} finally {
			s.closeSession();
		}
	}
}
