/* Stand-in for the outside IPMI library: a request got no answer or a failing completion code. */
package com.supermicro.ipmi;

public class IPMIException extends Exception {
	public IPMIException(String message) { super(message); }
}
