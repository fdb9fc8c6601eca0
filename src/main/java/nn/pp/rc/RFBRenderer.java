/*
 * Base for framebuffer renderers. Subclasses implement pixel-format negotiation and per-encoding
 * rectangle drawing, while this class provides a read-ahead byte reader over the protocol stream,
 * JPEG rectangle decoding through the AWT image pipeline, and the on-screen-display banner and
 * blanking. paintContent draws the back buffer vimg scaled to the target, or black when blanked.
 * setOSDState updates the message manager and banner image, and it arms a timer whose expiry hides
 * the banner.
 */
package nn.pp.rc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.VolatileImage;
import java.io.EOFException;
import java.io.IOException;

import smc.ext.OSDMessage;
import smc.ext.OSDMessageManager;

public abstract class RFBRenderer implements RCRenderer, ActionListener, ImageObserver
{

	/**
	 * Must be set through setRFBProto before drawJpegRect reads from its stream.
	 */
	protected RFBproto rfb;
	protected Component comp;

	/**
	 * Framebuffer size set by setRenderSize; generateOSDImage and paintContent dereference it.
	 */
	protected Dimension mysize;

	/**
	 * Back buffer; paintContent casts it to VolatileImage.
	 */
	protected Image vimg;
	protected Graphics gvimg;

	/**
	 * A single message object reused for every server OSD message; its text tells whether a new
	 * message differs.
	 */
	OSDMessage osdMessage = new OSDMessage("default", 25, 10, 20);
	public OSDMessageManager osdManager =  new OSDMessageManager();
	private int bufsize = 65536;
	/**
	 * Read-ahead buffer of 64 KiB for readBufferedByte.
	 */
	private byte buf[] = new byte[bufsize];
	
	/**
	 * count is the number of valid bytes in buf, and pos is the next one to return; count - pos
	 * bytes are unread.
	 */
	private int count = 0, pos = 0;
	/**
	 * Banner height in pixels, also used as the font size.
	 */
	private final int osd_height = 20;
	private GenericTimer osd_timer = null;
	private Color osd_bgcolor = new Color(0x20, 0x20, 0x80);
	private Color osd_fgcolor = new Color(0x60, 0x60, 0xf0);
	private Font osd_font;
	private FontMetrics osd_metrics;
	private String osd_message;
	private boolean osd_blank = false;
	/**
	 * Either flag blanks the screen: osd_blank comes from the server's OSD state, and screen_blank
	 * comes from setBlank.
	 */
	private boolean screen_blank = false; 
	private Image osd_image = null;
	/**
	 * True when the banner image holds a non-empty message.
	 */
	private boolean osd_show = false;

	@Override
	public OSDMessageManager getOSDManager(){
		return osdManager;
	}
	protected final int readBufferedByte(MonitoringDataInputStream is) throws IOException {
		// The buffer is refilled only when fully consumed; a read may return fewer bytes than the
		// buffer holds. End of stream resets count and throws EOFException.
		if (count - pos <= 0 ) {
			count = is.read(buf);
			pos = 0;
			if (count < 0) {
				count = 0;
				throw new EOFException();
			}
		}
		// Masking gives a value from 0 to 255.
		return buf[pos++] & 0xff;
	}

	protected final void finishBufferedReading(MonitoringDataInputStream is) {
		// Passes the unread range from pos to count to the stream's stall method, then empties the
		// buffer so the next buffered read starts afresh.
		is.stall(buf, pos, count - pos);
		count = pos = 0; 
	}

	abstract void sendPixelMsg() throws IOException;
	abstract void sendUpdateMsg() throws IOException;

	abstract void drawRawRect(int x, int y, int w, int h, boolean swap) throws IOException;
	abstract void drawRawVSCRect(int x, int y, int w, int h, boolean swap) throws IOException;
	abstract void drawHextileRect(int x, int y, int w, int h, boolean swap) throws IOException;
	abstract void drawTightRect(int x, int y, int w, int h) throws IOException;
	abstract void drawTightCachedRect(int x, int y, int w, int h) throws IOException;
	abstract void drawCopyRect(int sx, int sy, int x, int y, int w, int h) throws IOException;

	abstract void drawLRLERect(long encoding, int x, int y, int w, int h) throws IOException; 

	abstract void setNewTightCacheSize();
	abstract void enableTightCache(boolean enable);

	@Override
	public abstract void repaint();

	@Override
	public abstract void setInterpol(boolean bicubic);

	@Override
	public abstract void dispose();

	// constructor
	public RFBRenderer(Component gcomp)
	{
		comp = gcomp;

		osd_font = new Font("Monospaced", Font.BOLD, osd_height);
		// Metrics are taken once from the default toolkit and used to centre every banner.
		osd_metrics = Toolkit.getDefaultToolkit().getFontMetrics(osd_font);
	}

	public void setRFBProto(RFBproto rfbp)
	{
		rfb = rfbp;
	}

	@Override
	public void setRenderSize(Dimension size)
	{	
		// The banner is regenerated, because its width follows the framebuffer width.
		mysize = size;
		generateOSDImage();
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// Timer expiry hides the banner but keeps the message, so a later setOSDState can show it
		// again.
		osd_show = false;
		repaint();
	}

	public void setOSDState(boolean blanking, String message, int timeout) {
		// Only a non-empty message that differs from the current one is re-registered with the
		// manager, with a timeout of 5; it is removed first so it appears just once.
		if (message != null && message.length() != 0 &&
				!message.equals(osdMessage.message)) {
			osdMessage.timeout = 5;
			osdMessage.message = message;
			if (osdManager.isContainOSDMessage(osdMessage)) {
				osdManager.removeOSDMessage(osdMessage);
			}
			osdManager.addOSDMessage(osdMessage);
		}
		
		osd_blank = blanking;
		osd_message = message;
		generateOSDImage();
		// The previous timer is stopped so an earlier timeout cannot hide the new message.
		if (osd_timer != null) {
			osd_timer.stop();
		}
		// A timer is armed only for a positive timeout while a banner is shown, that is, for a
		// non-empty message.
		if (timeout > 0 && osd_show) {
			osd_timer = new GenericTimer(timeout, this);
			osd_timer.start();
		}
		repaint();
	}

	void setBlank(boolean blank) {
		screen_blank = blank;
		repaint();
	}

	private void generateOSDImage() {
		if (osd_message != null && osd_message.length() > 0) 
		{
			osd_image = comp.createImage(mysize.width, osd_height);
			Graphics g = osd_image.getGraphics();
			g.setColor(osd_bgcolor);
			g.fillRect(0, 0, mysize.width, osd_height);
			g.setColor(osd_fgcolor);
			g.setFont(osd_font);

			int msg_width = osd_metrics.stringWidth(osd_message);
			int msg_height = osd_metrics.getMaxDescent() + osd_metrics.getMaxAscent();

			// The text is centred both ways. Example: with a maxAscent of 16 and a maxDescent of
			// 4, msg_height is 20, so the baseline is 20 - (20 - 20) / 2 - 4 = 16.
			g.drawString(osd_message, 
					(mysize.width - msg_width) / 2,
					osd_height - (osd_height - msg_height) / 2 
					- osd_metrics.getMaxDescent());
			g.dispose();

			osd_show = true;	
		}else
		{
			osd_show = false;
		}

	}
	protected void paintContent(Graphics g, boolean scaled, Dimension size) 
	{
		Dimension target_size = scaled ? size : mysize;
		int osd_h = size.height * osd_height / mysize.height;

		// If the volatile buffer's contents were lost, nothing is drawn this time.
		if (((VolatileImage)vimg).contentsLost())
		{
			System.out.println("Content is lost ");
			return;
		}

		// The manager processes the back buffer, and the image it returns is what gets drawn.
		osdManager.processOSDMessage( vimg );
		Image realVimage = osdManager.getReplacedImage();

		
		g.setClip(0, 0, target_size.width, target_size.height);
		// When blanked, the screen is filled black and only the OSD messages are drawn, directly
		// on the graphics.
		if (osd_blank || screen_blank) {
			g.setColor(Color.black);
			g.fillRect(0, 0, target_size.width, target_size.height);
			osdManager.drawOSDMessageDirectlyByGraphics( g );
		} else {			
			g.drawImage(realVimage,0, 0, target_size.width, target_size.height, null );			
			
		}
	}

	@Override
	public boolean imageUpdate(Image img, int infoflags,
			int x, int y, int w, int h) {

		// keep waiting until the image is complete or aborted
		if ((infoflags & (ALLBITS | ABORT)) == 0) {
			return true;
		}
		// The field is read once: after a timed out wait it is null or already the next rectangle's,
		// and an image that is no longer awaited is not drawn.
		Rectangle rect = jpegRect;
		if ((infoflags & ALLBITS) != 0 && rect != null && img == jpegImage) {
			// Holding the rectangle's lock means drawJpegRect must already be in its wait, so the
			// notify cannot be missed.
			synchronized (rect) {
				// Draw the decoded image and notify the waiting thread
				int rx = rect.x, ry = rect.y; 
				int rw = rect.width, rh = rect.height;
				jimgsrc.newPixels(rx, ry, rw, rh);
				gvimg.setClip(rx, ry, rw, rh);
				gvimg.drawImage(img, rx, ry, null);
				rect.notify();
			}
		}
		return false;
	}

	protected MemoryImageSource jimgsrc;
	Rectangle jpegRect;
	Image jpegImage;

	public void drawJpegRect(int x, int y, int w, int h) throws IOException {

		// The length is an unsigned 32-bit value read as a long; capping it at Integer.MAX_VALUE
		// keeps the array size cast non-negative.
		long len = rfb.is.readUnsignedInt();
		if (len < 0 || len > Integer.MAX_VALUE) {
			throw new IOException("Invalid JPEG rectangle length " + len);
		}
		byte[] buf = new byte[(int)len];
		rfb.is.readFully(buf);

		Image img = Toolkit.getDefaultToolkit().createImage(buf);

		// Image and rectangle are published before decoding starts, so imageUpdate can match the
		// finished image.
		jpegImage = img;
		jpegRect = new Rectangle(x, y, w, h);
		// prepareImage is called while the lock is held, so imageUpdate blocks until wait releases
		// the lock. The wait lasts at most 3000 ms; on timeout the method returns normally and the
		// rectangle stays undrawn.
		synchronized (jpegRect) {
			// Let the imageUpdate() method do all the work, then wait
			// until it finishes decoding these pixel data.
			Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, this);
			try {
				jpegRect.wait(3000);
			} catch (InterruptedException ex) {
				throw new IOException("Interrupted while decoding JPEG image");
			}
		}
		jpegRect = null;
	} // drawJpegRect

	/**
	 * Takes the pending OSD timer off the shared queue and detaches this renderer as its listener,
	 * so no later expiry reaches it.
	 */
	public void removeOSDTimer()
	{
		if( osd_timer != null )
		{
			TimerQueue.sharedInstance().removeTimer(osd_timer);
			osd_timer.actionListener = null;
			osd_timer = null;		
		}
	}

}
