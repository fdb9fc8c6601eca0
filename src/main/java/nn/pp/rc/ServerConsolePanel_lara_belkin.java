/*
 * Sets up a console panel with a wide menu set and places every control in one flow panel on the
 * west side of a gray control bar at the top, with the status bar at the bottom. The menu-panel
 * getters and the other control-panel getters return null, so only the west panel carries
 * controls.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Panel;

public class ServerConsolePanel_lara_belkin
	extends ServerConsolePanelBase
{
    @Override
    protected void  populateMenu() {
	addMonitorModeMenu();
	addExclusiveAccessMenu();
	addInterpolationMenu();
	addScalingMenu();
        addMouseHandlingMenu();
	addChatMenu();
	addVideoSettings();
	addVideoRefresh();
	addSoftKbdMenu();
	addHardKbdMenu();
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
    protected Component getMenuPanelWest() {
        return null;
    }

    @Override
    protected Component getMenuPanelCenter() {
        return null;
    }

    @Override
    protected Component getMenuPanelEast() {
        return null;
    }

    @Override
    protected Component getCtrlPanelWest() {
        // FlowLayout places the items in the order they are added: the menu, then the hotkey and
        // KVM-key labels, then the buttons.
        Panel pane = new Panel();
        FlowLayout layout = new FlowLayout();
        pane.setLayout(layout);
        pane.add(menu);
        // Both menus are cast to HotkeyMenu; a menu label is added only when the menu has entries,
        // so an empty menu leaves no label in the bar.
        if (!((HotkeyMenu) hotkey_menu).isEmpty())
            pane.add(new MenuLabel(hotkey_menu));
        if (!((HotkeyMenu) kvmkey_menu).isEmpty()) 
            pane.add(new MenuLabel(kvmkey_menu));

        pane.add(btnAA);
        // The mouse mode and sync buttons are added only when bneedmouse is set; the AA button is
        // always added.
        if (bneedmouse) {
            pane.add(btnMouseMode);
            pane.add(btnMouseSync);
        }
        
        return pane;    		
    }
    
    @Override
    protected Component getCtrlPanelCenter() {
        return null;
    }

    @Override
    protected Component getCtrlPanelSouth() {
        return null;
    }
    
    @Override
    protected void placeCtrlPane() {
        // The control pane goes at the top and the status bar at the bottom of the panel.
        add(ctrlpane, BorderLayout.NORTH);
    }
        
    @Override
    protected void placeStatusBar() {
        add(statusbar, BorderLayout.SOUTH);
    }
    
    @Override
    protected void adjustGUIArbitrarily() {
	ctrlpane.setBackground(Color.gray);
    }
    
    @Override
    protected boolean redirectLogger() {
	// Returning true turns on logger redirection for this panel.
	return true;
    }
    
    @Override
    protected String get_hotkey_settings_string() {
	return new String(T.__("Please define a mouse hotkey in Remote Access Settings."));
    }
    
    /**
     * Left empty, so this panel adds no layout changes of its own.
     */
    @Override
    public void adjustLayout() {
    }
    
    @Override
	public boolean displayStateMsg() {
        // Returning false means no state message is shown for this panel.
        return false;
    }
    
}
