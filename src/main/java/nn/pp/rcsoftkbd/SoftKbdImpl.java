/*
 * AWT canvas that draws an on-screen keyboard from a KbdLayout's key definitions and a
 * KbdMapping's labels or image slices, and passes mouse and hardware key input to a
 * KeyEventHandler. init must run first: it stores the handler and mapping, then setLayout builds
 * one Key per KeyDef and sizes the canvas from a fixed grid. Drawing is incremental: keys are
 * queued in keystopaint, update paints the queue into an off-screen image when changed is set,
 * then copies that image to the screen. Keys carry a page number, and only those on actualpage are
 * drawn or hit-tested; the PAGE key cycles pages.
 */
package nn.pp.rcsoftkbd;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ImageObserver;
import java.util.Locale;
import java.util.Vector;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KbdLayout;
import nn.pp.rckbd.KeyDef;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.KeyTranslator;
import nn.pp.rckbd.SoftKbd;

public class SoftKbdImpl extends Canvas
        implements SoftKbd, ImageObserver, MouseListener, MouseMotionListener {

    public static final boolean debug = false;
    /**
     * Pixel size of one layout grid unit; a key with size_x 2 is 34 pixels wide.
     */
    public static final int MINIMUMTASTENBREITE = 17;
    public static final int MINIMUMTASTENHOEHE  = 17;
    private Graphics backgraf;
    private Image keyimage = null;
    /**
     * Lock guarding the paint queue, the off-screen image and keyimage across update, repaintAll
     * and changeModifier.
     */
    private Object sync = new Object();
    /**
     * Off-screen buffer holding every key drawn so far; recreated when the layout changes.
     */
    private Image backgrd;
    private int gitterbreite;
    private int gitterhoehe;
    /**
     * Key most recently under the pointer, which press and release act on; setLayout points it at
     * the first key.
     */
    private Key lastkey;
    /**
     * Key found by the last pointer move, or null when the pointer was outside every key of the
     * current page, which makes press and release do nothing.
     */
    private Key newkey;
    /**
     * One Key per entry of kbd_layout, in the same order.
     */
    private Key tastenfeld[];
    /**
     * Highest page number found in the layout; actualpage runs from 0 to this value.
     */
    private byte maxpage  = 0;
    private byte actualpage   = 0;
    private Dimension mysize;
    private KeyEventHandler evthandler;
    private KbdMapping actualmapping;
    /**
     * Tells update to paint the queued keys; layoutHasChanged additionally forces a new, freshly
     * cleared buffer.
     */
    private boolean changed = true;
    private boolean layoutHasChanged = false;
    /**
     * Keys waiting to be drawn into the buffer; paintkeys empties it after each pass.
     */
    private Vector keystopaint;
    private Color  darklinecolor = new Color(130,130,130);
    private Font   normalfont    = new Font("SansSerif", Font.PLAIN, 12);
    private KeyDef[] kbd_layout;
    private KbdFactory kbd_factory;
    private KeyTranslator keytrans;
    private Dialog kbdframe = null;
    private Panel  kbdpanel = null;
	private String boardname;
	private boolean interactive;


    public SoftKbdImpl() {
        kbd_factory = KbdFactory.getInstance();
        keystopaint = new Vector();
        mysize = new Dimension(0 ,0);
    }
    
    
    public void init(KeyEventHandler event_handler,
    				 Locale locale,
					 String boardname,
					 boolean interactive) {
        // Listeners and key events are enabled only in interactive mode; otherwise the keyboard
        // only displays.
        if (interactive) {
            addMouseListener(this);
            addMouseMotionListener(this);
            enableEvents(AWTEvent.KEY_EVENT_MASK);
        }
    
        this.interactive = interactive;
		this.evthandler = event_handler;
        this.boardname = boardname;
		// evthandler must be set first, because the layout name used to look up the mapping comes
		// from it.
		String layoutname = evthandler.getActualLayout().getName();
		actualmapping = (KbdMapping) kbd_factory.getKbdMapping(layoutname, locale);
        evthandler.addSoftKbdSupport(this);
		setLayout(evthandler.getActualLayout());
    }

    public void setLayout(KbdLayout keyboard) {
        // Load the key translator matching the layout and the
        // locale of the current mapping.
        keytrans = kbd_factory.getKeyTranslator(
        			keyboard.getName(), actualmapping.getLocale());
		layoutHasChanged = true;

        /*
         * Calculate the size of the keyboard
         * and determine how many pages we have
         */
        kbd_layout = keyboard.getKeyDefs();
        // Extent in grid units is the largest pos + size over all keys; a key at pos_x 10 with
        // size_x 2 makes x 12, so the canvas is 204 pixels wide.
        int x = 0;
        int y = 0;
        maxpage = 0;
        for (int cnt=0;cnt<kbd_layout.length;cnt++) {
            if (kbd_layout[cnt].pos_x + kbd_layout[cnt].size_x > x) {
                x = kbd_layout[cnt].pos_x + kbd_layout[cnt].size_x;
            }
            if (kbd_layout[cnt].pos_y + kbd_layout[cnt].size_y > y) {
                y = kbd_layout[cnt].pos_y + kbd_layout[cnt].size_y;
            }
            if (kbd_layout[cnt].page > maxpage)
            	maxpage = kbd_layout[cnt].page;
        }
        gitterbreite = MINIMUMTASTENBREITE;
        gitterhoehe  = MINIMUMTASTENHOEHE;
        this.setSize( gitterbreite*(x), gitterhoehe*(y) );
        mysize = new Dimension( gitterbreite*(x), gitterhoehe*(y) );
        

        /*
         * Create keys
         */
        tastenfeld = new Key[kbd_layout.length];
        for (int cnt=0;cnt<kbd_layout.length;cnt++) {
            // Each key starts with its unmodified (SHORTNOP) label; getMapDef returns null for
            // unmapped keys, and such keys are drawn without a label.
            tastenfeld[cnt] = new Key(this, kbd_layout[cnt],
		    actualmapping.getMapDef(new Short(kbd_layout[cnt].keynr), KeyDef.SHORTNOP),
			new Dimension(kbd_layout[cnt].size_x*gitterbreite,
			kbd_layout[cnt].size_y*gitterhoehe),
			new Point(kbd_layout[cnt].pos_x*gitterbreite,
			kbd_layout[cnt].pos_y*gitterhoehe));
        }
        // Requires at least one key in the layout, or indexing the empty array throws.
        lastkey = tastenfeld[0];
        keyimage = actualmapping.getKeyImg(KeyDef.SHORTNOP);
        repaintAll();
		// Repacks the dialog, if one exists, to the new canvas size and updates its title.
		resetFrame(true);
    }
    
    public void setLayout(String kbdlayoutname) {
    	KbdLayout actualLayout =
    		kbd_factory.getKbdLayout(kbdlayoutname);
    	// Compared by identity; the page is reset and the handler reinitialized only when the
    	// factory returns a different layout object.
    	if (evthandler.getActualLayout() != actualLayout) {
    		actualpage = 0;
    		evthandler.init(actualLayout);
    	}
    }

    public void setMapping(Locale locale) {
		String layoutname = evthandler.getActualLayout().getName();
		KbdMapping mapping = 
				(KbdMapping) kbd_factory.getKbdMapping(layoutname, locale);
		// The factory returned the same mapping object, so only the dialog title is refreshed;
		// otherwise modifiers are reset and the unmodified layer is shown.
		if (actualmapping != mapping) {
            actualmapping = mapping;
            keytrans = kbd_factory.getKeyTranslator(layoutname, actualmapping.getLocale());
            evthandler.resetAllModifiers();
			changeModifier(KeyDef.SHORTNOP);
            changed = true;
            repaint();
        }
		resetFrame(false);
    }
    
	public String getKeyString(Short keynr, Short modifier) {
		// Falls back to the unmodified layer when the mapping has nothing for this modifier.
		if (!actualmapping.hasMapping(modifier)) {
			modifier = KeyDef.SHORTNOP;
		}
		MapDef mapdef = actualmapping.getMapDef(keynr, modifier);
		if (mapdef != null) {
			return mapdef.keychar;
		} else {
			return null;
		}
	}
    

    /**
     * Both sizes are fixed by the layout as computed in setLayout.
     */
    public Dimension getPreferredSize() {
        return mysize;
    }

    public Dimension getMinimumSize() {
        return mysize;
    }

    /**
     * Returns a dialog containing the keyboard, created on first use.
     */
    public Window getAsWindow(Component container) {
        if (null == kbdframe) {
            // getFrameOf returns null when the container has no Frame ancestor, so the dialog may
            // have no owner.
            kbdframe = new Dialog(getFrameOf(container));
            kbdframe.setLayout(new BorderLayout());
            kbdframe.add(this);
            kbdframe.pack();
            kbdframe.setResizable(false);
            kbdframe.addWindowListener(new WindowAdapter() {

                public void windowClosing(WindowEvent e) {
                    // Hides instead of disposing, so later calls return the same dialog.
                    kbdframe.hide();
                }
            }
            );
            resetFrame(true);
        }
        return kbdframe;
    }


    /**
     * Returns a panel containing the keyboard.
     */
    public Panel getAsPanel() {
        if (kbdpanel == null) {
            kbdpanel = new Panel(new BorderLayout());
            kbdpanel.add(this);
        }
        return kbdpanel;
    }

    private Frame getFrameOf(Component c) {
        while (!(c instanceof Frame)) {
            c = c.getParent();
            if (null == c) return null;
        }
        return (Frame) c;
    }

    /**
     * overridden update method (which in turn is called by paint())
     */
    public void update(java.awt.Graphics g) {
        synchronized (sync) {
            if (changed) {
                // A buffer is made at the current size the first time it is needed or after a
                // layout change, and filled with the background color.
                if (backgrd == null || layoutHasChanged) {
                    if (backgraf != null) backgraf.dispose();
                    backgrd = createImage(getSize().width, getSize().height);
                    backgraf = backgrd.getGraphics();
                    backgraf.setColor(getBackground());
                    backgraf.fillRect(0, 0, getSize().width, getSize().height);
					layoutHasChanged = false;
                }
                paintkeys(backgraf);
            }
            // The whole buffer is copied even when nothing changed, so exposure repaints restore
            // every key.
            g.drawImage(backgrd, 0, 0, null);
            changed = false;
        }
    }

    public void paint(java.awt.Graphics g) {
        update(g);
    }


    /**
     * For each queued key on the current page: fill its background, draw light top and left edges
     * and dark bottom and right edges, then its text or image slice. Queued keys of other pages
     * are skipped but still removed from the queue.
     */
    public void paintkeys(java.awt.Graphics g) {
        int cnt = 0;
        int countpainted = 0;
        g.setFont(normalfont);
        int fsize = normalfont.getSize();
        String fname = normalfont.getName();
        int fstyle = normalfont.getStyle();
        for (cnt = 0;cnt<keystopaint.size();cnt++) {
            Key actualkey = (Key)keystopaint.elementAt(cnt);
			if (actualkey.keydef.page != actualpage)
				continue;
            countpainted++;
            int rx = actualkey.pos.x;
            int ry = actualkey.pos.y;
            int rw = actualkey.size.width;
            int rh  = actualkey.size.height;
            int srx = rx + rw;
            int sry = ry + rh;
            
            g.setColor(actualkey.backgroundcolor);
            g.fillRect(rx, ry, rw, rh);

            g.setColor(Color.white);
            g.drawLine(    rx,    ry,    srx,    ry);
            g.drawLine(rx,    ry,    rx, sry);
            g.setColor(darklinecolor);
            g.drawLine(srx-1, sry-1, srx-1,    ry);
            g.drawLine(srx-1, sry-1,    rx, sry-1);
            
            g.setColor(Color.black);
            if (actualkey.mapdef != null) {
                if (actualkey.mapdef.imgidx == MapDef.NOIMAGE) {
                    FontMetrics f = g.getFontMetrics();
                    int curfsize = fsize;
                    // shrink the font until the text fits into the key
                    while (rw < f.stringWidth(actualkey.mapdef.keychar)) {
						g.setFont(new Font(fname, fstyle, --curfsize));
                        f = g.getFontMetrics();
                    }
                	int fh = f.getHeight();
                	int fascent = f.getAscent();
                	int fleading = f.getLeading();
					int ci = f.stringWidth(actualkey.mapdef.keychar);
                    // Centers the text: with rw 34 and a text width of 10 it starts at rx + 12;
                    // the baseline puts the font height in the vertical middle.
                    g.drawString(actualkey.mapdef.keychar, rx + (rw - ci)/2, ry + (rh - fh)/2 + fascent + fleading);
					if (!g.getFont().equals(normalfont)) {
						g.setFont(normalfont);
					}
                } else {
                    /*
                     * Draw the key's slice of the key image
                     * centered in the area of the key.
                     */
                    KbdMapping kbdmap = actualmapping;

					// Slice width is the gap between the positions of this index and the next,
					// which follows ImageWidth or ImageExtWidth as getImageXPos chooses.
					int swidth = kbdmap.getImageXPos(actualkey.mapdef.imgidx + 1)
						                   - kbdmap.getImageXPos(actualkey.mapdef.imgidx);
					int sheight = kbdmap.getKeyImgHeight();
                   
					int xpos0 = rx + (rw - swidth) / 2;
                    int ypos0 = ry + (rh - sheight) / 2;
					int xpos1 = rx + (rw + swidth) / 2;
                    int ypos1 = ry + (rh + sheight) / 2;

					int xpos2 = kbdmap.getImageXPos(actualkey.mapdef.imgidx);
					int ypos2 = 0;
					int xpos3 = kbdmap.getImageXPos(actualkey.mapdef.imgidx + 1);
					int ypos3 = kbdmap.getKeyImgHeight();
                    // Passing this as observer makes AWT call imageUpdate while the key image is
                    // still loading.
                    g.drawImage(keyimage, xpos0, ypos0, xpos1, ypos1,
                            xpos2, ypos2, xpos3, ypos3, this);
                }
            }
        }
        keystopaint.removeAllElements();
    }


    /**
     * Only queues the key; it is drawn on the next update that finds changed set.
     */
    protected void repaint(Key key) {
        keystopaint.addElement(key);
    }



    /**
     * Queues every key of the current page and clears the existing buffer, so keys of a previously
     * shown page disappear.
     */
    private void repaintAll() {
        synchronized (sync) {
            keystopaint.removeAllElements();
            for (int cnt=0;cnt<tastenfeld.length;cnt++) {
				if (tastenfeld[cnt].keydef.page == actualpage)
	                keystopaint.addElement(tastenfeld[cnt]);
            }
            if (backgrd != null) {
                backgraf.setColor(getBackground());
                backgraf.fillRect(0, 0, getSize().width, getSize().height);
            }
        }
        changed = true;
        repaint();
    }



    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        // Once the image is fully loaded, redraws everything and returns false to stop further
        // notifications; true keeps them coming.
        if ((infoflags & ALLBITS) != 0) {
            repaintAll();
            return false;
        }
        return true;
    }


    /**
     * Returns the first key on the current page whose area contains the point; keys on other pages
     * never match.
     */
    private Key isInside(Point posi) {
        int cnt;
        for (cnt=0;cnt<tastenfeld.length;cnt++) {
            if (tastenfeld[cnt].contains( posi ) && tastenfeld[cnt].keydef.page == actualpage) {
                return tastenfeld[cnt];
            }
        }
        return null;
    }
    
    public void mouseReleased(MouseEvent me) {
        // newkey is null when the last move ended outside every key. A key left while dragging
        // was released then already.
        if (null == newkey || !lastkey.isClicked()) return;
		// PAGE and POPUP keys send no release. PAGE is handled entirely on press, as a page switch.
		if (lastkey.keydef.keynr == KeyDef.PAGE || lastkey.keydef.keynr == KeyDef.POPUP) {
		} else {
			evthandler.released(lastkey.shortnumber, evthandler.SOFTKEYBOARD);
		}
    }

    public void mousePressed(MouseEvent me) {
        if (null == newkey) return;
		// Pages wrap around: with maxpage 2 the order is 0, 1, 2, 0.
		if (lastkey.keydef.keynr == KeyDef.PAGE) {
			if (actualpage < maxpage) {
				actualpage++;
			} else {
				actualpage = 0;
			}
			repaintAll();
			changed = true;
			repaint();
			return;
		}
    	evthandler.pressed(lastkey.shortnumber, evthandler.SOFTKEYBOARD);
    }
    
    public void mouseMoved(MouseEvent me) {
		Point mousepos = new Point(me.getX(), me.getY());
		// Within the same key, a repaint is scheduled only when the hover state turns on.
		if (lastkey.contains(mousepos)) {
			if (lastkey.isOver() == false) {
				lastkey.setOver(true);
				newkey = lastkey;
				changed = true;
				repaint();
			}
		} else {
			// When no key is found, newkey becomes null while lastkey keeps pointing at the key
			// just left.
			lastkey.setOver(false);
			newkey = isInside(mousepos);
			if (newkey != null) {
				lastkey = newkey;
				lastkey.setOver(true);
			}
			changed = true;
			repaint();
		}
	}
	

    public void mouseDragged(MouseEvent me) {
		Point mousepos = new Point(me.getX(), me.getY());
		if (lastkey.contains(mousepos) == false) {
			// Leaving a held key while dragging releases it first, using lastkey before it is
			// replaced.
			if (lastkey.isClicked())
				mouseReleased(me);
			lastkey.setOver(false);
			newkey = isInside(mousepos);
			if (newkey != null) {
				lastkey = newkey;
				lastkey.setOver(true);
			}
		}
		changed = true;
		repaint();
	}
	
	public void mouseClicked(MouseEvent me) {}
	public void mouseEntered(MouseEvent me) {}
	public void mouseExited(MouseEvent me) {}


    @Override
	public void processKeyEvent(KeyEvent ke) {
			// Only press and release are translated; other key event types pass through
			// unconsumed.
			switch (ke.getID()) {
				case KeyEvent.KEY_PRESSED:
				case KeyEvent.KEY_RELEASED:
					Short code = keytrans.translateKeyEvent(ke);
					// A key without a translation is logged and the event is left unconsumed.
					if (code == null) {
						System.out.println("ERROR: no key number found for " + ke);
						return;
					}
					evthandler.handleHardKbdEvent(code, ke.getID());
					ke.consume();
					break;
			}
	}

	private void resetFrame (boolean pack) {
		// Does nothing until getAsWindow has created the dialog; the title combines the board
		// name, the locale's display name and the layout name.
		if (null == kbdframe) return;
		String LName  = actualmapping.getLocale().getDisplayName();
        String TName  = evthandler.getActualLayout().getName();
        kbdframe.setTitle(boardname + " " +LName + " " + TName);
        if (pack) kbdframe.pack();
	}

    public void changeModifier(Short shiftstate) {
        synchronized (sync) {
			KbdMapping mapping_layer = actualmapping;
			// The second getKeyImg call reads from the mapping's image cache; when the layer has
			// no image, the current one is kept.
			if (mapping_layer.getKeyImg(shiftstate) != null) {
				keyimage = mapping_layer.getKeyImg(shiftstate);
			}
			// A modifier without a mapping changes at most the image and returns without
			// scheduling a repaint.
			if (!mapping_layer.hasMapping(shiftstate))
				return;
			MapDef[] mapdefs = mapping_layer.getMapDefs(shiftstate);
			// Each key whose number appears in the layer gets that MapDef and is queued for
			// drawing; keys missing from the layer keep their previous label.
			for (int i = 0;i<tastenfeld.length;i++) {  //über alle Tasten
				for (int j =0;j<mapdefs.length;j++) {  //über die Tastennummer
					if (tastenfeld[i].keydef.keynr == mapdefs[j].keynr) { //passt?
						tastenfeld[i].changeMapDef(mapdefs[j]);  //neuen Display-Text übernehmen
						keystopaint.addElement(tastenfeld[i]);
					}
				}
			}
			changed = true;
        }
        repaint();
    }

	public void setClicked(Short keynr, boolean is_clicked) {
        // Tries the key under the pointer first, otherwise updates every key with that number.
        if (lastkey.shortnumber.equals(keynr)) {
			lastkey.setClicked(is_clicked);
		} else {
			for (int cnt=0; cnt<tastenfeld.length; cnt++) {
				if (tastenfeld[cnt].shortnumber.equals(keynr)) {
					tastenfeld[cnt].setClicked(is_clicked);
			    }
			}
		}
		changed = true;
		repaint();
	}
    
    void repaintnow() {
        changed = true;
        repaint();
    }
    

    public boolean hasMapping (Short keynr) {
        if (lastkey.shortnumber.equals(keynr)) {
            return actualmapping.hasMapping(keynr);
        }
        for (int cnt=0; cnt<tastenfeld.length; cnt++) {
            if (tastenfeld[cnt].shortnumber.equals(keynr)) {
                return actualmapping.hasMapping(keynr);
            }
        }
        return false;
    }


}
