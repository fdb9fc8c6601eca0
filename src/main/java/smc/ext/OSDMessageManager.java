/*
 * Keeps a list of on-screen messages and composites them onto frame images. Adding or removing a
 * message repaints the attached view when one is set, and an added message is linked back to this
 * manager and starts its countdown. processOSDMessage keeps the incoming frame as the backup and
 * sets the replaced image to either that same frame or a copy with every message drawn at its
 * position. Methods that touch the list synchronize on the manager.
 */
package smc.ext;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class OSDMessageManager {
	ArrayList<OSDMessage> osdMessages;
	Image backupedImage;
	Image replacedImage;
	OSDView osdView;
	boolean osdOn = true;

	public OSDMessageManager() {
		osdMessages = new ArrayList<OSDMessage>();
	}

	public synchronized void addOSDMessage(OSDMessage msg) {
		osdMessages.add(msg);
		msg.setOsdManager(this);
		msg.countDown();
		osdViewRepaint();
	}

	public synchronized boolean isContainOSDMessage(OSDMessage msg) {
		return osdMessages.contains(msg);
	}

	public synchronized void removeOSDMessage(OSDMessage msg) {
		msg.clearTimer();
		osdMessages.remove(msg);
		osdViewRepaint();
	}

	public synchronized void removeAllOSD() {
		osdMessages.clear();
		osdViewRepaint();
	}

	private void osdViewRepaint() {
		if (osdView != null) {
			osdView.repaintOSD();
		}
	}

	/**
	 * Measures the message with a throwaway Graphics, then copies that region of the image and
	 * draws the message over it, so the message box keeps the pixels beneath it; a message at
	 * (100,100) measuring 80x20 copies the region from (100,100) to (180,120).
	 */
	private BufferedImage generateOSDImage(Image image, OSDMessage msg) {
		Graphics dummyImageGraphics = image.getGraphics();
		Dimension osdSize = msg.getDrawDimension(dummyImageGraphics);
		dummyImageGraphics.dispose();
		
		BufferedImage osdImage = makeClippedImage(image, new Rectangle(msg.x,
				msg.y, osdSize.width, osdSize.height));
		Graphics osdImageGraphics = osdImage.createGraphics();
		msg.drawOSD(osdImageGraphics);
		osdImageGraphics.dispose();

		return osdImage;
	}

	private BufferedImage makeClippedImage(Image backGroundImage,
			Rectangle clip) {
		int w = clip.width;
		int h = clip.height;
		BufferedImage clippedImage = new BufferedImage(w, h,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = clippedImage.createGraphics();
		// Shifting by the clip origin makes the clip's top-left land at the buffer origin; pixels
		// outside the clip fall off the buffer.
		g.translate(-clip.x, -clip.y);
		g.drawImage(backGroundImage, 0, 0, null);
		g.dispose();
		return clippedImage;
	}

	public synchronized void processOSDMessage(Image backGroundImage) {
		// With no messages or display off, both getters return the same frame and no copy is made.
		if (osdMessages.size() == 0 || !osdOn) {
			backupedImage = backGroundImage;
			replacedImage = backGroundImage;
			return;
		}

		backupedImage = backGroundImage;
		// Drawing on a full-size copy leaves the caller's image untouched; each message region is
		// read from this copy, so a later overlapping message keeps the earlier one's pixels.
		BufferedImage processed = makeClippedImage(backGroundImage,
				new Rectangle(0, 0, backGroundImage.getWidth(null),
						backGroundImage.getHeight(null)));
		Graphics processedGraphics = processed.getGraphics();
		for (int i = 0; i < osdMessages.size(); i++) {
			OSDMessage osdMsg = osdMessages.get(i);
			processedGraphics.drawImage(
					generateOSDImage(processed, osdMsg), 
					osdMsg.x, osdMsg.y, null);
		}
		processedGraphics.dispose();
		replacedImage = processed;
	}

	/**
	 * Draws onto the caller's graphics with no copy and without checking osdOn.
	 */
	public synchronized void drawOSDMessageDirectlyByGraphics(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		for (int i = 0; i < osdMessages.size(); i++) {
			OSDMessage osdMsg = osdMessages.get(i);
			osdMsg.drawOSD(g2d, osdMsg.x, osdMsg.y);
		}
	}

	public Image getBackupedImage() {
		return backupedImage;
	}

	public Image getReplacedImage() {
		return replacedImage;
	}

	public boolean isOsdOn() {
		return osdOn;
	}

	public OSDView getOsdView() {
		return osdView;
	}

	public void setOsdOn(boolean osdOn) {
		this.osdOn = osdOn;
	}

	public void setOsdView(OSDView osdView) {
		this.osdView = osdView;
	}

	/**
	 * Every two seconds the same message alternates between added and removed while its text
	 * changes.
	 */
	public void OSDTest() {
		new Thread() {
			public void run() {
				int i = 0;
				OSDMessage msg = new OSDMessage("", 100, 100);
				msg.timeout = 1;
				while (true) {
					msg.message = "Examplecorp " + (i++);
					if (isContainOSDMessage(msg)) {
						removeOSDMessage(msg);
					} else {
						addOSDMessage(msg);
					}
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}
			}
		}.start();
	}
}
