package nn.pp.rc;

import java.awt.Frame;
import java.awt.Panel;

/**
 * Panel that its host opens when it shows it and closes when it goes away.
 */
public abstract class CloseablePanel extends Panel
{
	/** @param opener the host frame, e.g. as owner of dialogs */
	public abstract void open(Frame opener);
	public abstract void open();
	public abstract void close();
}
