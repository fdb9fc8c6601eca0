package nn.pp.rc;

import java.awt.Component;

/**
 * Told when a component (e.g. the log's state line) takes the user's attention.
 */
public interface FocusHandler
{
	void handleFocus(Component source);
}
