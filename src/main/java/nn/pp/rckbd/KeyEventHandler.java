package nn.pp.rckbd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nn.pp.rc.GenericTimer;

public class KeyEventHandler {

	/**
	 * Static, so every handler instance shares one lock for key processing.
	 */
	private static final Object classLock = new Object();

	private SoftKbd softkbd = null;

	private Vector hardkbd = new Vector();

	private Hashtable lastmodifiers;
	private Hashtable keydefs;
	private KbdLayout actuallayout = null;

	private int ctrl_counter = 0;

	private Short hilfshort = new Short((short)0);

	/**
	 * all registered KeyboardListener
	 */
	private Vector keyboardlisteners = new Vector();

	private GenericTimer timer;
	private boolean strgFlag;
	private boolean altgrFlag = false;
	private boolean strgInAltgr = false;

	public static final Boolean KEYBOARD = new Boolean(false);
	public static final Boolean SOFTKEYBOARD = new Boolean(true);

	public KeyEventHandler( KbdLayout kbdlayout) {
		lastmodifiers = new Hashtable( 3);
		keydefs = new Hashtable();

		init(kbdlayout);
	}

	public void init( KbdLayout kbdlayout) {
		// The key table and modifier state are rebuilt only for a different layout object, but the
		// timer is recreated on every call.
		if (actuallayout != kbdlayout) {
			actuallayout = kbdlayout;

			KeyDef[] defs = kbdlayout.getKeyDefs();

			// store KeyDefs
			keydefs.clear();
			for ( int i = 0; i < defs.length; ++i)
				keydefs.put(new Short(defs[i].keynr),defs[i]);
			resetAllModifiers();

			if (softkbd != null)
				softkbd.setLayout(kbdlayout);
		}

		// a Ctrl press is delayed briefly so that a following Alt can be combined into AltGr
		timer = new GenericTimer(30, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				synchronized(KeyEventHandler.classLock) {
					if(strgFlag) {
						strgFlag = false;
						// No Alt arrived within 30 ms, so the held-back Ctrl (54) is delivered as
						// an ordinary press.
						internalPressed(new Short((short)54), KEYBOARD);
					}
				}
			}
		});
		timer.setRepeats(false);

	}

	public void addSoftKbdSupport( SoftKbd k) {
		this.softkbd = k;
	}

	public void removeSoftKbdSupport() {
		this.softkbd = null;
	}

	public void pressed(Short keynr, Boolean sourceOfEvent) {

		synchronized( KeyEventHandler.classLock) {
			// A hardware Ctrl press is held back until the timer decides whether it starts an
			// AltGr. A repeat arriving while the timer runs is passed through.
			if(54 == keynr.intValue() && sourceOfEvent.equals(KEYBOARD) && !timer.isRunning()) {
				timer.start();
				strgFlag = true;
				return;
			}

			// Alt (55) or AltGr (57) during a pending Ctrl becomes a single AltGr (57) and the
			// Ctrl press is dropped. While that AltGr is active, further Alt presses are ignored.
			if(( 55 == keynr.intValue() || 57 == keynr.intValue()) && sourceOfEvent.equals(KEYBOARD)) {
				if(strgFlag) {
					keynr = new Short((short)57);
					timer.stop();
					strgFlag = false;
					altgrFlag = true;
					strgInAltgr = true;
				} else {
					if(altgrFlag) return;
				}
			}

			// Any other key while the Ctrl press is held back gets that press sent first, so the
			// key does not reach the device ahead of its Ctrl.
			sendHeldBackCtrl();
		
			internalPressed(keynr, sourceOfEvent);
		}
	}

	/** Sends a held-back Ctrl press now, before the timer would. */
	private void sendHeldBackCtrl() {
		if(strgFlag) {
			timer.stop();
			strgFlag = false;
			internalPressed(new Short((short)54), KEYBOARD);
		}
	}

	public void internalPressed(Short keynr, Boolean sourceOfEvent) {
		synchronized( KeyEventHandler.classLock) {
			KeyDef keydef = (KeyDef) keydefs.get(keynr);
			ModifierOptions mo;

			if (keydef == null)
				return;
			else {
				if (keydef.isModifier()) {
					// Modifiers latch. The first press records the key in lastmodifiers, and a
					// second press unlatches it.
					if (null != (mo = (ModifierOptions) lastmodifiers.get(keynr))) {
						// this modifier has already been pressed...
						if ( sourceOfEvent.equals( KEYBOARD)) {
							mo.source = sourceOfEvent;

							// mark key as clicked
							setClicked( keynr, true);

							// remove also from lastmodifiers (if key was a permament modifier)
							if (keydef.isPermanentModifier())
								lastmodifiers.remove(keynr);
						} else {
							if (keydef.isPermanentModifier())
								// mark key as clicked
								setClicked( keynr, true);
							else
								// mark key as released
								setClicked( keynr, false);

							// remove from lastmodifiers
							lastmodifiers.remove(keynr);

							// remove the modified modifier from SoftKbd
							if (softkbd != null)
								setSoftKbdModifier();
						}
						return;
					} else {
						// change char mapping of SoftKbd object
						lastmodifiers.put( keynr, new ModifierOptions(
							(KeyDef) keydefs.get(keynr), sourceOfEvent));

						if (softkbd != null)
							setSoftKbdModifier();
					}
				}
				// if all goes right until here, the key can be marked as clicked
				setClicked( keynr, true);
			}
		}
	}

	public void released( Short keynr, Boolean sourceOfEvent) {

		synchronized( KeyEventHandler.classLock) {

			// A hardware Ctrl released while its press is still held back gets that press sent
			// first, so the release matches it.
			if(54 == keynr.intValue() && sourceOfEvent.equals(KEYBOARD))
				sendHeldBackCtrl();

			// The Ctrl absorbed into AltGr was never sent as pressed, so its hardware release is
			// dropped too, also when Alt was released first.
			if(54 == keynr.intValue() && strgInAltgr) {
				if(sourceOfEvent.equals(KEYBOARD)) {
					strgInAltgr = false;
					return;
				}
			}			

			// Maps the release to 57 so it matches the press that was sent, and ends the AltGr
			// state.
			if(( 55 == keynr.intValue() || 57 == keynr.intValue()) && altgrFlag) {
				if(sourceOfEvent.equals(KEYBOARD)) {
					keynr = new Short((short)57);
					altgrFlag = false;
				}
			}			

			KeyDef keydef = (KeyDef) keydefs.get(keynr);

			if ( keydef == null)
				return;
			else if ( keydef.isModifier()) {
				if ( keydef.isPermanentModifier()) {
				} else {
					// A normal modifier clicked on the soft keyboard stays latched after its
					// release. It is cleared by the next release of another key, below.
					if( sourceOfEvent.equals( KeyEventHandler.SOFTKEYBOARD)) return;
					lastmodifiers.remove( keynr);
				}
			}

			setClicked( keynr, false);

			// release other keys indirectly pressed by Modifier Keys
			ModifierOptions mo;

			// Soft-keyboard normal modifiers act for one key only and are released after any key
			// release.
			for(Enumeration en = lastmodifiers.keys(); en.hasMoreElements(); ) {
				hilfshort = (Short)en.nextElement();
				mo = (ModifierOptions)lastmodifiers.get(hilfshort);

				if(!mo.keydef.isPermanentModifier() &&
				   mo.source.equals(KeyEventHandler.SOFTKEYBOARD)) {
					setClicked(hilfshort, false);
					lastmodifiers.remove(hilfshort);
				}
			}
			if(null != softkbd)
				setSoftKbdModifier();
		}
	}

	// KeyListener (part 2 - events from hardware kbd)

	public void handleHardKbdEvent( Short keyCode, int eventID) {

		switch (eventID) {

		case KeyEvent.KEY_TYPED:
				if ( !hardkbd.contains(keyCode)) {
					pressed(keyCode, KEYBOARD);
					released(keyCode, KEYBOARD);
				}
				break;

				case KeyEvent.KEY_PRESSED:
					// Auto-repeat: repeated presses of a held key are re-sent, except for
					// modifiers, whose repeats are dropped.
					if ( !hardkbd.contains(keyCode)) {
						hardkbd.addElement(keyCode);
						pressed(keyCode, KEYBOARD);
					} else {
						KeyDef keydef = (KeyDef) keydefs.get(keyCode);
						if (keydef != null) {
							if ( keydef.isModifier() || keydef.isPermanentModifier()) {
							} else {
								pressed(keyCode, KEYBOARD);
							}
						}
					}
				break;

				case KeyEvent.KEY_RELEASED:
						int idx;
					// A release with no recorded press is sent as a press followed by a release.
					if ( (idx = hardkbd.indexOf(keyCode)) >= 0) {
						// key was recorded as pressed => handle release event
						hardkbd.removeElementAt(idx);
					} else {
						// no recorded press for this key => send the press event first
						pressed(keyCode, KEYBOARD);
					}
					released(keyCode, KEYBOARD);
				break;

		}
	}

	public void releaseAllKeys() {
		// Permanent modifiers survive; only held hardware keys and normal modifiers are released.
		for ( int i = 0; i < hardkbd.size(); ++i )
			released((Short) hardkbd.elementAt(i), KEYBOARD);
		hardkbd.removeAllElements();
		resetModifiers( KeyDef.NORMALMOD);
	}

	private byte getKeyCode(Short key, boolean click) {
		return ((KeyDef) keydefs.get(key)).getKeyCode( lastmodifiers,
						click, ctrl_counter);
	}

	private void setClicked( Short key, boolean click) {
		byte keycode = getKeyCode(key, click);
		// Counts presses of 54 and 58 with bit 7 masked off. Example: a press code 0xB6 & 0x7F
		// gives 54. getKeyCode uses this count for the Ctrl variant.
		if( (keycode & (byte) 0x7F) == 54 || (keycode & (byte) 0x7F) == 58) {
			if( click)
				ctrl_counter++;
			else
				ctrl_counter--;
		}
		fireKeyboardEvent(new KeyboardEvent(keycode));
		if (softkbd != null)
			softkbd.setClicked( key, click);
	}

	private void fireKeyboardEvent( KeyboardEvent evt) {
		for( int i=0; i<keyboardlisteners.size(); i++)
			((KeyboardListener)keyboardlisteners.elementAt(i)).fired(evt);
	}

	//called from other methods

	public KbdLayout getActualLayout() {
		return actuallayout;
	}

	public void resetAllModifiers() {
		resetModifiers( KeyDef.NORMALMOD);
		resetModifiers( KeyDef.PERMANENTMOD);
	}

	private void resetModifiers( byte modifyflag) {
		for ( Enumeration e = lastmodifiers.keys(); e.hasMoreElements(); ) {
			Short shortnr = (Short)e.nextElement();
			KeyDef def = (KeyDef) keydefs.get( shortnr);

			// A permanent modifier is reset by sending a full click and release. Normal modifiers
			// only get a release.
			if(def.isPermanentModifier()) {
				if(modifyflag == KeyDef.PERMANENTMOD) {
					setClicked(shortnr, true);
					setClicked(shortnr, false);
					lastmodifiers.remove(shortnr);
				}
				continue;
			} else {
				if(modifyflag == KeyDef.NORMALMOD) {
					setClicked(shortnr, false);
					lastmodifiers.remove(shortnr);
				}
			}
		}

		if (softkbd != null)
			setSoftKbdModifier();
	}

	private void setSoftKbdModifier() {
		// Clears the soft keyboard's mapping first, then reapplies each active modifier that has a
		// mapping.
		softkbd.changeModifier( KeyDef.SHORTNOP);
		if(false == lastmodifiers.isEmpty()) {
			for(Enumeration en = lastmodifiers.keys(); en.hasMoreElements(); ) {
				hilfshort = (Short)en.nextElement();
				if(softkbd.hasMapping(hilfshort))
					softkbd.changeModifier(hilfshort);
			}
		}
	}

	public String getKeyString( Short shortnr) {
		if (softkbd == null)
			return null;

		String tmp, str = null;

		// get string with NOModifier
		tmp = softkbd.getKeyString( shortnr, KeyDef.SHORTNOP);
		if ( tmp != null)
			str = tmp;

		if(false == lastmodifiers.isEmpty()) {
			for(Enumeration en = lastmodifiers.keys(); en.hasMoreElements(); ) {
				hilfshort = (Short)en.nextElement();
				if(softkbd.hasMapping(hilfshort)) {
					tmp = softkbd.getKeyString( shortnr, hilfshort);
					if( tmp != null) str = tmp;
				}
			}
		}
		return str;
	}

	/**
	 * Synchronizes on this object, not on classLock.
	 */
	public synchronized void addKeyboardListener( KeyboardListener l) {
		keyboardlisteners.addElement( l);
	}

	public synchronized void removeKeyboardListener( KeyboardListener l) {
		keyboardlisteners.removeElement( l);
	}

}
