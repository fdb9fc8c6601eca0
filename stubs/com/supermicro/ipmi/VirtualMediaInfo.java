/* Stand-in for the outside IPMI library: a virtual-media device's status as the device reports it. */
package com.supermicro.ipmi;

public class VirtualMediaInfo {
	final int status;

	VirtualMediaInfo(int status) { this.status = status; }

	/** 0 idle, else in use */
	public int getDeviceStatus() { return status; }
}
