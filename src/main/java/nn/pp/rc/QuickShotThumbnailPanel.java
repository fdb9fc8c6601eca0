/*
 * Keeps a scrollable column of thumbnails for screenshots that are saved as numbered PNG files.
 * Call setDirectory first if the files should go into a fresh timestamped subfolder; otherwise
 * they are written relative to the working directory. addImage writes each image through
 * ComponentWriter, reloads the written file as a 100-pixel-wide icon and hands it to addThumbnail,
 * which grows the panel and scrolls to the new entry. A double click on a thumbnail rebuilds the
 * file path from the label text and the save directory, then opens that file in an
 * ImageViewerFrame.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class QuickShotThumbnailPanel extends Panel implements MouseListener
{

	ArrayList quickShotImageFilename = new ArrayList();
	ArrayList quickShotimagesThumbnail = new ArrayList();
	File saveDirectory=null;
	/**
	 * Sequence number for the next file name; it starts at 1 and is never reset, so files are
	 * named 1.png, 2.png and so on.
	 */
	int count=1;
	BorderLayout borderLayout1 = new BorderLayout();
	JScrollPane jScrollPane1 = new JScrollPane();
	JPanel thumbnailPanel = new JPanel();
	FlowLayout flowLayout1 = new FlowLayout();
	Border border1 = BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151));
	Border border2 = new TitledBorder(border1,"Quick Shot View");
	TitledBorder titledBorder1 = new TitledBorder("");
	JPopupMenu jPopupMenu1 = new JPopupMenu();
	JButton jButton1 = new JButton();
	JButton jButton2 = new JButton();
	JButton jButton3 = new JButton();
	TitledBorder titledBorder2 = new TitledBorder("");
	Border border3 = BorderFactory.createEmptyBorder();
	Border border4 = new TitledBorder(border3,"Quick View Shot");
	JPanel jPanel1 = new JPanel();
	Border border5 = BorderFactory.createEmptyBorder();
	Border border6 = new TitledBorder(border5,"Screenshot Buffer");
	Border border7 = BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151));
	public QuickShotThumbnailPanel()
	{
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	private void jbInit() throws Exception
	{
		// Replaces the border6 created by the field initializer; this titled border is the one the
		// scroll pane and button panel actually use.
		border6 = new TitledBorder(T.__("Quick shot images"));
		border7 = new TitledBorder(BorderFactory.createEmptyBorder(),"Images");
		titledBorder2 = new TitledBorder("Quick Shot View");
		flowLayout1.setVgap(10);

		this.setLayout(borderLayout1);

		thumbnailPanel.setLayout(flowLayout1);
		thumbnailPanel.setBorder(null);

		// The width is fixed at 140 so FlowLayout puts each 100-pixel thumbnail on its own row;
		// the height is grown by addThumbnail as labels are added.
		thumbnailPanel.setMaximumSize(new Dimension(140, 2147483647));
		thumbnailPanel.setMinimumSize(new Dimension(140, 10));
		thumbnailPanel.setPreferredSize(new Dimension(140, 10));
		jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		jScrollPane1.setBorder(border6);
		jButton1.setAlignmentY(0F);
		jButton1.setActionCommand("Save as");
		jButton1.setMargin(new Insets(2, 1, 2, 1));
		jButton1.setText("Save As");
		jButton2.setMargin(new Insets(2, 1, 2, 1));
		jButton2.setText("Clear");
		jButton3.setActionCommand("Save Selected");
		jButton3.setMargin(new Insets(2, 1, 2, 1));
		jButton3.setText("Delete");
		jPanel1.setBorder(border6);
		jPanel1.add(jButton1);
		jPanel1.add(jButton3);
		jPanel1.add(jButton2);
		jScrollPane1.getViewport().add(thumbnailPanel);
		this.add(jScrollPane1, BorderLayout.CENTER);
	}

	public void setDirectory(File dir)
	{
		// The folder name comes from getSystemDateTime, so each call creates a new subfolder under
		// dir.
		String quickShotDir = "QuickShot-"+this.getSystemDateTime();
		this.saveDirectory = new File(dir.getPath()+File.separator+quickShotDir);
		saveDirectory.mkdir();
	}

	public File addImage(BufferedImage image) 
	{
		File f=null;
		File f2=null;
		// count is incremented even when the write fails, so a failed save leaves a gap in the
		// numbering.
		String filename ="" + (count++) +".png";
		
		if (saveDirectory != null)
			f= new File(saveDirectory.getPath() + File.separator + filename);
		else
			f = new File(filename);
		
		try {
			f2=ComponentWriter.writeimage(image, f);
		}catch (IOException e) {
			e.printStackTrace();
			// When writing fails, no thumbnail is added and callers get null instead of a file.
			return null;
		}
		// The thumbnail is loaded from the returned file f2, but the label keeps the bare name
		// that mouseClicked later resolves against saveDirectory.
		addThumbnail(loadImage(f2), filename);
		return f2;
	}

	public ImageIcon loadImage(File image)
	{
	ImageIcon imgIcon = new ImageIcon(image.getPath());
	   // A height of -1 keeps the aspect ratio, so a 1024x768 shot becomes a 100x75 icon.
	   ImageIcon shrinkIcon = new ImageIcon(imgIcon.getImage().getScaledInstance(100, -1,
			    Image.SCALE_SMOOTH));
	   return shrinkIcon;
	}
	public void addThumbnail(ImageIcon imgIcon,String filename)
	{
		JLabel lblImage = new JLabel(filename,imgIcon,SwingConstants.CENTER);
		lblImage.setToolTipText("Double click to open " + filename);
		lblImage.setVerticalTextPosition(SwingConstants.BOTTOM);
		lblImage.setHorizontalTextPosition(SwingConstants.CENTER);
		thumbnailPanel.add(lblImage);
		// The height grows by one row per label: with a preferred height of 10, a vgap of 10 and a
		// 95-pixel label, it becomes 115.
		int height = thumbnailPanel.getPreferredSize().height + flowLayout1.getVgap()+(int)lblImage.getPreferredSize().getHeight();

		thumbnailPanel.setPreferredSize(new Dimension(140, height));
		thumbnailPanel.validate();
		jScrollPane1.validate();
		// The view scrolls only once the content is taller than this panel, which keeps the newest
		// thumbnail in view.
		if (height > this.getSize().getHeight())
			jScrollPane1.getViewport().setViewPosition(new Point(1, height));
		lblImage.addMouseListener(this);
	}
	public void mouseEntered(MouseEvent me)
	{
	}

	public void mouseExited(MouseEvent me)
	{
	}

	public void mousePressed(MouseEvent me)
	{
	}

	public void mouseReleased(MouseEvent me)
	{
	}

	public void mouseClicked(MouseEvent me)
	{
		if (me.getClickCount() == 2)
		{
			JLabel thumbImg = (JLabel)me.getSource();
			// If saveDirectory is null, File(null, name) resolves the bare name against the
			// working directory, where addImage wrote it.
			String filename=new File(saveDirectory, thumbImg.getText()).getPath();
			ImageViewerFrame imageViewer = new ImageViewerFrame();
			imageViewer.setTitle(filename);
			imageViewer.openImage(filename);
			imageViewer.pack();
			imageViewer.setVisible(true);
		}
	}
	public static String getSystemDateTime()
	{
		//get current date time with Calendar()
		GregorianCalendar cal = new GregorianCalendar();
		String dateString="";
		int i = cal.get(Calendar.YEAR);
		String s = ""+i;
		// Keeps the last two digits of the four-digit year.
		s = s.substring(2,4);
		dateString += s;
		  
		int month = cal.get(Calendar.MONTH)+1;
		if (month < 10) dateString += "0";
		dateString+= month;
		int day = cal.get(Calendar.DATE);
		if (day < 10)dateString += "0";
		dateString += day+"-";
		
		  int hour = cal.get(Calendar.HOUR_OF_DAY);
		  if (hour<10) dateString +="0";
		  dateString += hour + "";
		  int minute = cal.get(Calendar.MINUTE);
		  if (minute<10) dateString +="0";
		  dateString += minute + "";
		  int second = cal.get(Calendar.SECOND);
		  if (second<10) dateString +="0";
		  // Milliseconds are not zero-padded, so 7 ms gives ".7" and not ".007"; the result has
		  // the form YYMMDD-hhmmss.m.
		  dateString += second+"."+cal.get(Calendar.MILLISECOND);
		
		return dateString;
	}
}
