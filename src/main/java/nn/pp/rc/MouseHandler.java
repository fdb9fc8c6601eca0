package nn.pp.rc;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/** Turns the canvas' mouse events into pointer events for the protocol. */
public abstract class MouseHandler {
	protected Component comp;
	protected RCProto proto;
	// last position seen, for the Intelligent Sync move
	Point oldPos = new Point();

	public MouseHandler(Component comp) {
		this.comp = comp;
	}

	public void setRCProto(RCProto p) {
		proto = p;
	}

	public void handleMouseEvent(MouseEvent e) {
		processMouseEvent(e);
	}

	protected abstract void processMouseEvent(MouseEvent e);

	// RFB button mask of the buttons down after e: bit 0 left, 1 middle, 2 right
	protected int getPointerMask(MouseEvent e) {
		int m = e.getModifiersEx();
		return ((m & InputEvent.BUTTON1_DOWN_MASK) != 0 ? 1 : 0)
			| ((m & InputEvent.BUTTON2_DOWN_MASK) != 0 ? 2 : 0)
			| ((m & InputEvent.BUTTON3_DOWN_MASK) != 0 ? 4 : 0);
	}

	// getPointerMask keeps no state, so the base has no mask to clear
	protected void clearPointerMask() {
	}

	public abstract boolean needMouseHandling();

	public abstract void handleMouseSyncKey();
}
