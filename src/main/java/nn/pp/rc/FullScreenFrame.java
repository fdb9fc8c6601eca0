package nn.pp.rc;

import java.awt.DisplayMode;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;

public 
class FullScreenFrame 
extends JFrame 
{
    // The original display mode.
    DisplayMode orgdm;

    // The fullscreen device.
    GraphicsDevice device;

public
    FullScreenFrame()
    throws HeadlessException
 {
 }

public
     FullScreenFrame(GraphicsConfiguration gc)
{
    super(gc);
}

public
    FullScreenFrame(String title)
    throws HeadlessException
{
    super(title);
}

public
    FullScreenFrame(String title,
	GraphicsConfiguration gc)
{
    super(title, gc);
}

 public void
    setFullScreen()
 {
           /*
     * Get the local graphics environment and use it to get the
     * default screen (GraphicsDevice).
     */
    GraphicsEnvironment ge =
	GraphicsEnvironment.getLocalGraphicsEnvironment();
    device = ge.getDefaultScreenDevice();
    GraphicsConfiguration gc = device.getDefaultConfiguration();

    // Get the original display mode.
    orgdm = device.getDisplayMode();

    JFrame f = new JFrame(gc);
    f.setUndecorated(true);
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    // Set full-screen-mode.
    device.setFullScreenWindow(f);

    // Allow setDisplayMode only in full-screen-mode.
    device.setDisplayMode(new DisplayMode(800, 600, 32,
		DisplayMode.REFRESH_RATE_UNKNOWN));
 }

    /**
     * Typing 'q' leaves full-screen mode.
     *
     * @param e key event.
     */
 public void
    keyTyped(KeyEvent e)
 {
         switch (e.getKeyChar()) {
	    case 'q':
		// Restore the original DisplayMode.
		device.setDisplayMode(orgdm);

		// Restore the normal windowing mode.
		device.setFullScreenWindow(null);
	    break;
	}
 }

 public void
    keyReleased(KeyEvent e)
 {
 }

 public void
    keyPressed(KeyEvent e)
 {
 }
}
