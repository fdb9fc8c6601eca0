package nn.pp.rc;

import java.awt.Dimension;
import java.awt.Graphics;

/** Draws the remote screen into the canvas. */
public interface RCRenderer {
	void paint(Graphics g, boolean scaled, Dimension size);
	void setRenderSize(Dimension size);
	void setInterpol(boolean on);
	void repaint();
	void dispose();
	smc.ext.OSDMessageManager getOSDManager();
}
