package nn.pp.rc;

import java.awt.Panel;
import java.util.Locale;

/**
 * Forensic (recording/replay) panel shown below the console. The implementation is loaded by
 * name; init's flags follow RFBHandler_01_16: (flags&2, recording allowed, forensics mode, flags&4).
 */
public abstract class ForensicPanel extends Panel
{
	public abstract void init(boolean a, boolean b, boolean c, boolean d);
	public abstract void setRCHandler(RCHandler h);
	public abstract void handleSpEvent(SpEvent e);
	public abstract void handleSasEvent(SasEvent e);
	public abstract void newKbdLayout(String layoutName);
	public abstract void newKbdMapping(Locale mapping);
}
