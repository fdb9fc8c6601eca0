/*
 * Holds the text, font, color, position and lifetime of one on-screen message and draws it with a
 * one-pixel black shadow. countDown starts a timer that, after timeout seconds, asks the owning
 * OSDMessageManager to remove the message, so setOsdManager must be called before the timer fires.
 * Constructors chain down to the six-argument one, with defaults of bold 40-point Arial, green, 5
 * seconds, at (25, 20).
 */
package smc.ext;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Timer;
import java.util.TimerTask;

public class OSDMessage {
	OSDMessageManager osdManager;
	public Font font;
	public Color color;
	public String message;
	public int timeout;//seconds
	public int x;
	public int y;
	Timer osdMessageOnTimer;
	
	public OSDMessage(){
		this("default");
	}
	public OSDMessage(String msg){
		this(new Font("Arial", Font.BOLD, 40), Color.green, 5, 25, 20, msg);
	}
	public OSDMessage(String msg, int fontSize){
		this(msg);
		// Replaces the default 40-point font set by the chained constructor, keeping the other
		// defaults.
		font = new Font("Arial", Font.BOLD, fontSize);
	}
	public OSDMessage(String msg, int x, int y, int fontSize){
		this(msg, fontSize);
		this.x = x;
		this.y = y;
	}
	public OSDMessage(String msg, int x, int y){
		this(msg);
		this.x = x;
		this.y = y;
	}
	public OSDMessage(String msg, int x, int y, Color color){
		this(msg);
		this.x = x;
		this.y = y;
		this.color = color;
	}
	public OSDMessage(Font font, Color color, int timeout, int x, int y, String msg) {
		super();
		this.font = font;
		this.color = color;
		this.timeout = timeout;
		this.x = x;
		this.y = y;
		this.message = msg;
	}
	public void setOsdManager(OSDMessageManager manager){
		this.osdManager = manager;
	}
	public Dimension getDrawDimension(Graphics g){
		FontMetrics fontMetrics = g.getFontMetrics(font);
		int width = fontMetrics.stringWidth(message);
		int height = fontMetrics.getHeight();
		// Extra padding of a third is added below the text. For a 30-pixel font height, the box is
		// 30 + 10 = 40.
		return new Dimension(width, height + height/3);
	}
	public void drawOSD(Graphics g, int x, int y){
		Dimension retdim = getDrawDimension(g);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setFont(font);
		g2d.setColor(Color.BLACK);
		// The baseline sits a third of the box height above its bottom. With a box height of 40,
		// the baseline is y + 40 − 13 = y + 27, and the black copy is drawn one pixel to the left.
		g2d.drawString(message, -1+x, retdim.height - retdim.height/3+y);
		g2d.setColor(color);
		g2d.drawString(message, 0+x, retdim.height - retdim.height/3+y);
	}
	public void drawOSD(Graphics g){
		drawOSD(g, 0, 0);
	}
	
	public void countDown(){
		// Cancelling a pending timer first means that re-showing a message restarts its full
		// timeout instead of keeping the earlier deadline.
		if(osdMessageOnTimer != null){
			osdMessageOnTimer.cancel();
			osdMessageOnTimer = null;
		}
		osdMessageOnTimer = new Timer();
		// timeout is in seconds, so 5 becomes 5000 ms. Each call creates a new Timer with its own
		// thread.
		osdMessageOnTimer.schedule(new RemoveMeTimerTask(this), timeout*1000);
	}
	/**
	 * Cancels a pending removal without removing the message itself.
	 */
	public void clearTimer(){
		if(osdMessageOnTimer != null){
			osdMessageOnTimer.cancel();
			osdMessageOnTimer = null;
		}
	}
	
	/**
	 * Runs on the Timer's background thread, not on the AWT event thread.
	 */
	class RemoveMeTimerTask extends TimerTask {
		OSDMessage osdMessage;
    	public RemoveMeTimerTask(OSDMessage osdMessage){
    		this.osdMessage = osdMessage;
    	}
		
		@Override
		public void run() {
			osdMessage.osdManager.removeOSDMessage(osdMessage);
		}
    	
    }
}
