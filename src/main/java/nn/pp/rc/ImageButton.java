/*
 * Draws an AWT button as a canvas showing a label, one frame of an image strip, or both, inside a
 * bevelled border. Mouse enter, press, release and exit move state between normal, highlight and
 * pressed, and paint picks the border colours from it. A release inside the bounds while active
 * fires every action listener. When inactive and alwaysInactive is false, the text is drawn in the
 * shadow colour and the image through a gray filter. The preferred size is fixed in
 * setDefaultValues from font metrics and image size, and update double-buffers each paint through
 * an offscreen image sized to the component.
 */
package nn.pp.rc;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.util.Enumeration;
import java.util.Vector;

public class ImageButton extends Canvas implements MouseListener, ImageObserver
{

    private Dimension dimSize;
    private Dimension dimRealSize;
    /**
     * Size of one frame in the image strip, not of the whole image.
     */
    private Dimension imageSize;

    private Image image = null;
    private Image grayImage = null;
    private String label = null;
    private int imageIndex;   // Ausgewaehltes Bild in der Zeile

    private byte state;  // aktueller Zustand
    private byte oldstate; // vorheriger Zustand
    private Color colHlNorm; // Hintergrund normal hell
    private Color colHlHl;   // Hintergrund hell
    private Color colShd;    // Schatten
    private Color colHlShd;  // Hintergrund dunkel
    private Color colFg;  // Vordergrundfarbe
    private Color colBg;  // Hintergrund

    private Font fontLabel;
    private FontMetrics fontMetrics;

    private Image offscreenImage = null;

    /**
     * When false, mouse handlers ignore events, no action fires and the disabled look is drawn.
     */
    private boolean active = true;

    /**
     * Created on the first addActionListener; null means no listeners yet.
     */
    private transient Vector alisteners = null;

    private transient Vector mlisteners = null;

    /**
     * When true the disabled look is never drawn, even while active is false.
     */
    private boolean alwaysInactive = false;

    /**
     * Set by the mouse handlers; paint uses them to choose the bevel colours.
     */
    final static byte StateNormal = 0;
    final static byte StateHighlight = 1;
    final static byte StatePressed = 2;

    /**
     * Mask handed to GrayFilter; every pixel of the gray image is ANDed with it.
     */
    private int darkness = 0xffafafaf;

    /**
     * imageSize stays null here; every use of it in this class sits behind an image != null check.
     */
    public ImageButton(String label)  // label constructor
    {
	this.label = label;

	state = StateNormal;

	setDefaultValues();
	addMouseListener(this);

	// A zero size makes the first update with a non-zero size allocate the offscreen buffer.
	dimRealSize = new Dimension(0, 0);
    } // end public ImageButton(String label)  //

    /**
     * state is not set here and keeps the byte default 0, which equals StateNormal.
     */
    public ImageButton(Image image, Dimension imageSize, int imageIndex)
    {
	this.image  = image;

	this.imageSize = imageSize;
	this.imageIndex = imageIndex;

	setDefaultValues();
	addMouseListener(this);

	dimRealSize = new Dimension(0, 0);
    }

    public ImageButton(Image image, Dimension imageSize, int imageIndex, boolean alwaysInactive)
    {
	this.image = image;

	this.imageSize = imageSize;
	this.imageIndex = imageIndex;
	this.alwaysInactive = alwaysInactive;

	setDefaultValues();
	addMouseListener(this);

	dimRealSize = new Dimension(0, 0);
    } // end public ImageButton(Image image, Dimension imageSize, int imageIndex, boolean alwaysInactive)

    public ImageButton(String label, Image image, Dimension imageSize, int imageIndex )
    {
	this.label = label;
	this.image = image;

	this.imageSize = imageSize;
	this.imageIndex = imageIndex;

	setDefaultValues();
	addMouseListener(this);

	dimRealSize = new Dimension(0, 0);
    } // end public ImageButton(String label, Image image, Dimension imageSize, int imageIndex )

    private Image getGrayImage(Image orgImg)
    {
	// Built once and reused, so later changes to image or darkness do not rebuild it; the whole
	// strip is filtered, so any imageIndex still matches.
	if (grayImage == null) {
	    ImageFilter gr = new GrayFilter(darkness);
	    ImageProducer prod = new FilteredImageSource(orgImg.getSource(), gr);
	    grayImage = createImage(prod);
	}
	return grayImage;
    }

    /**
     * canFilterIndexColorModel lets the filter run on a palette instead of every pixel, which
     * holds because filterRGB ignores x and y.
     */
    class GrayFilter extends RGBImageFilter
    {
	private int darkness = 0xffafafaf;

	public GrayFilter()
	{
	    canFilterIndexColorModel = true;
	}

	public GrayFilter(int darkness)
	{
	    this();
	    this.darkness = darkness;
	}

	public int filterRGB(int x, int y, int rgb)
	{
	    // AND can only clear bits, so no channel ever gets brighter than in the source.
	    return rgb & darkness;
	}

    }

    // Adds action listener
    public void addActionListener(ActionListener l)
    {
	if (alisteners == null) alisteners = new Vector();
	alisteners.addElement(l);
    } // end public void addActionListener(ActionListener l)

    // Removes aktion listener
    public void removeActionListener(ActionListener l)
    {
	// Removing before any listener was added is a no-op.
	if (alisteners == null) return;
	alisteners.removeElement(l);
    } // end public void removeActionListener(ActionListener l)

    // Sets image index
    public void setImageIndex(int imageIndex)
    {
	this.imageIndex = imageIndex;
	repaint();
    } // end public void setImageIndex(int imageIndex)


    // Sets default colors and size
    public void setDefaultValues()
    {
	colBg      = SystemColor.control;
	colFg      = SystemColor.controlText;
	colHlHl    = SystemColor.controlLtHighlight;
	colHlNorm  = SystemColor.controlHighlight;
        colShd     = SystemColor.controlShadow;
        colHlShd   = SystemColor.controlDkShadow;
	fontLabel  = new Font("SansSerif", Font.PLAIN, 12);
	fontMetrics = getFontMetrics(fontLabel);

	// Example: label width 40, ascent 10 and a 16x16 frame give w = 66; font height 15 plus
	// leading 2 gives 17, which beats 16, so the size is 66x17.
	if (image != null && label != null) {
	    int w = fontMetrics.stringWidth(label) + fontMetrics.getAscent() + imageSize.width;
	    int h = (fontMetrics.getHeight() + fontMetrics.getLeading());
	    if (h < imageSize.height)
		h = imageSize.height;
	    dimSize = new Dimension(w, h);
	} else if (image != null) {
	    dimSize = new Dimension(imageSize.width, imageSize.height);
	} else if (label != null) {
	    // The ascent is added as horizontal padding around the text.
	    dimSize = new Dimension( fontMetrics.stringWidth(label) + fontMetrics.getAscent(),
				     fontMetrics.getHeight() + fontMetrics.getLeading());
	}
    } // end public void setDefaultValues()

    /**
     * Only sets the flag and repaints without calling the superclass, so AWT still delivers mouse
     * events and the handlers filter them.
     */
    public void setEnabled(boolean active) {
	this.active = active;
	repaint();
    }

    public void addNotify()
    {
	super.addNotify();
    }

    /**
     * Preferred and minimum size are the same value, computed once when the button is built.
     */
    public Dimension getPreferredSize() {
	return dimSize;
    }

    public Dimension getMinimumSize() {
	return dimSize;
    }

    // double buffering
    public void update(Graphics g)
    {
	// The buffer is recreated only when the component size changes; paint draws into it and one
	// drawImage copies it out to avoid flicker.
	if (dimRealSize.width != getSize().width
	    || dimRealSize.height != getSize().height) {
	    offscreenImage = createImage(getSize().width, getSize().height);
	    dimRealSize.setSize(getSize().width, getSize().height);
	}

	Graphics gImg = offscreenImage.getGraphics();
	paint(gImg);
	gImg.dispose();
	g.drawImage(offscreenImage, 0, 0, null);
    }

    public void paint( Graphics g )  // repaint()
    {
	// Adjustments for text and image
        int txtAdj_X = 0;
        int txtAdj_Y = 0;
        int imgAdj_X = 0;
        int imgAdj_Y = 0;

	g.setFont( fontLabel );
	g.setColor( colBg );
	// Background
	g.fillRect(0, 0, getSize().width-1, getSize().height-1);

	// Draw borders: top and left edge first, then right and bottom edge
        switch (state) {
	case StateNormal:
	    g.setColor( colHlNorm );
	    break;
	case StateHighlight:
	    g.setColor( colHlHl );
	    break;
	case StatePressed:
	    g.setColor( colHlShd );
	    break;
	}
        g.drawLine(0, 0, getSize().width-1, 0);
        g.drawLine(0, 0, 0, getSize().height-1);
	switch (state) {
	case StateNormal:
	    g.setColor( colShd );
	    break;
	case StateHighlight:
	    g.setColor( colHlShd );
	    break;
	case StatePressed:
	    g.setColor( colHlHl );
	    break;
	}
        g.drawLine(getSize().width-1, 0, getSize().width-1, getSize().height-1);
        g.drawLine(0, getSize().height-1, getSize().width-1, getSize().height-1);

        // Text colour follows the same disabled test as the image choice below.
        if (!active && !alwaysInactive) {
            g.setColor(colShd);
        } else {
            g.setColor(colFg);
        }
        // Image and label are centred as one block with the image on the left and the text right
        // after it.
        if (label != null && image != null) {
            int w = fontMetrics.stringWidth(label) + imageSize.width;
            int h = (fontMetrics.getHeight() + fontMetrics.getAscent() + fontMetrics.getLeading());
            if (fontMetrics.getHeight() < imageSize.height)
                h = imageSize.height;
            imgAdj_X = (getSize().width - w)/2;
            imgAdj_Y = (getSize().height - h)/2 + 1;
            txtAdj_X = (getSize().width - w)/2 + imageSize.width;
            txtAdj_Y = (getSize().height - fontMetrics.getHeight())/2
                + fontMetrics.getAscent() + fontMetrics.getLeading() - 1;
	    // paint normal or gray image according to active
            g.drawImage( (!active && !alwaysInactive) ? getGrayImage(image) : image,
			 imgAdj_X, imgAdj_Y,
			 imgAdj_X+imageSize.width-1, imgAdj_Y+imageSize.height-1,
			 imageIndex*imageSize.width,0,(imageIndex+1)*imageSize.width-1,imageSize.height-1, this );
            g.drawString( label, txtAdj_X, txtAdj_Y );
        } else if (label != null) {
            // Text is centred horizontally; the baseline is placed so the font height is centred
            // vertically.
            txtAdj_X = (getSize().width - fontMetrics.stringWidth(label))/2;
            txtAdj_Y = (getSize().height - fontMetrics.getHeight())/2
                + fontMetrics.getAscent() + fontMetrics.getLeading() - 1;
            g.drawString( label, txtAdj_X, txtAdj_Y );
        } else if (image != null) {
            imgAdj_X = (getSize().width - imageSize.width)/2;
            imgAdj_Y = (getSize().height - imageSize.height)/2;
	    // paint normal or gray image according to active
            g.drawImage( (!active && !alwaysInactive) ? getGrayImage(image) : image,
			 imgAdj_X, imgAdj_Y,
			 imgAdj_X+imageSize.width-1, imgAdj_Y+imageSize.height-1,
			 imageIndex*imageSize.width,0,(imageIndex+1)*imageSize.width-1,imageSize.height-1, this );
        }
    } // end public void paint( Graphics g )  // repaint()

    public boolean imageUpdate( Image img, int infoflags, int x, int y, int width, int height )
    {
        // Once ALLBITS arrives it repaints and returns false to stop further notifications;
        // partial loads return true to keep receiving them.
        if ((infoflags & ALLBITS) != 0) {
            repaint();
            return false;
        } else {
            return true;
        }
    } // end public boolean imageUpdate( Image img, int infoflags, int x, int y, int width, int height )

    // MouseListener implementation
    public void mouseReleased( MouseEvent e )
    {
	// A release outside the bounds cancels the click: no state change and no action.
	if (!active || !contains(e.getPoint())) return;

        // Returns to highlight because the pointer is still over the button, then fires each
        // listener with an ActionEvent of id 0 and no command.
        state = StateHighlight;
	repaint();
	if (alisteners == null || alisteners.isEmpty()) return;

	ActionEvent ae = new ActionEvent(this, 0, null);
	synchronized (alisteners) {
            Enumeration e_ = alisteners.elements();
            while(e_.hasMoreElements()) {
		((ActionListener)e_.nextElement()).actionPerformed(ae);
            }
	}
    } // end public void mouseReleased( MouseEvent e )

    /**
     * Pressed state shows the sunken border until release or exit.
     */
    public void mousePressed( MouseEvent e ) {
	if (!active) return;

	state = StatePressed;
	repaint();
    }

    public void mouseEntered( MouseEvent e ) {
	if (!active) return;

        state = StateHighlight;
	repaint();
    }

    public void mouseExited( MouseEvent e )
    {
	if (!active) return;

        state = StateNormal;
	repaint();
    } // end public void mouseExited( MouseEvent e )

    public void mouseMoved( MouseEvent e )
    {
    }

    public void mouseDragged(MouseEvent e)
    {
    }

    /**
     * Hands the click to each registered mouse listener; returns at once when there are none.
     */
    public void mouseClicked(MouseEvent e)
    {
        if (mlisteners == null || mlisteners.isEmpty()) return;
	synchronized (mlisteners) {
	    Enumeration es = mlisteners.elements();
	    while(es.hasMoreElements()) {
		MouseListener listener = (MouseListener)es.nextElement();
		listener.mouseClicked(e);
	    }
	}
    } // end public void mouseClicked(MouseEvent e)


} // end class ImageButton extends Canvas implements MouseListener
