package nn.pp.rc;

import java.awt.CheckboxMenuItem;

/**
 * Check box menu item that keeps the untranslated object behind its label.
 */
class MyCBMenuItem extends CheckboxMenuItem
{
	final Object item;

	MyCBMenuItem(String label, Object item, boolean state)
	{
		super(label, state);
		this.item = item;
	}
}
