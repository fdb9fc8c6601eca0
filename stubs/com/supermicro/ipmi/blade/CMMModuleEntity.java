/* Stand-in for the outside IPMI library: one chassis-manager module as the chassis manager reports it. */
package com.supermicro.ipmi.blade;

public class CMMModuleEntity {
	boolean connected;
	int masterSlave;

	/** true for the module this session is connected to */
	public boolean isConnected() { return connected; }
	/** 0 master, 1 slave */
	public int getMasterSlave() { return masterSlave; }
}
