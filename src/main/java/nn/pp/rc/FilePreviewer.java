/*
 * Swing accessory for a file chooser that paints a thumbnail centred in its area. init registers
 * it as a chooser listener, sets a 150x50 preferred size and a starting thumbnail; loadImage swaps
 * in a thumbnail read from a file path, and its propertyChange body is empty.
 */
package nn.pp.rc;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.border.BevelBorder;

/**
 * File chooser accessory that shows a thumbnail preview.
 */

class FilePreviewer 
extends JComponent 
implements PropertyChangeListener 
{
    ImageIcon thumbnail = null;

    public 
    FilePreviewer()
    {
    }

    public void 
    init(JFileChooser fc, BufferedImage suImg)
    {
	setPreferredSize(new Dimension(150, 50));
        fc.addPropertyChangeListener(this);

	setBorder(new BevelBorder(BevelBorder.LOWERED));
        setPreviewImage(suImg);
    }

    public void
    setPreviewImage(BufferedImage suImg)
    {
      // A width of 140 with height -1 keeps the aspect ratio, so a 700x350 image becomes 140x70.
      thumbnail = new ImageIcon(suImg.getScaledInstance(140, -1,
	    Image.SCALE_SMOOTH));
    }


    public void 
    loadImage(File file) 
    {
	if(file == null) {
	    thumbnail = null;
	} else {
	    ImageIcon tmpIcon = new ImageIcon(file.getPath());
	    if(tmpIcon.getIconWidth() > 90) {
	        thumbnail = new ImageIcon(tmpIcon.getImage().
		    getScaledInstance(90, -1, Image.SCALE_DEFAULT));
	    } else { 
		thumbnail = tmpIcon;
	    } 
	}
    }

    public void 
    propertyChange(PropertyChangeEvent e) 
    {
    }

    public 
    void paint(Graphics g)
    {
	super.paint(g);
        if(thumbnail != null) {
	    int x = getWidth()/2 - thumbnail.getIconWidth()/2;
	    int y = getHeight()/2 - thumbnail.getIconHeight()/2;
	    // Clamping pins an icon taller than the component to the top edge and keeps a 5-pixel left
	    // margin.
	    if(y < 0) {
	        y = 0;
	    }
	    
	    if(x < 5) {
	        x = 5;
	    }
            thumbnail.paintIcon(this, g, x, y);
        }
    }
}
