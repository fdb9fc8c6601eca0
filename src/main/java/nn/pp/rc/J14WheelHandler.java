/*
 * Turns AWT mouse wheel events into remote pointer events; setRCProto must be called before
 * processWheelEvent, which sends through the stored protocol.
 */
package nn.pp.rc;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.IOException;

/**
 * Forwards mouse wheel events to the remote console protocol.
 */
public class J14WheelHandler {

    private RCProto proto = null;

    public J14WheelHandler() {
    }

    public void setRCProto(final RCProto p) {
        proto = p;
    }

    public boolean processWheelEvent(final MouseEvent e, final int cbuttons) {
        if (!(e instanceof MouseWheelEvent)) {
            return false;
        }
        MouseWheelEvent mwe = (MouseWheelEvent)e;
        try {
            // Position is sent as 0,0; only the wheel rotation and the caller's button mask carry
            // information.
            proto.writePointerEvent(false, 0, 0, mwe.getWheelRotation(),
                                    cbuttons);
        } catch (IOException ex) {
             System.out.println("Could not write WheelEvent: " + ex.getMessage());
        }
        // Returns true even when the write fails, because any wheel event counts as handled.
        return true;
    }
}
