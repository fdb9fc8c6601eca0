/*
 * Builds and runs a lazily created non-modal video settings dialog that shows sliders for picture
 * values and buttons for save, undo and reset, and forwards user changes to the server through
 * RFBproto. getAsWindow builds the dialog once and reuses it afterward. setVisible positions it
 * and sends a request-now or refuse request to the server. updateVideoSettings pushes server
 * values into the sliders, which stay disabled until that first update. Slider moves go through
 * sendEvent, and button clicks go through VSMouseAdapter; both are suppressed in monitor mode. The
 * perms field gates which sliders and buttons are enabled.
 */
package nn.pp.rc;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Vector;

public class VideoSettingsFrame extends Frame
{
	/**
	 * Reassigned by getAsWindow to the nearest enclosing Frame, so after the first build it no
	 * longer holds the component passed in.
	 */
	Component parent;
	PrintStream logger;
	/**
	 * When true, neither slider moves nor button clicks reach the server.
	 */
	boolean monitorMode;
	boolean debug = false;
	/**
	 * Built on the first getAsWindow call and never cleared, so later calls reuse the same dialog
	 * even after it has been disposed.
	 */
	Dialog myFrame;

	GridBagLayout gbl;
	RFBproto proto;
	/**
	 * Compared against each control's perm_level (1 or 2 here); a control is enabled only when
	 * perms is at least that level.
	 */
	int perms;
	boolean type_full;
	String boardname;

	Vector panels;
	VSButton saveBtn;
	VSButton cancelBtn;
	VSButton resetCurBtn;
	VSButton resetAllBtn;

	VSMouseAdapter mouseAdapter = new VSMouseAdapter();

	Label resInfoLbl;

	/**
	 * Event type codes sent to the server; codes 0 to 7 also identify the slider panels, which
	 * getPanel looks up by these numbers.
	 */
	static final byte VSBrightness = 0;
	static final byte VSContrastRed = 1;
	static final byte VSContrastGreen = 2;
	static final byte VSContrastBlue = 3;
	static final byte VSClock = 4;
	static final byte VSPhase = 5;
	static final byte VSXOffset = 6;
	static final byte VSYOffset = 7;
	static final byte VSResetAll = 8;
	static final byte VSResetCurrent = 9;
	static final byte VSSaveSettings = 10;
	static final byte VSCancelSettings = 11;
	static final byte VSAutoAdjust = 12;


	public VideoSettingsFrame(Component parent, String boardname,
				PrintStream logger, boolean debug, boolean monitorMode,
				int perms, boolean type_full)
	{
		this.parent = parent;
		this.logger = logger;
		this.debug = debug;
		this.monitorMode = monitorMode;
		this.perms = perms;
		this.boardname = boardname;
		this.type_full = type_full;
		myFrame = null;
	}

	/*
	 * Open unmodal dialog and request updated settings from the
	 * server.
	 */
	public void setVisible(boolean showNow)
	{
		// Building the window first ensures the dialog and panels exist before they are positioned
		// or shown.
		Window w = getAsWindow();
		if(showNow)	// show
		{
			if(!w.isShowing())
			{
				Point p = parent.getLocationOnScreen();
				Dimension s_size = parent.getSize();
				Dimension d_size = w.getSize();
				// Aligns the dialog's bottom-right corner with the parent's; for example, a parent
				// at (100,100) sized 800x600 and a 400x300 dialog give location (500,400).
				p.translate(s_size.width - d_size.width,
							s_size.height - d_size.height);
				w.setLocation(p);
				if(null != proto)
				{
					try {
						// Asks the server for current settings only when the dialog is newly
						// shown, not when it is already showing.
						proto.writeVideoSettingsRequest(RFBproto.VSRequestNow);
					} catch (IOException e) {
						if(debug)
							logger.println(T.__("Could not send VideoSettings request"));
					}
				}
			}
		}else{	// hide
			if(null != proto)
			{
				try {
					// Tells the server to stop sending settings updates while the dialog is
					// hidden.
					proto.writeVideoSettingsRequest(RFBproto.VSRequestRefuse);
				} catch (IOException e) {
					if(debug)
						logger.println(T.__("Could not send VideoSettings request"));
				}
			}
		}
		w.setVisible(showNow);
		if(!showNow)
		{
			w.dispose();
		}
	}

	public void close()
	{
		if(null != myFrame)
		{
			myFrame.setVisible(false);
			myFrame.dispose();
		}
	}

	public Window getAsWindow()
	{
		if(myFrame == null)
		{
			// Walks up the container chain until a Frame is found, because Dialog needs a Frame
			// owner.
			while(!(parent instanceof Frame) &&
					null != (parent = parent.getParent()));
			// myFrame must be assigned before any VSPanel is built, because each panel constructor
			// adds its components to parent.myFrame.
			myFrame = new Dialog((Frame)parent);
			gbl = new GridBagLayout();
			panels = new Vector();
			// Clock, phase, brightness and contrast panels exist only in the full variant, so
			// getPanel returns null for those types otherwise.
			if(type_full)
			{
				panels.addElement(new VSPanel(T.__("Brightness"), VSBrightness,
							0, 127, 1, 1, this, gbl, 0, 1));
				panels.addElement(new VSPanel(T.__("Contrast Red"), VSContrastRed,
							0, 255, 1, 1, this, gbl, 1, 1));
				panels.addElement(new VSPanel(T.__("Contrast Green"), VSContrastGreen,
							0, 255, 1, 1, this, gbl, 2, 1));
				panels.addElement(new VSPanel(T.__("Contrast Blue"), VSContrastBlue,
							0, 255, 1, 1, this, gbl, 3, 1));
				panels.addElement(new VSPanel(T.__("Clock"), VSClock,
							0, 4320, 2, 1, this, gbl, 5, 2));
				panels.addElement(new VSPanel(T.__("Phase"), VSPhase,
							0, 31, 1, 1, this, gbl, 6, 2));
			}
			panels.addElement(new VSPanel(T.__("Horizontal Offset"), VSXOffset,
						0, 512, 1, 1, this, gbl, 7, 1));
			panels.addElement(new VSPanel(T.__("Vertical Offset"), VSYOffset,
						0, 128, 1, 1, this, gbl, 8, 1));
			saveBtn = new VSButton(T.__("Save Changes"), VSSaveSettings,
					this, 1);
			cancelBtn = new VSButton(T.__("Undo Changes"), VSCancelSettings,
					this, 1);
			resetAllBtn = new VSButton(T.__("Reset All Modes"), VSResetAll,
					this, 2,
					T.__("Do you really want to reset all settings to their factory setting?"));
			resetCurBtn = new VSButton(T.__("Reset this Mode"), VSResetCurrent,
					this, 2,
					T.__("Do you really want to reset this mode to its factory setting?"));
			saveBtn.addMouseListener(mouseAdapter);
			cancelBtn.addMouseListener(mouseAdapter);
			resetAllBtn.addMouseListener(mouseAdapter);
			resetCurBtn.addMouseListener(mouseAdapter);
			// The reset buttons sit on row 9, and save, cancel and the resolution label share row
			// 11, below the slider rows at 0 to 8.
			setConstraints(gbl, resetCurBtn, 1, 9, 1, 1, 1, 10, 10,
					GridBagConstraints.EAST);
			setConstraints(gbl, resetAllBtn, 3, 9, 1, 1, 1, 10, 10,
					GridBagConstraints.WEST);
			setConstraints(gbl, saveBtn, 0, 11, 1, 1, 1, 10, 10,
					GridBagConstraints.WEST);
			setConstraints(gbl, cancelBtn, 4, 11, 1, 1, 1, 10, 10,
					GridBagConstraints.EAST);
			myFrame.add(resetAllBtn);
			myFrame.add(resetCurBtn);
			myFrame.add(saveBtn);
			myFrame.add(cancelBtn);
			resInfoLbl = new Label("", Label.CENTER);
			setConstraints(gbl, resInfoLbl, 1, 11, 3, 1, 1, 10, 10,
					GridBagConstraints.EAST);
			myFrame.add(resInfoLbl);
			myFrame.setLayout(gbl);
			myFrame.setBackground(SystemColor.scrollbar);
			myFrame.setTitle(T.__("Video Settings"));
			myFrame.pack();
			// Closing the window goes through the outer setVisible(false), so the refuse request
			// is sent and the dialog is disposed.
			myFrame.addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					setVisible(false);
				}
			});
			// Fills the fresh dialog with any settings already received, so it does not wait for
			// the reply to the next request.
			if(proto != null)
				updateVideoSettings(proto.vs);
		}
		return myFrame;
	}

	public void setRFBproto(RFBproto proto)
	{
		this.proto = proto;
	}

	public void setMonitorMode(boolean mm)
	{
		monitorMode = mm;
	}

	/*
	 * Updates all fields according to the new settings.
	 */
	public void updateVideoSettings(VideoSettings vs)
	{
		// Before the dialog is built there are no panels or label to update; values arrive again
		// when the dialog is shown.
		if(myFrame == null)
			return;

		VSPanel temp;

		temp = getPanel(0);
		if(temp != null)
			temp.update(vs.brightness);
		temp = getPanel(1);
		if(temp != null)
			temp.update(vs.contrast_red);
		temp = getPanel(2);
		if(temp != null)
			temp.update(vs.contrast_green);
		temp = getPanel(3);
		if(temp != null)
			temp.update(vs.contrast_blue);
		temp = getPanel(4);
		if(temp != null)
		{
			// The clock range is recentred on the current value, e.g. clock 1000 gives a range of
			// 950 to 1050 before the value is set.
			temp.updateMinMax(vs.clock-50, vs.clock+50);
			temp.update(vs.clock);
		}
		temp = getPanel(5);
		if(temp != null)
			temp.update(vs.phase);
		temp = getPanel(6);
		if(temp != null)
			temp.update(vs.x_offset);
		temp = getPanel(7);
		if(temp != null)
		{
			// The vertical offset range follows the server-reported maximum and replaces the fixed
			// 0 to 128 range used at construction.
			temp.updateMinMax(0, vs.y_max_offset);
			temp.update(vs.y_offset);
		}
		resInfoLbl.setText(MessageFormat.format(T.__("{0}x{1} {2}Hz"),
									new Integer(vs.x_res),
									new Integer(vs.y_res),
									new Integer(vs.refresh)));
		resInfoLbl.setAlignment(Label.CENTER);
	}

	/*
	 * Called by a VSPanel to see if to send an event
	 */
	public void sendEvent(byte type, short value)
	{
		// Without a protocol, or in monitor mode, the event is dropped silently. Send failures are
		// logged only in debug mode.
		if(null != proto && !monitorMode)	// only if actually connected and allowed
		{
			try {
				proto.writeVideoSettingsEvent(type,value);
			} catch (IOException e) {
				if(debug)
					logger.println(T.__("Could not send VideoSettings event"));
			}
		}
	}


	/*
	 * For internal use only
	 *
	 * @param event the event type of the panel to get
	 *
	 * @return the panel, null if not found
	 */
	private VSPanel getPanel(int event)
	{
		// Linear search in insertion order; it returns the first panel whose type matches.
		Enumeration e = panels.elements();
		VSPanel temp;
		while(e.hasMoreElements())
		{
			temp = (VSPanel) e.nextElement();
			if(temp.getEventType() == event)
				return temp;
		}
		return null;
	}

	/*
	 * Configure a GridBagConstraint and GridBagLayout
	 */
	private void setConstraints( GridBagLayout gbl, Component component,
								int col, int row, int width, int height,
								int fill,
								double weightx, double weighty, int anchor )
	{
		// A new constraints object per call; GridBagLayout keeps its own copy per component, so
		// the layout can be set after components are added.
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = col; gbc.gridy = row;
		gbc.gridwidth = width; gbc.gridheight = height;
		gbc.fill = fill;
		gbc.weightx = weightx; gbc.weighty = weighty;
		gbc.anchor = anchor;
		gbl.setConstraints( component, gbc );
	}

	/*
	 * The "sub"-components
	 */
	class VSButton extends Button
	{
		private byte event;
		private String confirm = null;
		private VideoSettingsFrame parent;
		private int perm_level;

		public VSButton(String text, byte event,
				VideoSettingsFrame parent, int perm_level)
		{
			super(text);
			this.event = event;
			this.parent = parent;
			this.perm_level = perm_level;
			// Enablement is fixed at construction from the frame's perms; later changes to perms
			// do not re-evaluate it.
			evalPerm();
		}
		public VSButton(String text, byte event,
				VideoSettingsFrame parent, int perm_level,
				String confirm)
		{
			super(text);
			this.event = event;
			this.parent = parent;
			this.confirm = confirm;
			this.perm_level = perm_level;
			evalPerm();
		}
		private void evalPerm()
		{
			if(parent.perms < perm_level)
				this.setEnabled(false);
			else
				this.setEnabled(true);
		}
		public byte getEvent()
		{
			return event;
		}
		public String getConfirm()
		{
			return confirm;
		}
	}

	class VSPanel implements AdjustmentListener
	{
		private MyScrollbar scroll;
		private Label label;
		private MyLabel value;
		private byte event;
		private VideoSettingsFrame parent;
		private int perm_level;

		public VSPanel(String name, byte type,
				int min, int max, int unit_inc, int block_inc,
				VideoSettingsFrame parent,
				GridBagLayout gbl, int yPos, int perm_level)
		{
			event = type;
			this.parent = parent;
			this.perm_level = perm_level;

			label = new Label(name, Label.CENTER);
			value = new MyLabel(T.__("n/a"), Label.CENTER);
			// Scrollbar is disabled until we received data
			scroll = new MyScrollbar(Scrollbar.HORIZONTAL, 0, 10, min, max+10);
			scroll.addAdjustmentListener(this);
			scroll.setEnabled(false);
			scroll.setUnitIncrement(unit_inc);
			setConstraints(gbl, label, 0, yPos, 1, 1, 1, 0, 0,
					GridBagConstraints.WEST);
			setConstraints(gbl, scroll, 1, yPos, 3, 1, 2, 10, 10,
					GridBagConstraints.CENTER);
			setConstraints(gbl, value, 4, yPos, 1, 1, 1, 0, 0,
					GridBagConstraints.EAST);

			parent.myFrame.add(label);
			parent.myFrame.add(scroll);
			parent.myFrame.add(value);
		}
		public void adjustmentValueChanged(AdjustmentEvent ev)
		{
			// The value is narrowed to short for the protocol; the ranges used here, at most 4320
			// plus 50 for the clock, fit in a short.
			short val = (short)ev.getValue();
			sendEvent(event,val);
			value.setText(Integer.toString(val));
		}
		public void update(int val)	// server originated update, just display
		{
			// The value is set before the scrollbar is enabled, so the first server value is in
			// place when the user can first move it.
			scroll.setValue(val);
			value.setText(Integer.toString(val));
			// enable this scroller only if user has
			// the right to actually DO something
			if(parent.perms >= perm_level)
				scroll.setEnabled(true);
		}
		public void updateMinMax(int min, int max)
		{
			scroll.setMinimum(min);
			// Same +10 offset as in the constructor, so max stays the largest reachable value.
			scroll.setMaximum(max + 10);
		}
		public int getEventType()
		{
			return event;
		}
		class MyLabel extends Label
		{
			public MyLabel(String name, int mode)
			{
				super(name, mode);
			}
		}
		class MyScrollbar extends Scrollbar
		{
			public MyScrollbar(int orient, int val, int visible, int min, int max)
			{
				super(orient,val,visible,min,max);
			}
		}
	}

	/*
	 * Frame specific MouseAdapter
	 */
	class VSMouseAdapter extends MouseAdapter
	{
		public void mouseClicked(MouseEvent ev)
		{
			// The cast assumes this adapter is registered only on VSButton instances, as
			// getAsWindow does.
			VSButton tempBtn = (VSButton) ev.getSource();

			// Monitor mode is checked before any confirmation prompt, so a read-only user is never
			// asked.
			if(monitorMode)
				return;
			/*
			 * if button requires confirmation, prompt for it
			 */
			if(tempBtn.getConfirm() != null)
			{
				ConfirmDialog dlg =
					new ConfirmDialog(
							tempBtn.getConfirm(),
							T.__("Confirmation"),
							ConfirmDialog.OK_CANCEL, true);
				dlg.show();
				// The answer is read after show returns and before dispose, while the dialog's
				// state is still available.
				boolean answer = dlg.ok;
				dlg.dispose();
				dlg = null;
				if(!answer)
					return;
			}
			if(null != proto)
			{
				try {
					// Button actions carry no value, so 0 is sent with the event code; unlike
					// sendEvent, only proto being null blocks sending here, since monitor mode was
					// handled above.
					proto.writeVideoSettingsEvent(tempBtn.getEvent(), (short)0);
				} catch (IOException e) {
					if(debug)
						logger.println(T.__("Could not send VideoSettings event"));
				}
			}
		}
	}
}
