/*
 * Sends each mouse move, drag, press and release to the remote side as an absolute pointer
 * position through the inherited protocol object, keeping the current button mask between events;
 * entering or leaving the component clears the mask.
 */
package nn.pp.rc;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;

public class MouseHandlerAbsolute extends MouseHandler {
	int pointerMask = 0;
	public	MouseHandlerAbsolute( Component comp )
	{
		super(comp);
	}
	protected void processMouseEvent( MouseEvent e )
	{
		// Cases fall through on purpose: a press also requests focus, press and release recompute
		// the mask, and all four kinds then send the pointer event.
		switch( e.getID() ) {
			case MouseEvent.MOUSE_PRESSED:	
				comp.requestFocus();
			case MouseEvent.MOUSE_RELEASED:	
				pointerMask = getPointerMask(e);
			case MouseEvent.MOUSE_MOVED:
			case MouseEvent.MOUSE_DRAGGED:
				// An IOException from the protocol is dropped, so one failed send does not stop
				// later events.
				try {
					proto.writePointerEvent( false, e.getX(), e.getY(), 0, pointerMask );
				} catch( IOException ioe ) {
				}
				break;
			case MouseEvent.MOUSE_ENTERED:
			case MouseEvent.MOUSE_EXITED:
				clearPointerMask();
				break;
		}
		// remember position for Move actions
		oldPos.x = e.getX();
		oldPos.y = e.getY();
	}
	public void actionPerformed( ActionEvent e )
	{
	}
	public boolean needMouseHandling(){
		return true;
	}
	public void handleMouseSyncKey(){
		try{
			proto.writeMouseSyncEvent( (byte)2);
		}
		catch( Exception e ){e.printStackTrace();}
	}
	public int getPointerMask(){
		return pointerMask;
	}
}
