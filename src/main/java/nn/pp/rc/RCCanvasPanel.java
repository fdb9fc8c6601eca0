/*
 * Shows a remote console screen in an AWT panel and turns local mouse and keyboard input into
 * events for the remote side. The RCRenderer supplied by setRCHandler paints the screen at the
 * current scale; until then, or after close, the panel shows a centred logo. processEvent ignores
 * all input until setRCHandler has been called, and mouse input also needs setMouseHandler. Mouse
 * coordinates are mapped back from display scale to desktop scale. Keys go through the locale's
 * KeyTranslator to the KeyEventHandler, while a configurable key combination is tracked to trigger
 * mouse synchronisation. mysize holds the remote desktop size and scalesize the displayed size;
 * setScale, setScaleToFit and adjustSize keep the two consistent and report changes to the console
 * panel.
 */
package nn.pp.rc;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.KeyTranslator;
import nn.pp.rckbd.KeyTranslator_ja;

import smc.ext.KeyboardHook;
import smc.ext.OSDView;

public class RCCanvasPanel extends Panel implements OSDView {
	KeyboardHook keyhook;

	ServerConsolePanelBase scp;
	PrintStream logger;
	RCHandler rchandler;
	KeyEventHandler keyevth;
	KeyTranslator keytrans;
	MouseHandler mhandler;
	Locale locale;
	/**
	 * Maps each translated key number of the sync hotkey to a Boolean that is true while that key
	 * is held.
	 */
	Hashtable hashMouseSync;
	/**
	 * Armed flag: the sync action fires only once per full press of the combination and is
	 * re-armed when every key is up again.
	 */
	boolean bMouseSyncCombo;
	int syncState;
	String[] synckeycodes;
	public Dimension mysize;
	Dimension scalesize;
    double scaleX=1.0;
    double scaleY=1.0;
	boolean is100pc=true;
	boolean scaleToFit=false;
	boolean interpol = false;
	boolean debug = false;
	boolean monitorMode;
	// contains either the SM logo or the user customized image.
	Image logo;
	// custom logo image that replaces the default one when set.
	public static Image customizedLogo=null;

	RCRenderer rdr;

	long eventMask=AWTEvent.MOUSE_EVENT_MASK
		| AWTEvent.MOUSE_MOTION_EVENT_MASK
		| AWTEvent.MOUSE_WHEEL_EVENT_MASK
		| AWTEvent.KEY_EVENT_MASK
		| AWTEvent.FOCUS_EVENT_MASK;

	int buttonmask=0;

	public RCCanvasPanel(ServerConsolePanelBase scp, Locale locale, PrintStream logger,
											 int dw, int dh, boolean monitorMode,
											 KeyEventHandler keyevth, String mySync)
	{
		this.logger = logger;
		this.monitorMode = monitorMode;
		this.keyevth= keyevth;
		this.scp = scp;
		this.locale = locale;

		try {
			enableInputMethods(false);
		} catch (Throwable t) {}
		keytrans = KbdFactory.getInstance().getKeyTranslator(keyevth.getActualLayout().getName(), locale);
		mysize=new Dimension(dw, dh);
		scalesize=mysize;

		enableEvents(eventMask);

		try {
			initMouseSync(mySync);
		} catch (ParseException x) {
			logger.println(T.__("Console: Mousesync hotkey error:") + " " + x);
		}

		ImageLoader loader=new ImageLoader(null);
		if(customizedLogo != null) {
			logo =customizedLogo;
		}
		else
			logo=loader.loadImage("nn/pp/rc/SM_Logo.gif");

        keyhook = new KeyboardHook();
	}

	public void setLogo(Image logo) {
		this.logo = logo;
	}


	public void setRCHandler(RCHandler rchandler)
	{
		// Detaches the previous handler first, so only one handler at a time receives keyboard
		// events.
		if (this.rchandler != null)
			keyevth.removeKeyboardListener(this.rchandler);
		this.rchandler=rchandler;
		keyevth.addKeyboardListener(this.rchandler);
		// The renderer and the OSD manager are linked in both directions: the keyboard hook feeds
		// the OSD, and the OSD repaints through repaintOSD.
		rdr=rchandler.getRenderer();
		rdr.setInterpol(interpol);
        keyhook.setOsdManager(rdr.getOSDManager());
		rdr.getOSDManager().setOsdView(this);
        keyhook.initBladeKVMSwitch(scp.profile.remoteHost, scp.profile.username, scp.profile.password);
	}

	public void repaintOSD() {
		repaint();
	}

	public void setRCRenderer(RCRenderer rdr)
	{
		this.rdr=rdr;
        keyhook.setOsdManager(rdr.getOSDManager());
	}

	public void setMouseHandler(MouseHandler mhandler)
	{
		this.mhandler=mhandler;
	}

	public void update(Graphics g)
	{
		paint(g);
	}

	public void paint(Graphics g)
	{
		if (rdr!=null)
			rdr.paint(g, !is100pc, scalesize);
		else
		{
			g.setColor(Color.white);
			g.fillRect(0,0,getSize().width,getSize().height);
			// The logo is centred using its own width and height, so it stays in the middle at any
			// panel size.
			g.drawImage(logo, getSize().width/2-logo.getWidth(this)/2,
									getSize().height/2-logo.getHeight(this)/2, this);
		}
	}

	public String toString()
	{
		if (rchandler==null)
			return T.__("Console not connected");
		else
			return MessageFormat.format(T.__("Console({0}): Desktop size is {1} x {2}"),
				new Object[] {
							rchandler,
					new Integer(mysize.width),
					new Integer(mysize.height)
				});
	}

	public Dimension getPreferredSize() {
		return scalesize;
	}

	public Dimension getMinimumSize() {
		return scalesize;
	}

	public void setKbdLocale(Locale locale) {
		keytrans = KbdFactory.getInstance().getKeyTranslator(keyevth.getActualLayout().getName(), locale);
	}

	public void setMonitorMode(boolean monitorMode) {
		this.monitorMode = monitorMode;
		if (rchandler != null) {
			rchandler.proto.setMonitorMode(monitorMode);
		}
	}
	public void adjustSize(Dimension d, boolean force)
	{
		// Without force, an unchanged desktop size does nothing; forceAdjustSize uses force to
		// recompute the scaling for the same size.
		if (!force && d.width == mysize.width && d.height == mysize.height)
			return;

		mysize=d;
		if(rdr != null)
			rdr.setRenderSize(mysize);

		if (scaleToFit)
		    setScaleToFit(scp.getBlankSize());
		else
		{
			Dimension s = setScaledDimension(d.width, d.height);
            scp.canvasSizeChanged(s);
		}
		logger.println(this);
	}
	public void forceAdjustSize()
	{
		adjustSize(mysize, true);
	}

	public void setInterpol(boolean interpol)
	{
		this.interpol = interpol;
		// rdr must already be set by setRCHandler or setRCRenderer.
		rdr.setInterpol(interpol);
	}

    public void setScale(double sx, double sy)
    {
		// Factors within 5% of 1 are snapped to exactly 1.0, so 0.97 x 1.02 is shown unscaled; if
		// it is already unscaled, the method returns without resizing.
		if (sx > 0.95 && sx < 1.05 && sy > 0.95 && sy < 1.05)
		{
			if (is100pc)
				return;

			is100pc=true;
			scaleX=1.0;
			scaleY=1.0;
		}
		else
		{
			is100pc=false;		
	     scaleX=sx;
	     scaleY=sy;
		}
    	Dimension r = setScaledDimension(mysize.width, mysize.height);
		// In fit mode the size follows the blank area, so the console panel is not told about the
		// size change.
		if (!scaleToFit)
        {
	        scp.canvasSizeChanged(r);
        }
    }

	public void setScaleToFit(boolean on)
	{
		// Repeated calls with the same setting return early, so turning fit on twice does not
		// rescale.
		if(on == scaleToFit)
			return;

		scaleToFit=on;

		if (scaleToFit)
		    setScaleToFit(scp.getBlankSize());
		else
			setScale(1.0, 1.0);
	}

	private void setScaleToFit(Dimension d)
	{
        // Each axis scales on its own: a blank area of 800x600 and a desktop of 1024x768 give
        // 0.78125 for both axes.
        setScale((double)d.width / (double)mysize.width,
                (double)d.height / (double)mysize.height);
	}
    
    private Dimension setScaledDimension(int dw, int dh)
    {
        // Truncates to whole pixels: 0.78125 * 1024 gives exactly 800.
        scalesize = new Dimension((int)(scaleX*dw), (int)(scaleY*dh));        
        setSize(scalesize);
        return scalesize;
    }


	public void processEvent(AWTEvent e)
	{
		if (rchandler==null)
			return;

		if (debug && (e instanceof KeyEvent)) logger.println(e);

		try {
			int id=e.getID();
			if (e instanceof ComponentEvent && id==ComponentEvent.COMPONENT_RESIZED)
			{
				if (scaleToFit)
                { setScaleToFit(((ServerConsolePanelBase)e.getSource()).getBlankSize());
			    }
            }
			if (e instanceof MouseEvent)
			{
				MouseEvent me=(MouseEvent)e;
				if (!is100pc)
				{
					int x=me.getX(), y=me.getY();
					// Moves the point from display to desktop coordinates: at scaleX 0.5, a click
					// at x=100 becomes x=200.
					me.translatePoint((int)(x/scaleX)-x, (int)(y/scaleY)-y);
				}
				// Points outside the remote desktop, such as those on padding around a shrunken
				// image, are dropped.
				if (me.getX()<mysize.width && me.getY()<mysize.height)
					mhandler.handleMouseEvent(me);
				return;
			}
			if (!(e instanceof KeyEvent))	
			{
				if (e instanceof FocusEvent)
					keyevth.releaseAllKeys();
				return;
			}
            if (keyhook.keyboardHook((KeyEvent) e)) {
                repaint();
            }

			KeyEvent ke = (KeyEvent)e;
			// The check runs on release, so both the toggle and the confirmation dialog appear
			// after Alt+Enter or Alt+F11 is let go.
			if (id==KeyEvent.KEY_RELEASED)
			{
                if ((ke.isAltDown() && ke.getKeyCode()==KeyEvent.VK_ENTER) ||
                	(ke.isAltDown() && ke.getKeyCode()==KeyEvent.VK_F11))
				{
					if (scp.isFullScreenMode)
					{
						scp.changeMode();
						ke.consume();
						return;
					}
					else if (JOptionPane.showConfirmDialog(null,T.__("Would you like to change to full screen mode") + " ?",
																								 T.__("Confirmation"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
					{
						JOptionPane.showMessageDialog(null,T.__("Press Alt+Enter to return to window mode"),
																					T.__("Info"), JOptionPane.INFORMATION_MESSAGE);
						scp.changeMode();
						ke.consume();
						return;
					}
				}
			}

			Short key=keytrans.translateKeyEvent(ke);
			if (null != key)
			{
				if(debug) System.out.println("Key Translator " + keytrans.getLocale() + " found key number: " + key);
				// The sync state sees every translated key, even keys that the Japanese path below
				// does not forward on release.
				handleMouseSyncKey(key, id);
				// With the Japanese translator, key numbers of 108 or more and 0 are sent once on
				// press as KEY_TYPED; their releases are not forwarded.
				if (keytrans instanceof KeyTranslator_ja && (key.intValue()>=108 || key.intValue()==0))
				{
					if (id==KeyEvent.KEY_PRESSED)
					{
						keyevth.handleHardKbdEvent(key, KeyEvent.KEY_TYPED);
					}
				} else {
					keyevth.handleHardKbdEvent(key, id);
				}
				ke.consume();
			}
			else{
				if (KeyEvent.KEY_TYPED != id)
					System.out.println("ERROR: no key number found for " + e);
			}				
			return;

		} catch (Exception x)
		{
			x.printStackTrace();
		}

	}
	// send the key string "DVO" followed by Enter
	public void sendDVOString() {
		KeyEvent kbdevt[] = {new KeyEvent(this, KeyEvent.KEY_TYPED, 0, 0, 0, 'D', 0),
							 new KeyEvent(this, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_D, 'D', 0),
							 new KeyEvent(this, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_D, 'D', 0),
							 new KeyEvent(this, KeyEvent.KEY_TYPED, 0, 0, 0, 'V', 0),
							 new KeyEvent(this, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_V, 'V', 0),
							 new KeyEvent(this, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_V, 'V', 0),
							 new KeyEvent(this, KeyEvent.KEY_TYPED, 0, 0, 0, 'O', 0),
							 new KeyEvent(this, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_O, 'O', 0),
							 new KeyEvent(this, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_O, 'O', 0),
							 new KeyEvent(this, KeyEvent.KEY_TYPED, 0, 0, 0, '\n', 0),
							 new KeyEvent(this, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n', 0),
							 new KeyEvent(this, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n', 0)
	    };
	    // Each event goes through processEvent, and so through translation, with a 50 ms pause;
	    // the caller is blocked for about 600 ms for the twelve events.
	    for (int i=0; i<kbdevt.length; i++){
		processEvent(kbdevt[i]);
		delay();
	    }
	}

	public void delay() {
		// wait between sending keys
		try {
			Thread.sleep (50);
		} catch (InterruptedException ex) {}
	}

	public void handleMouseSyncKey(Short key, int eventID)
	{
		// An empty map, for example when no hotkey string was given, turns off mouse-sync
		// handling.
		if (hashMouseSync.isEmpty()) return;

		switch (eventID)
			{
			case KeyEvent.KEY_PRESSED:
				if (hashMouseSync.containsKey(key))
					hashMouseSync.put(key, new Boolean(true)); // set key to "down"
				break;
			case KeyEvent.KEY_RELEASED:
				if (hashMouseSync.containsKey(key))
					hashMouseSync.put(key, new Boolean(false)); // set key to "up"
				break;
			default:
				break;
			}
		// No false value left means every combination key is down; for keys 1d and 38, pressing
		// both fires once and the flag is cleared.
		if (!hashMouseSync.contains(new Boolean(false)))
			{ // all keys are down
				if (debug) System.out.println("Sync: all keys pressed");
				if (bMouseSyncCombo)
					{
						mhandler.handleMouseSyncKey();
						bMouseSyncCombo = false;
					}
			}
		// Re-arms only when no key is still down, so releasing one key and pressing it again does
		// not fire again.
		if (!hashMouseSync.contains(new Boolean(true)))
			bMouseSyncCombo = true; // ready for sync combo
	}

	public void initMouseSync(String mySyncHotKey) throws ParseException
	{
		bMouseSyncCombo = true;
		hashMouseSync = new Hashtable();
		if (mySyncHotKey == null) return;

		StringTokenizer tokenizer = new StringTokenizer(mySyncHotKey);
		while (tokenizer.hasMoreTokens()) 
			{
				try {
					// Tokens are separated by whitespace and read as hex, so "1d 38" gives key
					// numbers 29 and 56.
					int n = Integer.parseInt(tokenizer.nextToken(),16);
					if (debug) System.out.println("Sync: parsed keyNo: " + n);
					hashMouseSync.put(new Short((short)n), 
														new Boolean(false));
				} catch (NumberFormatException e) 
					{
						// One bad token aborts parsing; entries read before it stay in the map,
						// and the error offset is always 0.
						throw new ParseException(mySyncHotKey, 0);
					}
			}
	}

	public void switchKvmPort(short port)
	{
		// Without a connection, the port switch is silently skipped; write errors are only logged.
		if(rchandler == null)
			return;
		try {
			rchandler.writeKvmSwitchEvent(port);
		}catch (IOException e) {
			logger.println(T.__("Console: Kvm port switch error:") + " " + e.getMessage());
		}
	}

	public void close()
	{
        if (keyhook.getBladeKVMSwitch() != null)
            keyhook.getBladeKVMSwitch().closeConnection();
		disableEvents(eventMask);
		// Clearing the renderer makes the next repaint show the logo; enableEvent turns input back
		// on, but processEvent still needs a handler.
		rdr=null;
		repaint();
	}

	public void enableEvent()
	{
		enableEvents(eventMask);
	}
}
