package nn.pp.rckbd;

/**
 * A physical keyboard: its keys, their grid positions and keycodes. Subclasses are loaded by name
 * as KbdLayout_&lt;name&gt;.
 */
public abstract class KbdLayout {
	public abstract KeyDef[] getKeyDefs();

	/** the name the factory loads this layout by, e.g. "pc104" */
	public abstract String getName();
}
