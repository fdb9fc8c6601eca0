package smc.ext;

import com.supermicro.ipmi.IPMIInterfaceConfig;
import com.supermicro.ipmi.blade.BladeEntity;
import com.supermicro.ipmi.blade.BladeSystemEntity;

/**
 * Switches a blade chassis' KVM between its blades (1..14) through the chassis manager over IPMI.
 * Every request opens and closes its own IPMI session.
 */
public class BladeKVMSwitch {
	IPMIInterfaceConfig config;

	public static class CurrentAndNextKVM {
		int current;	// blade with the KVM
		int next, previous;	// nearest present blades to the right and left (wrapping), or current
	}

	public void init(String ip, String user, String password) {
		config = new IPMIInterfaceConfig();
		config.setIp(ip);
		config.setUserName(user);
		config.setPassword(password);
	}

	/** no connection is held between requests, so nothing to release */
	public void closeConnection() {
	}

	/** current chassis and blade status; null if it cannot be read */
	public BladeSystemEntity getBladeSystemEntity() {
		BladeSystemEntity e = new BladeSystemEntity(config);
		return e.getData() ? e : null;
	}

	private BladeEntity[] blades() throws Exception {
		BladeSystemEntity e = getBladeSystemEntity();
		if (e == null) throw new Exception("Cannot read blade status from " + config.getIp());
		return e.getBlades();
	}

	public boolean isBladePresent(int blade) throws Exception {
		return blades()[blade - 1].getPresent() > 0;
	}

	public void requestKVM(int blade) throws Exception {
		new BladeSystemEntity(config).requestKVM(blade);
	}

	public CurrentAndNextKVM getCurrentAndNextKVM() throws Exception {
		BladeEntity[] b = blades();
		CurrentAndNextKVM c = new CurrentAndNextKVM();
		for (int i = 0; i < b.length; i++)
			if (b[i].getPresent() > 0 && b[i].getKvmEnable() == 1) c.current = i + 1;
		if (c.current == 0) throw new Exception("No blade has the KVM");
		c.next = c.previous = c.current;
		for (int k = b.length - 1; k > 0; k--) {
			if (b[(c.current - 1 + k) % b.length].getPresent() > 0) c.next = (c.current - 1 + k) % b.length + 1;
			if (b[(c.current - 1 - k + b.length) % b.length].getPresent() > 0) c.previous = (c.current - 1 - k + b.length) % b.length + 1;
		}
		return c;
	}

	/** KVM to the next present blade on the right; returns its number */
	public int switchToRight() throws Exception {
		int n = getCurrentAndNextKVM().next;
		requestKVM(n);
		return n;
	}

	/** KVM to the next present blade on the left; returns its number */
	public int switchToLeft() throws Exception {
		int n = getCurrentAndNextKVM().previous;
		requestKVM(n);
		return n;
	}
}
