/* Stand-in for the outside IPMI library: base of a command plug-in of its management shell. */
package com.supermicro.ipmi.text;

import com.supermicro.ipmi.IPMIInterfaceConfig;

public abstract class CommandPlugIn {
	/** tokens after the command name, [0] the sub-command; may be null */
	protected String[] parameters;
	/** the shell's current target */
	protected IPMIInterfaceConfig config;

	public abstract void execute() throws Exception;
	public abstract String getName();
	public abstract String getValue();
	public abstract String getAlternateValue();
	public abstract String getComment();
	public abstract boolean isSupportCLIMode();
	public abstract boolean isSupportShellMode();
	public String[] getSubCommandsForTabCompletion() { return null; }
}
