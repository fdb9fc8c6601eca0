/* Stand-in for the outside IPMI library: its (here unused) event hub, a singleton. */
package com.supermicro.ipmi;

public class MessageCenter extends java.util.Observable {
	private static final MessageCenter instance = new MessageCenter();

	public static MessageCenter getInstance() { return instance; }
}
