/*
 * Turns Ctrl-key release events into blade KVM switching and on-screen messages. keyboardHook maps
 * Ctrl plus F1–F12, 3 or 4 to blade numbers 1–14. Ctrl-Left and Ctrl-Right step between blades,
 * and Ctrl-Up and Ctrl-Down open and close a status overlay. The switching actions and the overlay
 * first check, through KVMType, that the controller is a Peppercon blade chassis. Each switch runs
 * on a new background thread guarded by the volatile isSwitchingBladeKVM flag, then shows the
 * current blade number through the shared osdMessage. initBladeKVMSwitch and setOsdManager must be
 * called before any handled key, since the actions dereference those fields.
 */
package smc.ext;

import com.supermicro.ipmi.blade.BladeSystemEntity;

import java.awt.event.KeyEvent;

public class KeyboardHook {
	/**
	 * One reusable message whose text is rewritten for each blade number or N/A and then re-added
	 * to the manager.
	 */
	OSDMessage osdMessage;//blade number osd
	/**
	 * Status overlay reused on each Ctrl-Up. Its position is set each time it is shown.
	 */
	OSDBladeKVMStatusMessage bladeKVMStatusMessage = new OSDBladeKVMStatusMessage();
	OSDMessageManager osdManager;
	BladeKVMSwitch bladeKVMSwitch;
	KVMType kvmType;

	/**
	 * Blade number handed from switchBladeKVM to its worker thread. It is written before
	 * Thread.start, so the worker is guaranteed to see the value.
	 */
	int tempSelectedKVMIndex;
	/**
	 * Set on the calling thread before a worker starts and cleared by that worker when it
	 * finishes. While it is true, further switch keys are dropped, not queued.
	 */
	volatile boolean isSwitchingBladeKVM = false;
	
	long lastLeftKey = 0;
	long lastRightKey = 0;  
	
	public KeyboardHook(){
		// Blade-number message at (25, 40), using the default bold 40-point font, green color and
		// 5-second timeout.
		osdMessage = new OSDMessage("", 25, 40);
	}
	
	public BladeKVMSwitch getBladeKVMSwitch(){
		return bladeKVMSwitch;
	}
	
	//initialize
	public void initBladeKVMSwitch(String ip, String userName, String password){
		// Both helpers receive the same address and credentials. The controller type is not
		// queried here, only on the first key that needs it.
		bladeKVMSwitch = new BladeKVMSwitch();
		kvmType = new KVMType();
		bladeKVMSwitch.init(ip, userName, password);
		kvmType.init(ip, userName, password);
	}
	
	//a key (global) listener, handles key release events;
	//returns true when the key event was handled and should be consumed
	public boolean keyboardHook(KeyEvent e) {
		// Only key releases are handled, so presses and typed events return false. Every binding
		// requires Ctrl with neither Alt nor Shift; for example, Ctrl-Shift-F1 is not consumed.
		if(e.getID() == KeyEvent.KEY_RELEASED){
			//ctrl-F1
			if(e.isControlDown() && !e.isAltDown() && !e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_F1){
				switchBladeKVM(1);
				return true;
			}
			//ctrl-F2
			if(e.isControlDown() && !e.isAltDown() && !e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_F2){
				switchBladeKVM(2);
				return true;
			}
			//ctrl-F3
			if(e.isControlDown() && !e.isAltDown() && !e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_F3){
				switchBladeKVM(3);
				return true;
			}
			//ctrl-F4
			if(e.isControlDown() && !e.isAltDown() && !e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_F4){
				switchBladeKVM(4);
				return true;
			}
			//ctrl-F5
			if(e.isControlDown() && !e.isAltDown() && !e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_F5){
				switchBladeKVM(5);
				return true;
			}
			//ctrl-F6
			if(e.isControlDown() && !e.isAltDown() && !e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_F6){
				switchBladeKVM(6);
				return true;
			}
			//ctrl-F7
			if(e.isControlDown() && !e.isAltDown() && !e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_F7){
				switchBladeKVM(7);
				return true;
			}
			//ctrl-F8
			if(e.isControlDown() && !e.isAltDown() && !e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_F8){
				switchBladeKVM(8);
				return true;
			}
			//ctrl-F9
			if(e.isControlDown() && !e.isAltDown() && !e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_F9){
				switchBladeKVM(9);
				return true;
			}
			//ctrl-F10
			if(e.isControlDown() && !e.isAltDown() && !e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_F10){
				switchBladeKVM(10);
				return true;
			}
			//ctrl-F11
			if(e.isControlDown() && !e.isAltDown() && !e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_F11){
				switchBladeKVM(11);
				return true;
			}
			//ctrl-F12
			if(e.isControlDown() && !e.isAltDown() && !e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_F12){
				switchBladeKVM(12);
				return true;
			}
			//ctrl-3(#)
			if(e.isControlDown() && !e.isAltDown() && !e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_3){
				// Digit keys 3 and 4 extend direct selection past the twelve function keys to
				// blades 13 and 14.
				switchBladeKVM(13);
				return true;
			}
			//ctrl-4($)
			if(e.isControlDown() && !e.isAltDown() && !e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_4){
				switchBladeKVM(14);
				return true;
			}
			//ctrl-left
			if(e.isControlDown() && !e.isAltDown() && !e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_LEFT){
				switchKVMToLeftBlade();
				return true;
			}
			//ctrl-right
			if(e.isControlDown() && !e.isAltDown() && !e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_RIGHT){
				switchKVMToRightBlade();
				return true;
			}
			//ctrl-up
			if(e.isControlDown() && !e.isAltDown() && !e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_UP){
				showBladeStatusInfo();
				return true;
			}
			//ctrl-down
			if(e.isControlDown() && !e.isAltDown() && !e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_DOWN){
				closeBladeStatusInfo();
				return true;
			}
		}
		return false;
	}
	/**
	 * Shows the blade-number message, then adds the status overlay at (20, 120) only when the
	 * switch returns a chassis entity. If the entity is null, only the number appears.
	 */
	private void showBladeStatusInfo() {
		if(kvmType.getKVMType() != KVMType.KVM_PEPPERCON_BLADE){//unsupport now
			return;
		}
		
		// The order matters: showBladeNumberOSD clears every message on screen, so the overlay has
		// to be added after it or it would be removed.
		showBladeNumberOSD();
		bladeKVMStatusMessage.x = 20;
		bladeKVMStatusMessage.y = 120;
		BladeSystemEntity bladeSystemEntity = bladeKVMSwitch.getBladeSystemEntity();
		if(bladeSystemEntity != null){
			bladeKVMStatusMessage.setBladeSystemEntity(bladeSystemEntity);
			bladeKVMStatusMessage.setCmmIP(bladeKVMSwitch.config.getIp());
			osdManager.addOSDMessage(bladeKVMStatusMessage);
		}
	}
	/**
	 * Clears every message, including the blade-number one. It runs without the controller-type
	 * check.
	 */
	private void closeBladeStatusInfo() {
		osdManager.removeAllOSD();
	}
	private void switchKVMToRightBlade() {
		if(isSwitchingBladeKVM){
			return;//avoid many thread
		}
		if(kvmType.getKVMType() != KVMType.KVM_PEPPERCON_BLADE){//unsupport now
			return;
		}
		
		// The flag is set before the thread starts, so a second key press that arrives before the
		// worker runs is dropped.
		isSwitchingBladeKVM = true;
		new Thread(){
			public void run(){
				helpSwitchRightBlade();
				// Reset once the helper returns. The helper catches its own exceptions, so the
				// flag is also reset after a failed switch.
				isSwitchingBladeKVM = false;
			}
		}.start();
	}
	/**
	 * On failure, prints the stack trace and shows nothing. Otherwise it updates the blade-number
	 * message.
	 */
	private void helpSwitchRightBlade(){
		int maxBladeNumber = 0;
		try {
			maxBladeNumber = bladeKVMSwitch.switchToRight();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		osdMessage.message = "Blade "+maxBladeNumber;
		// Reads the current blade back from the switch and displays that, so the message reflects
		// the switch's own state after the move.
		showBladeNumberOSD();
	}
	private void switchKVMToLeftBlade() {
		if(isSwitchingBladeKVM){
			return;//avoid many thread
		}
		if(kvmType.getKVMType() != KVMType.KVM_PEPPERCON_BLADE){//unsupport now
			return;
		}
		
		isSwitchingBladeKVM = true;
		new Thread(){
			public void run(){
				helpSwitchLeftBlade();
				isSwitchingBladeKVM = false;
			}
		}.start();
	}
	/**
	 * Mirror of helpSwitchRightBlade, using switchToLeft.
	 */
	private void helpSwitchLeftBlade(){
		int minBladeNumber = 0;
		try {
			minBladeNumber = bladeKVMSwitch.switchToLeft();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		osdMessage.message = "Blade "+minBladeNumber;
		showBladeNumberOSD();
	}
	private void switchBladeKVM(int selectedKVMIndex) {
		if(isSwitchingBladeKVM){
			return;//avoid many thread
		}
		if(kvmType.getKVMType() != KVMType.KVM_PEPPERCON_BLADE){//unsupport now
			return;
		}
		
		isSwitchingBladeKVM = true;
		// Copied into a field because the anonymous thread reads it later through
		// helpSwitchBladeKVM.
		tempSelectedKVMIndex = selectedKVMIndex;
		new Thread(){
			public void run(){
				helpSwitchBladeKVM();
				isSwitchingBladeKVM = false;
			}
		}.start();
	}
	/**
	 * For an absent blade, shows N/A alone and makes no request. Otherwise it requests the KVM and
	 * displays the current blade read back from the switch. Exceptions from the presence check or
	 * the request are swallowed, and the display step still runs.
	 */
	private void helpSwitchBladeKVM(){
		try {
			if(!bladeKVMSwitch.isBladePresent(tempSelectedKVMIndex)){
				osdMessage.message = "N/A";
				// Clears every other message so that N/A is the only one shown.
				osdManager.removeAllOSD();
				osdManager.addOSDMessage(osdMessage);
				return;
			}else{
				bladeKVMSwitch.requestKVM(tempSelectedKVMIndex);
			}
		} catch (Exception e1) {
		}
		osdMessage.message = "Blade "+tempSelectedKVMIndex;
		showBladeNumberOSD();
	}
	
	/**
	 * Asks the switch for the current KVM owner. If that succeeds, every message on screen is
	 * replaced by the blade-number message; if it throws, the screen is left unchanged.
	 */
	private void showBladeNumberOSD(){
		//check current kvm
		try {
			BladeKVMSwitch.CurrentAndNextKVM currentAndNextKVM = bladeKVMSwitch.getCurrentAndNextKVM();
			osdMessage.message = "Blade "+currentAndNextKVM.current;
		} catch (Exception e) {
			return;
		}
		osdManager.removeAllOSD();
		osdManager.addOSDMessage(osdMessage);
	}

	public void setOsdManager(OSDMessageManager osdMessageManager) {
		this.osdManager = osdMessageManager;
	}
	public OSDMessageManager getOsdManager() {
		return osdManager;
	}
}
