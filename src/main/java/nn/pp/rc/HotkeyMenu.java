/*
 * Builds a popup menu of hotkey entries from three parallel arrays: labels, macros and prefixes.
 * Each valid definition becomes two identical items, one added to this popup and one to
 * plain_menu, which getPlainMenu hands out. The ProvideKeyCodes flag chooses the kind of entry:
 * when true, only "kvm" macros become port-switch items; when false, only other macros become
 * key-macro items. Choosing a key-macro item plays its hex key codes through the KeyEventHandler.
 * A definition that fails to parse is logged and skipped.
 */
package nn.pp.rc;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import nn.pp.rckbd.KeyEventHandler;

public class HotkeyMenu extends PopupMenu
{

static final public boolean debug = false;

ServerConsolePanelBase frame;
KeyEventHandler keh;
PrintStream logger;
/**
 * Milliseconds the calling thread sleeps for each pause code in a macro.
 */
int keypause;
/**
 * Counts definitions that produced menu items; isEmpty reads only this.
 */
int itemCount = 0;

/**
 * Holds a twin of every popup item, because an AWT menu item can belong to only one menu at a
 * time.
 */
Menu plain_menu = new Menu();

// special keycodes used in hotkey macros
static final int KEYDELI_ADD               = 0xf0;
static final int KEYDELI_SEPERATE          = 0xf1;
static final int KEYDELI_PAUSE             = 0xf2;
static final int KEYDELI_RELEASE_LAST      = 0xf3;

public HotkeyMenu(String title,
		  ServerConsolePanelBase frame,
		  KeyEventHandler keh,
		  String[] hotkey_labels,
		  String[] hotkey_macros,
		  String[] hotkey_prefixes,
		  PrintStream logger,
		  boolean ProvideKeyCodes,
		  int keypause)
{
    super(title);
    this.frame  	 = frame;
    this.logger 	 = logger;
    this.keh    	 = keh;
    this.keypause	 = keypause;

    int len = hotkey_labels.length;
    // When the lengths differ only the common prefix is used, e.g. 5 labels and 4 macros give at
    // most 4 entries.
    if (len != hotkey_macros.length) {
	logger.println(T.__("Console: WARNING: hotkey definition mismatch, some buttons will be ignored"));
	len = Math.min(hotkey_labels.length, hotkey_macros.length);
    }

    for (int i=0; i<len; i++) {
	try {
	    MenuItem it = null;
	    MenuItem pit = null;
	    // Null or empty macros are skipped silently and not counted.
	    if (hotkey_macros[i] != null && !hotkey_macros[i].equals("")) {
		if (hotkey_macros[i].startsWith("kvm")) {
		    // A macro of the kind not selected by ProvideKeyCodes leaves it null, so nothing is
		    // added for it.
		    if (ProvideKeyCodes) {
			it = new KvmPortItem(hotkey_labels[i], hotkey_macros[i]);
			pit = new KvmPortItem(hotkey_labels[i], hotkey_macros[i]);
			itemCount++;
		    }
		} else if (!ProvideKeyCodes) {
		    it = new HotKeyItem(hotkey_labels[i], hotkey_macros[i], hotkey_prefixes[i]);
		    pit = new HotKeyItem(hotkey_labels[i], hotkey_macros[i], hotkey_prefixes[i]);
		    itemCount++;
		}
		if (it != null) {
		    add(it);
		    plain_menu.add(pit);
		}
	    }
	} catch (ParseException ex) {
	    logger.println(T.__("Console: hotkey error:") + " " + ex);
	    logger.println(T.__("Console: hotkey configuration error: ignored!"));
	}
    }
}

public Menu getPlainMenu(String label) {
    plain_menu.setLabel(label);
    return plain_menu;
}

public boolean isEmpty()
{
    // True when no definition produced an item, including when every definition failed to parse.
    return (itemCount>0) ? false : true;
}

public void __() {
}

/**
 * Menu item that switches the console's KVM port; the macro has the form "kvm <decimal port>", so
 * "kvm 3" gives portno 3 and any later tokens are ignored.
 */
class KvmPortItem extends MenuItem implements ActionListener {

    short portno;

    public KvmPortItem(String button_key_define, String codeText)
	throws ParseException
    {
	super(button_key_define);

	StringTokenizer st = new StringTokenizer(codeText);

	try {
	    // skip the "kvm" keyword
	    st.nextToken();
	    portno = Short.parseShort(st.nextToken(), 10);
	} catch (Exception e) {
	    throw new ParseException(codeText, 0);
	}

	addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
	frame.console.switchKvmPort(portno);
    }
}

/**
 * Menu item that plays a macro of hex key codes: codes are pressed in order, kept on a stack and
 * released newest first.
 */
class HotKeyItem extends MenuItem implements ActionListener {

    private final static String CONFIRM = "confirm";

    private boolean confirm;
    private Vector codes;

    public HotKeyItem(String button_key_define, String codeText, String prefix)
    	throws ParseException
    {
	super();

	setButtonKey(button_key_define, codeText, prefix);

	addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
	// With the "confirm" prefix the keys are sent only if the dialog's ok flag is set after show
	// returns.
	if (confirm) {
	    ConfirmDialog dialog = new ConfirmDialog(MessageFormat.format(T.__("Do you really want to send \"{0}\"?"), new Object[] {getLabel()}),
						     T.__("Send Key"),
						     ConfirmDialog.OK_CANCEL, true);
	    dialog.show();
	    boolean ok = dialog.ok;
	    dialog.dispose();
	    dialog = null;
	    if (!ok)
		return;
	}

        // Trace for "1d 38 f3 53": press 1d, press 38, f3 releases 38, press 53, then the final
        // release frees 53 and then 1d.
        Stack keys = new Stack();
	Short code;

	for (int i=0 ; i < codes.size() ; i++) {
	    code = (Short)codes.elementAt(i) ;
	    switch (code.shortValue()) {
	    case KEYDELI_ADD:
		// ignore
		break;
	    case KEYDELI_SEPERATE:
		releaseStackKeys(keys);
		break;
	    case KEYDELI_PAUSE:
		// Blocks the calling thread for keypause ms; an interruption is ignored and the macro
		// continues.
		try { Thread.sleep(keypause); }
		catch (Exception e) {}
		break;
	    case KEYDELI_RELEASE_LAST:
		releaseLastStackKey(keys);
		break;
	    default:
		keys.push(code);
		keh.internalPressed(code, KeyEventHandler.KEYBOARD);
	    }
	}
	// Releases whatever is still held, so no key stays pressed once the macro ends.
	releaseStackKeys(keys);
    }

    private void releaseStackKeys(Stack stack) {
	try {
	    // Pops until EmptyStackException, so the stack ends empty and keys are released in reverse
	    // press order.
	    while(true) {
		Short code = (Short)stack.pop();
		keh.released(code, KeyEventHandler.KEYBOARD);
	    }
	} catch (EmptyStackException e) {}
    }

    /**
     * Releases only the most recently pressed key; on an empty stack it does nothing.
     */
    private void releaseLastStackKey(Stack stack) {
	try {
	    Short code = (Short)stack.pop();
	    keh.released(code, KeyEventHandler.KEYBOARD);
	} catch (EmptyStackException e) {}
    }

    private void setButtonKey(String button_key_define, String codeText, String prefix)
	throws ParseException
    {
	int    code;
	String keydef;

	if (button_key_define == null
	    || button_key_define.length() == 0) {
	    throw new ParseException(button_key_define, 0);
	}

	button_key_define = button_key_define.trim();
	// Reset on every call so a label without the prefix never keeps an earlier confirm flag.
	confirm = false;
	// E.g. "confirm Reset" sets confirm and leaves the label text "Reset".
	if (button_key_define.startsWith(CONFIRM)) {
	    confirm = true;
	    button_key_define = button_key_define.substring(CONFIRM.length()).trim();
	}

	// With prefix "P" the label becomes "P (Reset)"; a null or empty prefix leaves the text alone.
	if (prefix != null && prefix.length()>0) {
	    setLabel(prefix + " (" + button_key_define + ")");
	} else {
	    setLabel(button_key_define);
	}

	codes = new Vector();

	StringTokenizer st = new StringTokenizer(codeText);
	while (st.hasMoreTokens()) {
	    try {
		keydef = st.nextToken();
		// Tokens are hexadecimal, so "1d" is stored as 29; one non-hex token fails the whole item.
		code = Integer.parseInt(keydef, 16);
		codes.addElement(new Short((short)code));
	    } catch (NumberFormatException e) {
		throw new ParseException(codeText, 0);
	    }
	}
    } // end private void setButtonKey(..)

}
}
