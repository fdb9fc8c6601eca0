/* Stand-in for the outside IPMI library: one blade slot as the chassis manager reports it. */
package com.supermicro.ipmi.blade;

public class BladeEntity {
	int present, kvmEnable;

	/** > 0: a blade is in the slot */
	public int getPresent() { return present; }
	/** 1: the KVM is routed to this blade */
	public int getKvmEnable() { return kvmEnable; }
}
