/*
 * Adds the RFB layer to the generic console handler. It owns the RFB protocol object and the
 * renderer, and once connected it hands the protocol to the shared chat, mouse, traffic and
 * video-settings objects. When the connection ends it disposes the renderer and gives the shared
 * objects back to a parent handler. Subclasses supply the connection setup and the format,
 * encoding and framebuffer-update messages.
 */
package nn.pp.rc;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.PrintStream;

public abstract class RFBHandler extends RCHandler implements ActionListener {
	
    RFBproto rfbProto;
    /**
     * rdr is the renderer that getRenderer, dispose and distributeProto use; rdr16 and rdr8 keep
     * the last true-colour and byte-colour renderers built by loadRFBRenderer.
     */
    RFBRenderer rdr = null;
    RFBRenderer rdr16 = null;
    RFBRenderer rdr8 = null;
	
    ForensicPanel forensicPanel;
    boolean pendingFormatChange = false;
	
    protected boolean repaint_scheduled = false;
    protected GenericTimer repaint_timer;
    
	public RFBHandler(RCHandler ps, RFBProfile profile) {
		super(ps, profile);
	}

	public RFBHandler(ServerConsolePanelBase scp, RCCanvasPanel canvas,
			ChatFrame chat, TrafficMonitor tmoni,
			VideoSettingsFrame vs, MouseHandler mhandler1, MouseHandler mhandler2,
			PrintStream logger, RFBProfile profile) {
		super(scp, canvas, chat, tmoni, vs, mhandler1, mhandler2, logger, profile);
	}
	
	public RFBHandler() {
	}
	public abstract void init( ServerConsolePanelBase scp, RCCanvasPanel canvas,
                   		        ChatFrame chat, TrafficMonitor tmoni, VideoSettingsFrame vs,
                           		MouseHandler mhandler1, MouseHandler mhandler2,
                           		PrintStream logger, RFBProfile profile);

	public RCRenderer getRenderer() {
        return (rdr);
	}

	public RFBproto getRFBProto() {
		return (rfbProto);
	}

	protected abstract void establishConnection() throws IOException;
    
	public void disconnect() 
    {    	
		// The base disconnect stops the worker thread first, and only then is the renderer
		// disposed and the parent re-attached.
		super.disconnect();
		dispose();
    }   

	protected void disposeConnect()
	{
        scp.disconnected(this);	
	}

	protected void dispose() 
    {        
        rdr.dispose();
        
        // For a child handler, the parent redistributes its own protocol so the shared mouse
        // handlers, chat and canvas point back at it.
        if(parent != null) parent.distributeProto();
        scp.disconnected(this);        
    }
    
	/** 
	 * notify all VNC specific objects that the connection has opened,
	 * and give them a reference to the VNC proto object. 
	 */
	public void distributeProto() 
	{
		// rdr, the first mouse handler, the traffic monitor and the canvas are used without null
		// checks; chat, the second mouse handler and the settings frame may be null.
		rdr.setRFBProto(rfbProto);
		if (chat!=null)
			chat.setRFBProto(rfbProto);
		mhandler1.setRCProto(rfbProto);
		if(mhandler2 != null)
			mhandler2.setRCProto(rfbProto);
		tmoni.setStreams(rfbProto.min,rfbProto.mout);
		if (vsframe!=null)
			vsframe.setRFBproto(rfbProto);	
		canvas.setRCHandler(this);
        logger.println(canvas);
	}
    
	public void actionPerformed(ActionEvent evt) {
		// Only sets the flag for a later repaint; no drawing happens in the event callback.
		repaint_scheduled = true;
	}

	public abstract void sendFormatAndEncodings(boolean useTurboHack) throws IOException;
    
	abstract void sendFramebufferUpdateRequest() throws IOException;

	abstract void sendFullFramebufferUpdateRequest() throws IOException;
	
    public void setBlank(boolean blank) 
    {    
		if(rdr != null)
			rdr.setBlank(blank);
	}
    
    public String toString()
    {
		if(proto == null)
			return T.__("not connected");
		return rfbProto.getSecDesc();
    }
    
	/** Choose a renderer instance */
	protected RFBRenderer loadRFBRenderer(Component screen, boolean trueColor) {
		RFBRenderer renderer;
		// Java 1.4 runtimes get the J14 variant; the new renderer goes into rdr16 or rdr8 by
		// colour type, while rdr is left for the caller to assign.
		if (trueColor && JVMVersionInfo.getJVMVersionInfo().isJava14())
			rdr16 = renderer = new J14TrueColorRFBRenderer(screen);
		else if ( trueColor )
			rdr16 = renderer = new J11TrueColorRFBRenderer(screen);
		else if ( JVMVersionInfo.getJVMVersionInfo().isJava14() )
			rdr8 = renderer = new J14ByteColorRFBRenderer(screen);
		else
			rdr8 = renderer = new J11ByteColorRFBRenderer(screen);
		return renderer;
	}
	
}
