/* Stand-in for the outside IPMI library: an open IPMI session. */
package com.supermicro.ipmi;

public interface ISessionController {
	/** true if the device closed the session */
	boolean closeSession();
}
