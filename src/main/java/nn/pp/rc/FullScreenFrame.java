package nn.pp.rc;

import java.awt.DisplayMode;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JFrame;

public 
class FullScreenFrame 
extends JFrame 
implements KeyListener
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

    // Get the original display mode.
    orgdm = device.getDisplayMode();

    setUndecorated(true);
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    // 'q' leaves full-screen mode (keyTyped).
    addKeyListener(this);

    // Set full-screen-mode.
    device.setFullScreenWindow(this);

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
		removeKeyListener(this);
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
