/*
 * Hosts the remote console in a browser applet. init reads applet parameters, places a
 * RemoteConsoleLoader in the centre of a BorderLayout and hands it the code base and applet
 * context. In frame mode the loader panel is hidden, and the applet paints a background colour, a
 * logo for the connected or disconnected state and a centred status text. setStateMessage switches
 * between the two states and repaints. When logourl is given, a click opens it and the cursor
 * becomes a hand.
 */
package nn.pp.rc;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

/**
 * Acts as both the StateMessageInterface and the ParameterReader handed to the loader, so
 * parameters come from the applet tag.
 */
public
class RemoteConsoleApplet extends Applet implements StateMessageInterface, ParameterReader
{
	private RemoteConsoleLoader loader;
	private Image  logo 		= null;
	private Image  logo_off 	= null;
	private URL    logourl 		= null;
	/**
	 * True only when the InFrame parameter is exactly "yes"; it decides whether this applet paints
	 * the status screen or shows the loader.
	 */
	boolean inFrame;
	private boolean bConState=false;
	private Color bgcolor;
	
	private String stateMsg		= T.__("Remote Console connecting...");
	private String stateMsgOn	= T.__("Remote Console connected!");
	private String stateMsgOff	= T.__("Remote Console disconnected!");
	
	/**
	 * Sentinel telling paint to measure the message again and recompute its x position.
	 */
	private final static int INVALID_X_POS = 9999;
	private int stateMsgXpos = INVALID_X_POS;
		
    public RemoteConsoleApplet() {
		super();
		
	    // Needed so processMouseEvent receives mouse events even though no MouseListener is
	    // registered.
	    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	    this.setLayout(new BorderLayout());
	}
	
	public void init() {
		
		try {
			runRemoteConsole();
		} catch ( Exception e ) {
			e.printStackTrace();
		}	
	}
	
	private void runRemoteConsole() throws Exception
	{
		String str = null;
		
		str=readParameter("LANGUAGE",false);
		if(null!=str){
			T.loadCatalog(str);
			
			// Translated again because the field initializers ran before the LANGUAGE catalog was
			// loaded.
			stateMsg 	= T.__("Remote Console connecting...");
			stateMsgOn 	= T.__("Remote Console connected!");
			stateMsgOff	= T.__("Remote Console disconnected!");
		}
		str = readParameter("InFrame",false);
		if (str != null)
		{
			if (str.equals("yes"))
			{
				this.inFrame = true;
			}
			else
			{
				this.inFrame = false;
			}
		}
		else
		{
			this.inFrame = false;
		}
		
		//
	    // Create the remote console loader
	    //

		loader = new RemoteConsoleLoader( this, this );
		add(loader, "Center");
		// In frame mode the console is in its own frame; the empty loader would hide what paint draws.
		loader.setVisible(!this.inFrame);
		loader.init( this.inFrame, this.getCodeBase(), getAppletContext(), true );

	    if (this.inFrame)
	    {

			str = readParameter("OnCloseURL",false);
			if (str != null)
			{
				loader.setOnCloseURL(str,readParameter("OnCloseURLTarget",false));
			
			}
			
			try 
			{
			    // If bgcolor is missing or not hex after its first character, the outer catch
			    // takes over and logo, logo_off and logourl stay unset; e.g. "#FFFFFF" gives
			    // 0xFFFFFF, white.
			    String c = readParameter("bgcolor", false);
			    
			    c = c.substring(1);
		    	this.bgcolor = new Color(Integer.valueOf(c,16).intValue());
		    	
				try
				{
					str = readParameter("logo", false);
					if (str != null && str.length() > 0)
					{
				    	// Resolved against the code base, so a relative path loads from the
				    	// applet's own server directory.
				    	URL url = new URL(this.getCodeBase(), str);
				    	System.out.println(url);
				    	logo = getImage(url);
				    }
				}
				catch (MalformedURLException urle)
				{		
				
				}
				
				try
				{
					str = readParameter("logo_off", false);
					if ((str != null) && (str.length() > 0))
					{
				    	URL url = new URL(this.getCodeBase(), str);
				    	System.out.println(url);
				    	logo_off = getImage(url);
				    }
				}
				catch (MalformedURLException urle) 
				{
				
				}
			    
				try 
				{
					// A missing or malformed logourl leaves the field null, which turns off the
					// click-through and the hand cursor.
					logourl = new URL(readParameter("logourl", false));
				} 
				catch (MalformedURLException urle) 
				{
	    	
				}		
			} 
			catch( Exception x ) 
			{
				//
				// missing or illegal bgcolor
				//
				System.out.println("rca: ERROR: "+ x);
			}
	    }
	}

    public void start() {
		System.out.println("rca: start...");
    }
    
    public void stop() {
			System.out.println("rca: stop...");
    }

    public void destroy() {
			System.out.println("rca: destroy...");
			if (loader != null) loader.destroy();
			loader = null;

			if (logo != null)
	    		logo.flush();
			
			if (logo_off != null)
	    		logo_off.flush();

    }
    
    public void setStateMessage(
      boolean bConnected
    ) {
    	this.bConState = bConnected;
    	// Resetting the cached position makes the next paint measure and centre the new text.
    	stateMsgXpos = INVALID_X_POS;
    	repaint();
    }    
    
    public void paint( Graphics g) 
	{
    	if (this.inFrame)
    	{
        	// Either image may be null, in which case only the background and the text are drawn.
        	Image im = this.bConState ? logo : logo_off;
        	int roomAboveAdorerment=0;
        
        	Dimension d = this.getSize();
    		
    		g.setColor(this.bgcolor);
    		g.fillRect(0,0,d.width,d.height);
        
    	    if (im != null) 
    	    {
    			int x = 0;
    			int width = im.getWidth(this);
    			// getWidth returns -1 while the image is still loading, so it starts at the left
    			// edge; e.g. panel 800 wide and image 200 wide give x=300.
    			if (width > 0) 
    			{
    	    		x = (d.width-width)/2;
    			}
    			g.drawImage(im, x, 0, this.bgcolor, this);
    	    }

    	    g.setColor(Color.black);
    	    
    	    boolean showStateMsg = loader.displayStateMsg();
    	    
    	    if (showStateMsg)
    	    {
    	    	String s;
    	    	
    	    	if (bConState)
    	    		s=stateMsgOn;
    	    	else
    	    		s=stateMsgOff;
    	    
    	    	
    	    	// Measured once per state change; e.g. width 800 and text width 200 put the text
    	    	// at x=300.
    	    	if(INVALID_X_POS == stateMsgXpos){
    	    		FontMetrics fm  			= g.getFontMetrics();
    	    		int         textWidth 		= fm.stringWidth( s );
    	    		
    	    		stateMsgXpos = ( d.width - textWidth ) / 2;
    	    	}
    	    	
    			// roomAboveAdorerment is always 0 here, so the loader adjusts the baseline from
    			// the full height.
    			g.drawString(s, 
    						stateMsgXpos
    						,loader.adjustStateMsgPos(d.height-roomAboveAdorerment)
    						);
    	    }
    	}
    	else
    	{
    		// Outside frame mode the visible loader fills the applet and default painting draws
    		// it.
    		super.paint(g);
    	}
	}

    /**
     * Processes mouse events for this component.
     *
     * @param evt the mouse event
     */
    public void processMouseEvent( MouseEvent evt ) {
	switch( evt.getID() ) {
	case MouseEvent.MOUSE_CLICKED:
	    // Opens in the top-level browser window, replacing the page that holds the applet.
	    if (logourl != null)
		getAppletContext().showDocument(logourl, "_top");
	    break;
	case MouseEvent.MOUSE_ENTERED:
	    if (logourl != null)
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	    break;
	case MouseEvent.MOUSE_EXITED:
	    if (logourl != null)
		setCursor(Cursor.getDefaultCursor());
	    break;
	default:
	    break;
	}
    }

	public void parameterError(String strError)
	{
		System.out.println(strError);
		add(new Label(T.__("Fatal Error:")+" "+strError));
		// Stops the calling thread after showing the error, so the caller never goes on with a
		// null required value.
		Thread.currentThread().stop();
	}
	
	public String readParameter(String name, boolean required)
	{
		String ret = getParameter(name);
		
		if (ret == null && required == true)
		{
			parameterError(MessageFormat.format(T.__("Required Applet parameter \"{0}\" not found"), name));
		}
		
		return ret;
	}
	
	public String[] readArrayParameter(String prefix) {		
		int i;
		// Counts prefix0, prefix1 and so on up to the first missing index; e.g. HOTKEY_0 and
		// HOTKEY_2 without HOTKEY_1 give one element.
		for(i = 0; null != getParameter(prefix + i); i++);
		int arraySize = i;
		
		String[] result = new String[arraySize];
		for(i = 0; i < arraySize; i++){
			result[i] = getParameter(prefix + i);
		}
		
		return result;
	}
	public String getRemoteHost()
	{
		// The console connects to the host that served the applet.
		return this.getCodeBase().getHost();
	}
	

}
