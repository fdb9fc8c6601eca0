package nn.pp.rc;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

import nn.pp.rckbd.KeyboardEvent;
import nn.pp.rckbd.KeyboardListener;

/**
 * this class abstracts the communication with a protocol.  After instanciating
 * it with appropriate parameters, connect() must be called for connecting /
 * logging in to the remote host.  Halting the animation can be done by calling
 * disconnect().
 */

public abstract class RCHandler extends Thread implements  KeyboardListener 
{    
    public final static boolean debug = false;

    // to be able to forward some things to children
    protected RCHandler child;
    protected RCHandler parent;

    protected ServerConsolePanelBase scp;
    protected RCCanvasPanel canvas;
    protected ChatFrame chat;
    protected MouseHandler mhandler1;
    protected MouseHandler mhandler2;
    protected TrafficMonitor tmoni;
    protected VideoSettingsFrame vsframe;
    protected PrintStream logger;
    protected RCProto proto;
    protected RFBProfile profile;

    public boolean fps = false;

    /**
     * Holds one permit. connect() takes it and the worker returns it once the connection attempt
     * ends, so disconnect() waits until a pending attempt has finished.
     */
    private Semaphore startsema;

    protected abstract int processProtocol() throws IOException;
    protected abstract void writeKeyboardEvent(byte keycode) throws IOException;
    protected abstract void writeKvmSwitchEvent(short channel) throws IOException;
    protected abstract void establishConnection() throws IOException;

	public void sendPlay() throws IOException { }
    public void sendPause() throws IOException { }
    public void sendStop() throws IOException { }
    public void sendSpeed(int speed) throws IOException { }
    public void sendSeek(Date seekTime) throws IOException { }

	public void setBlank(boolean blank) { }
    
    /** 
     * notify all VNC specific objects that the connection has opened,
     * and give them a reference to the VNC proto object.
     */
    public abstract void distributeProto();
    
    protected abstract RCRenderer getRenderer(); 
    
    /** constructs an RCHandler for root*/
    public RCHandler(ServerConsolePanelBase scp, RCCanvasPanel canvas,
                   ChatFrame chat, TrafficMonitor tmoni,
                   VideoSettingsFrame vsframe, MouseHandler mhandler1, MouseHandler mhandler2,
                   PrintStream logger, RFBProfile profile) 
    {
        setClasses(scp, canvas, chat, tmoni, vsframe, mhandler1, mhandler2, logger, profile);
    }   
    	    
    /** constructs an RCHandler for child*/
    public RCHandler(RCHandler ps, RFBProfile profile) 
    {
        // A child shares the parent's UI objects but keeps its own profile. Linking replaces any
        // earlier child of ps.
        setClasses(ps.scp, ps.canvas, ps.chat, ps.tmoni, ps.vsframe, ps.mhandler1, ps.mhandler2, ps.logger, profile);
        parent = ps;
        ps.child = this;
    }

    /**
     * default ctor for special subclasses
     */
    public RCHandler() {
    }

    /**
     * The default constructor skips this, so such subclasses must call it before connect() or
     * disconnect(), because only this creates startsema.
     */
    protected void setClasses(ServerConsolePanelBase scp, RCCanvasPanel canvas,
            ChatFrame chat, TrafficMonitor tmoni, VideoSettingsFrame vsframe,
            MouseHandler mhandler1, MouseHandler mhandler2, PrintStream logger, RFBProfile profile) 
    {
        this.scp = scp;
        this.canvas = canvas;
        this.chat = chat;       
        this.tmoni = tmoni;
        this.vsframe = vsframe;
        this.mhandler1 = mhandler1;
        this.mhandler2 = mhandler2;
        this.logger = logger;
        this.profile = profile;
        
        startsema = new Semaphore(1);
    }

    public void switchFPS() {
        fps = !fps;
    }
    
    public MouseHandler getMouseHandler() {
        return mhandler1;
    }
    
    public void setScreenSize(int width, int height) {
    }

    /** Establish connection.
     * Worker thread continues with establishConnection()... */
    public void connect() 
    {
        // The permit is returned in run() once establishConnection() has finished, not here. proto
        // must already be set at this point.
        startsema.get();
        if(proto.connected())
            disconnectFunc();
        // Thread.start() may run only once per Thread, so each handler instance connects once.
        start();
    }   
        
    public void disconnect() 
    {
        startsema.get();
		// The child is torn down before this handler.
		if(child!=null)
			child.disconnect();
        disconnectFunc();
        startsema.post();
    }

    protected void disconnectFunc()
    {
        if (proto != null && proto.connected()) {
            proto.close();
            // Nulled so that run() skips its own close afterwards.
            proto = null;
        }

        try {
            // timed join: if it fails, kill it.
            join(500);
            if(isAlive()) {
                System.out.println("Frame: cleanup: thread "+this+"still alive, killing forcefully!");
                stop();
                // Points the shared widgets back at the parent's protocol.
                if(parent!=null)
                    parent.distributeProto();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }           
    }

    /**
     * The thread to process the RC protocol.
     */
    public void run() 
    {
        try 
        {
            Thread.sleep(500);
            establishConnection();
            scp.connected(this);
        } 
        catch (Exception e) 
        {        	
			logException(T.__("unable to connect!"), e);
			e.printStackTrace();
			// Detected from the exception text alone.
			if(e.toString().indexOf("exclusive access active") != -1)
				scp.setExclusiveMode(true);
			scp.disconnected(this);
            disposeConnect();
            return;
        } finally {
            // Runs on success, on failure and on the early return, so the permit taken by
            // connect() is always given back.
            startsema.post();
        }

        try 
        {
            distributeProto();
            // Blocks until the protocol loop ends. Its result selects the quit message.
            showQuitMsg(processProtocol());
        } 
        catch (Exception e) 
        {
        	// protocol ended abnormally; cleanup happens below
        } 
        finally 
        {
            // Runs however the loop ended, because exceptions above are dropped.
            scp.disconnected(this);
            // disconnect() on another thread may null proto meanwhile
            RCProto p = proto;
            if (p != null) p.close();
            dispose();
        }

    }

    protected abstract void showQuitMsg(int quitType);
	protected abstract void dispose();
	protected abstract void disposeConnect();
    protected String mode() {
        return "RFB";
    }
    
    private void logException(String msg, Exception e)
	{
		String emsg = e.getMessage();
		e.printStackTrace();
		// The detailed line is printed only when a message exists. The summary line falls back to
		// toString().
		if (emsg!=null)
		{
			logger.println(mode()+": "+T.__("error")+": "+e);
		}
		logger.println(mode()+": "+msg+" "+(emsg!=null ? emsg : e.toString())+"!");
	}
    
  	/**
  	 * standard keyboard callback impl
  	 */
  	public void fired(KeyboardEvent ev)
  	{
  		try
  		{
  			writeKeyboardEvent(ev.keycode);
        }
    	catch(IOException ioe)
    	{
        	// Logged and not rethrown, so keyboard dispatch continues.
        	logger.println(T.__("Can't write keycode:")+" "+ioe);
  		}
  	}

}
