/*
 * Sets up a reduced console panel: scaling, interpolation and soft-keyboard menu entries, no
 * standard buttons, and do-nothing RO, WL and SM button loaders.
 */
package nn.pp.rc;

public class ServerConsolePanel_ccf extends ServerConsolePanelBase {

    @Override
    protected void  populateMenu() {
	addScalingMenu();
	addInterpolationMenu();
	showEncodingMenu = false;
	showHotkeys = false;
	showSoftKbdMenu = false;
	addSoftKbdMenu();
    }

    @Override
	protected void populateStdBtnPane() {
	//no buttons
	;
    }
    
    @Override
	public int adjustStateMsgPos(int keyMenuSize) {
	// Moves the state message 10 units before the key menu size, for example 100 gives 90.
	return keyMenuSize - 10;
    }

    @Override
	protected void LoadROButton(boolean ro) {
	;
    }

    @Override
	protected void LoadWLButton() {
	;
    }

    @Override
	protected void LoadSMButton() {
	;
    }
}
