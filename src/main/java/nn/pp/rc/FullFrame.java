/*
 * Frame shown in one of three modes: exclusive full-screen on the default screen device, an
 * undecorated screen-sized frame, or a normal decorated resizable window. Constructors default to
 * EXCLUSIVE on black, and closing the window exits the application.
 */
package nn.pp.rc;

import java.awt.Color;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

import javax.swing.JFrame;

public class
    FullFrame 
extends JFrame 
{

    public static final int EXCLUSIVE = 0;
    public static final int FULL = 1;
    public static final int DECORATED = 2;

    private GraphicsDevice device = null;
    private int mode = EXCLUSIVE;

 public
    FullFrame()
 {
   this("");
 }

 public
    FullFrame(String title)
 {
   this(title, EXCLUSIVE);
 }

 public
    FullFrame(String title, int mode)
 {
   this(title, mode, Color.black);
 }

 public
    FullFrame(String title, int mode, Color color)
 {
   super(title);
   setDefaultCloseOperation(EXIT_ON_CLOSE);
   device = GraphicsEnvironment.
                      getLocalGraphicsEnvironment().
                      getDefaultScreenDevice();
   getContentPane().setBackground(color);
   setBackground(color);
   setMode(mode);
 }

 public void
    setMode(int mode)
 {
   // setUndecorated fails on a displayable frame, so a visible frame is disposed first and shown
   // again after the change.
   boolean displayable = isDisplayable();
   if(displayable) {
     dispose();
   }

   this.mode = mode;
   switch(mode) {
     case DECORATED:
       // Leaves any exclusive full-screen state before restoring decorations.
       device.setFullScreenWindow(null);
       setUndecorated(false);
       setResizable(true);
       break;
     case FULL:
       setUndecorated(true);
       setResizable(false);
       setLocation(0, 0);
       setSize(Toolkit.getDefaultToolkit().getScreenSize());
       this.mode = FULL;
       break;
     case EXCLUSIVE:
       // Without exclusive support it falls back to the FULL layout and stores FULL, so getMode
       // can differ from the requested mode.
       if(device.isFullScreenSupported()) {
         setUndecorated(true);
         setResizable(false);
         device.setFullScreenWindow(this);
       } else {
         // exclusive mode not supported, fall back to a screen-sized frame
         setUndecorated(true);
         setResizable(false);
         setLocation(0, 0);
         setSize(Toolkit.getDefaultToolkit().getScreenSize());
         this.mode = FULL;
       }
       break;
     // Unknown values are still stored in mode but change nothing.
     default:
       break;
   }

   if(displayable) {
     show();
   }
 }

 public int
    getMode()
 {
   return mode;
 }

}
