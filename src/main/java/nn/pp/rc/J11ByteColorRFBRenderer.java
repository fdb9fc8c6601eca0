package nn.pp.rc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.IOException;

/**
 * Renderer drawing into a plain offscreen image, without stretching support.
 */
public class J11ByteColorRFBRenderer extends ByteColorRFBRenderer {

    /* Those variables control to keep sync on repaint. see repaint() method */
    private boolean repaint_done;

    public J11ByteColorRFBRenderer(Component comp) {
        super(comp);
    }

    /**
     * Every update asks the server for the full framebuffer.
     */
    public void sendUpdateMsg() throws IOException {
        rfb.writeFullFramebufferUpdateRequest();
    }

    public void setRenderSize(Dimension mysize) {
	super.setRenderSize(mysize);

	if (vimg!=null)
	    vimg.flush();

	if (gvimg!=null)
	    gvimg.dispose();

	// The old image is flushed and its Graphics disposed before a new one of the new size replaces
	// both.
	vimg  = comp.createImage(mysize.width, mysize.height);
	gvimg = vimg.getGraphics();
    }

    public void setInterpol(boolean b) {
    	// dont support stretching in J1.1
    }

    public void paint(Graphics g, boolean supportStretching, Dimension newSize) {
        if (vimg != null) { // paint it only when image is initialized
            paintContent(g, supportStretching, newSize);
        }
        // Set even when nothing was painted, so a caller blocked in repaint() is always released.
        synchronized (this) {
            repaint_done = true;
            notifyAll();
        }
    }

    /**
     * Blocks until paint has run. It must not be called on the AWT event thread, which would never
     * get to paint. The loop absorbs spurious wakeups, and interrupts are ignored.
     */
    public void repaint() {
        synchronized (this) {
            comp.repaint();
            repaint_done = false;
            while (!repaint_done) {
                try {wait();} catch(InterruptedException ie){}
            }
        }
    }


    /**
     * public String to convenient in debug output.
     * Should be overwritten by subclasses
     */
    public String toString() {
        return getClass().toString();
    }
}
