package nn.pp.rckbd;

import java.awt.Component;
import java.awt.Window;
import java.util.Locale;

/**
 * The on-screen keyboard, loaded by name by the KbdFactory.
 */
public interface SoftKbd {
	/** boardname goes into the window title */
	void init( KeyEventHandler h, Locale mapping, String boardname, boolean interactive);
	void setLayout( KbdLayout layout);
	void setLayout( String layoutname);
	void setMapping( Locale mapping);
	Window getAsWindow( Component owner);
	/** mirrors the pressed state of a key */
	void setClicked( Short keynr, boolean clicked);
	/** switches the labels to the layer of a modifier; KeyDef.SHORTNOP is the base layer */
	void changeModifier( Short modifier);
	boolean hasMapping( Short modifier);
	String getKeyString( Short keynr, Short modifier);
}
