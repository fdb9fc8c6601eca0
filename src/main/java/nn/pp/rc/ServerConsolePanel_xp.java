/*
 * Sets up a console panel like the rc1 variant, with monitor-mode and exclusive-access menus
 * placed first, and with the same four buttons.
 */
package nn.pp.rc;

public class ServerConsolePanel_xp extends ServerConsolePanelBase {

    @Override
    protected void  populateMenu() {
	addMonitorModeMenu();
	addExclusiveAccessMenu();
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
	// For example, a key menu size of 120 puts the state message at 110.
	return keyMenuSize - 10;
    }

}
