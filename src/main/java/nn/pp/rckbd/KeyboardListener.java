package nn.pp.rckbd;

import java.util.EventListener;

/**
 * Receives the key codes the KeyEventHandler produces.
 */
public interface KeyboardListener extends EventListener {
	void fired( KeyboardEvent ev);
}
