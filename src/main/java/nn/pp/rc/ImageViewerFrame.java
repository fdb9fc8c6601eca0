package nn.pp.rc;

import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * Shows one image file in a scroll pane; closing disposes only this window.
 */
class ImageViewerFrame extends JFrame
{
	private JLabel label = new JLabel();

	ImageViewerFrame()
	{
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().add(new JScrollPane(label));
	}

	void openImage(String path)
	{
		// createImage, not getImage: a file written again under the same name is read afresh.
		label.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().createImage(path)));
	}
}
