/*
 * Sets up a console panel with scaling, mouse, cursor, video, keyboard and hotkey menus, the
 * encoding menu, and drive-redirection, AA, mouse-sync and mouse-mode buttons.
 */
package nn.pp.rc;

public class ServerConsolePanel_rc1 extends ServerConsolePanelBase {

    @Override
    protected void  populateMenu() {
	addScalingMenu();
        addMouseHandlingMenu(); 
	addLocalCursorMenu();
	addVideoSettings();
	addVideoRefresh();
	addSoftKbdMenu();
	addHardKbdMenu();
	addHotkeyMenu();
	showEncodingMenu = true;
    }

    @Override
    protected void populateStdBtnPane() {
	addDrvRedirButton(0, "East");
	addAAButton(1, "West");
	addMouseSyncButton(1, "Center");
	addMouseModeButton(1, "East");
    }    
    
    @Override
    public int adjustStateMsgPos(int keyMenuSize) {
	// Moves the state message 10 units before the key menu size.
	return keyMenuSize - 10;
    }
    
}
