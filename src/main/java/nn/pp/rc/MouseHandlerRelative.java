package nn.pp.rc;

import java.awt.AWTException;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Single mouse mode: a click into the canvas grabs the pointer, hides the local cursor and sends
 * relative motion; the pointer is put back to the centre with a Robot. The sync key releases it.
 */
public class MouseHandlerRelative extends MouseHandler {
	CustomCursor cursors;
	PrintStream logger;
	String syncKey;
	Robot robot;
	Cursor blank;
	boolean grabbed = false;
	// a warp to the centre is on its way; events before it still count from last
	boolean warping = false;
	Point last = new Point();

	public MouseHandlerRelative(RCCanvasPanel canvas, CustomCursor cursors, PrintStream logger, String syncKey)
			throws AWTException {
		super(canvas);
		this.cursors = cursors;
		this.logger = logger;
		this.syncKey = syncKey;
		robot = new Robot();
		blank = Toolkit.getDefaultToolkit().createCustomCursor(
				new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "blank");
	}

	protected void processMouseEvent(MouseEvent e) {
		oldPos.x = e.getX();
		oldPos.y = e.getY();
		Point p = e.getLocationOnScreen();
		if (!grabbed) {
			if (e.getID() == MouseEvent.MOUSE_PRESSED) {
				comp.requestFocus();
				comp.setCursor(blank);
				grabbed = true;
				last = p;
				warp();
				logger.println(T.__("Single mouse mode active, release with") + " " + syncKey);
			}
			return;
		}
		Point c = center();
		Dimension d = comp.getSize();
		int dx, dy;
		if (warping && Math.abs(p.x - c.x) <= d.width / 8 && Math.abs(p.y - c.y) <= d.height / 8) {
			// the warp arrived (perhaps merged with a move)
			warping = false;
			dx = p.x - c.x;
			dy = p.y - c.y;
		} else {
			dx = p.x - last.x;
			dy = p.y - last.y;
		}
		last = p;
		int wheel = e instanceof MouseWheelEvent ? ((MouseWheelEvent) e).getWheelRotation() : 0;
		try {
			if (dx != 0 || dy != 0 || wheel != 0 || e.getID() == MouseEvent.MOUSE_PRESSED
					|| e.getID() == MouseEvent.MOUSE_RELEASED)
				proto.writePointerEvent(true, dx, dy, wheel, getPointerMask(e));
		} catch (IOException ioe) {
		}
		if (!warping && (e.getID() == MouseEvent.MOUSE_EXITED
				|| Math.abs(p.x - c.x) > d.width / 4 || Math.abs(p.y - c.y) > d.height / 4))
			warp();
	}

	private Point center() {
		Point c = comp.getLocationOnScreen();
		Dimension d = comp.getSize();
		c.translate(d.width / 2, d.height / 2);
		return c;
	}

	private void warp() {
		Point c = center();
		warping = !c.equals(last);
		robot.mouseMove(c.x, c.y);
	}

	public boolean needMouseHandling() {
		return true;
	}

	// the sync key combination releases the grab
	public void handleMouseSyncKey() {
		if (!grabbed)
			return;
		grabbed = warping = false;
		comp.setCursor(cursors.getCurrentCursor().cursor);
		logger.println(T.__("Single mouse mode (click into screen to start)"));
	}
}
