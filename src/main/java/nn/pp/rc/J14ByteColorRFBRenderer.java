/*
 * Renders the framebuffer through a VolatileImage so drawing can use accelerated memory.
 * setRenderSize stores the size and rebuilds the image and its graphics. paint validates the image
 * on every pass: an incompatible image is rebuilt, and a rebuilt or restored one is cleared to
 * black and followed by a full framebuffer update request. The pass loops while the contents are
 * lost. When stretching, bilinear interpolation is applied if enabled and stays off for good after
 * an ImagingOpException.
 */
package nn.pp.rc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.ImageCapabilities;
import java.awt.RenderingHints;
import java.awt.image.ImagingOpException;
import java.awt.image.VolatileImage;
import java.io.IOException;

public class J14ByteColorRFBRenderer extends ByteColorRFBRenderer {

    /**
     * Same object as vimg, kept with the VolatileImage type to reach validate and contentsLost.
     */
    private VolatileImage vvimg;

    /**
     * Cleared after an ImagingOpException; the shown code never sets it back to true.
     */
    private boolean interpolcabable = true;
    private boolean interpol        = false;

    /* Those variables control to keep sync on repaint. see repaint() method */
    private boolean repaint_done;

    static RenderingHints smoothHints =
	new RenderingHints(RenderingHints.KEY_INTERPOLATION,
			   RenderingHints.VALUE_INTERPOLATION_BILINEAR);

    public J14ByteColorRFBRenderer(Component comp) {
        super(comp);
	// we want to have tab key events
	comp.setFocusTraversalKeysEnabled(false);
    }

    public void sendUpdateMsg() throws IOException {
	// Only schedules a repaint; no update request goes to the server here.
	repaint();  // VolatileImage
    }

    public void setRenderSize(Dimension s) {
	super.setRenderSize(s);

	mysize = s; // remember
	createVImg(mysize);
    }

    public void setInterpol(boolean i) {
	if (interpol != i) {
	    interpol = i;
	    repaint();
	}
    }

    public void paint(Graphics g, boolean supportStretching, Dimension c) {
	if (vimg==null)
	    return;
	do {
	    // Validating against the component's current graphics configuration tells the loop whether
	    // the image survived.
	    int vCode = vvimg.validate(comp.getGraphicsConfiguration());

	    switch(vCode) {
	    // Falls through on purpose, so a rebuilt image also gets fresh graphics, a black fill and
	    // a full update request.
	    case VolatileImage.IMAGE_INCOMPATIBLE: // = 2
		createVImg(mysize);
	    case VolatileImage.IMAGE_RESTORED: // =  1
		gvimg.dispose();
		gvimg = vvimg.createGraphics();
		gvimg.setColor(Color.black);
		gvimg.fillRect(0,0,mysize.width, mysize.height);

		try {
		    // force full update when screen is restored
		    rfb.writeFullFramebufferUpdateRequest();
		} catch (IOException ioe) {
		}
		break;
	    case VolatileImage.IMAGE_OK: // = 0
	    default:
		break;
	    }
	    // The hint is applied only when stretching, because unstretched painting needs no
	    // interpolation.
	    if (supportStretching) {
		if (interpolcabable && interpol) {
		    ((Graphics2D)g).setRenderingHints(smoothHints);
		}
		try {
		    paintContent(g, supportStretching, c);
		} catch (ImagingOpException ioe) {
		    interpolcabable = false;
		}
	    } else {
		paintContent(g, supportStretching, c);
	    }
	} while (vvimg.contentsLost());
    }

    public void repaint() {
	comp.repaint();
    }

    private void createVImg(Dimension d) {
	if (vimg!=null) {
	    vimg.flush();
	}

	if (gvimg!=null)
	    gvimg.dispose();

	vimg = vvimg = comp.createVolatileImage(d.width, d.height);
	gvimg = vvimg.createGraphics();
    }

    public String toString() {
	String TrueVol   = "";
	String Accel     = "";

	if (vvimg == null) {
	    TrueVol = "na";
	    Accel   = "na";
	} else {
	    ImageCapabilities vic = vvimg.getCapabilities();
	    Accel   = vic.isAccelerated()?"true":"false";
	    TrueVol = vic.isTrueVolatile()?"true":"false";
	}

	return getClass().toString() + "Console: TrueVolatile=" + TrueVol + " isAccelerated=" + Accel;
    }


}
