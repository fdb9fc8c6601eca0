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

/**
 * J14TrueColorRFBRenderer is a renderer that uses a {@link VolatileImage}
 * as buffer.
 */
public class J14TrueColorRFBRenderer extends TrueColorRFBRenderer {

    private VolatileImage vvimg;
    /**
     * whether repaint was called.
     */
    private boolean repaint_done;
    static RenderingHints smoothHints = new RenderingHints(
                            RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);

    private boolean interpolcabable = true;
    private boolean interpol = false;

    public J14TrueColorRFBRenderer(final Component comp) {
        super(comp);
        // Disabling focus traversal keys lets Tab and Shift+Tab reach the component as key events
        // instead of moving the focus.
        comp.setFocusTraversalKeysEnabled(false);
    }

    /**
     * Requests a repaint of the component.
     */
    public void sendUpdateMsg() throws IOException {
            repaint();
    }

    public void setRenderSize(final Dimension mysize) {
        super.setRenderSize(mysize);
        // Kept so that paint can recreate the image at the same size after it becomes
        // incompatible.
        this.mysize = mysize;
        createVImg(mysize);
    }

    public void setInterpol(final boolean set) {
        if (interpol != set) {
            interpol = set;
            repaint();
        }
    }
   /**
    * Paints the video buffer containing the update to a {@link Graphics}.
    * @param g graphics to paint to
    * @param scaled whether to apply interpolation hints and catch
    *        {@link ImagingOpException}s while painting.
    * @param size the current size of the display to paint to.
    */
    public void paint(Graphics g, boolean scaled, Dimension size) {
        // Until setRenderSize has created the image there is nothing to paint. createVImg sets
        // vimg and vvimg together.
        if (vimg == null) {
            return;
        }
        // Repeats while the volatile image's contents were lost during painting, so a frame drawn
        // from lost contents is redrawn.
        do {
            // first the state of the imagebuffer is queried
            int imstat = vvimg.validate(comp.getGraphicsConfiguration());
            switch (imstat)  {
                // There is no break here. A recreated image also falls through to be cleared and
                // to request a full framebuffer update, because its contents are undefined just
                // like a restored one's.
                case VolatileImage.IMAGE_INCOMPATIBLE:
                        createVImg(mysize);
                case VolatileImage.IMAGE_RESTORED:
                        gvimg.dispose();
                        gvimg = vvimg.createGraphics();
                        gvimg.setColor(Color.black);
                        gvimg.fillRect(0,0, mysize.width, mysize.height);
                        try {
                            // Only the remote side can resend the screen, so a full update is
                            // requested after the black fill.
                            rfb.writeFullFramebufferUpdateRequest();
                        } catch (IOException e) {
                        }
            }

            if (scaled) {
                // interpolation hints are applied if requested and supported,
                // then the video update is rendered.
                if (interpolcabable && interpol) {
                    ((Graphics2D)g).setRenderingHints(smoothHints);
                }
                try {
                    paintContent(g, scaled, size);
                } catch (ImagingOpException e) {
                    // After one ImagingOpException, interpolation hints are no longer applied on
                    // later paints. This frame is not repainted here.
                    interpolcabable = false;
                }
            }
            else {
                // no hints are set, just render.
                paintContent(g, scaled, size);
            }
            // if the image contents were lost meanwhile, paint again.
        } while(vvimg.contentsLost());
    }
    /**
     * Repaints the component.
     */
    public void repaint() {
       comp.repaint();
    }

    private void createVImg(final Dimension mysize) {
        // The old image and its graphics are released before they are replaced.
        if (vimg != null) {
            vimg.flush();
        }
        if (gvimg != null) {
            gvimg.dispose();
        }
        // vimg and vvimg always refer to the same image after this assignment.
        vimg = vvimg = comp.createVolatileImage(mysize.width, mysize.height);
        gvimg = vvimg.createGraphics();
    }

    public String toString() {
        String truevol, acc = "na";
        // Both values read "na" until the first image has been created.
        if (null == vimg) {
            truevol = acc = "na";
        } else {
            ImageCapabilities ic = vvimg.getCapabilities();
            acc = ic.isAccelerated()+"";
            truevol = ic.isTrueVolatile()+"";
        }
        return getClass().toString() + "Console: TrueVolatile=" + truevol
               + " isAccelerated=" + acc;
    }
}
