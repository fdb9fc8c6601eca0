/*
 * Keeps a chat window for a remote console connection, built lazily as a modeless dialog of the
 * nearest enclosing Frame. Lines typed into the field go out through the RFBproto given to
 * setRFBProto, prefixed with the local id label. Incoming text arrives through newMsg, which also
 * opens the window.
 */
package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

public class ChatFrame {
	private TextArea chatarea;
	private TextField chatline;
	private Label idlabel;
	private Checkbox beep;

	private Component root;
	private PrintStream logger;
	private URL codebase;	// used to find the local hostname

	private Dialog myFrame;
	private RFBproto proto;
	private String me;	// my identifier

	private static final String NASTRING = "unknown";

	/////////////////////////////////////////////////////--------

	public ChatFrame(Component root, PrintStream logger, URL codeBase) {
		this.root=root;
		this.logger=logger;
		this.codebase=codeBase;
	}

	public Window getAsWindow() {
		if (myFrame == null) {

			chatline = new TextField(40);
			chatline.addActionListener(new ChatHandler());

			chatarea = new TextArea("", 10, 60, TextArea.SCROLLBARS_VERTICAL_ONLY);
			chatarea.setEditable(false);
			chatarea.setBackground( chatline.getBackground() );

			Panel p = new Panel();
			p.setLayout(new BorderLayout());

			idlabel = new Label( getIdLabel() );
			beep = new Checkbox("Beep", false);

			p.add(idlabel, BorderLayout.WEST);
			p.add(chatline, BorderLayout.CENTER);
			p.add(beep, BorderLayout.EAST);

			while (!(root instanceof Frame || (null==(root=root.getParent())) ));
			myFrame = new Dialog((Frame)root);

			myFrame.setLayout(new BorderLayout());
			myFrame.add(chatarea, BorderLayout.CENTER);
			myFrame.add(p, BorderLayout.SOUTH);

			myFrame.setTitle(getFrameTitle());

			myFrame.pack();
			myFrame.addWindowListener(new WindowAdapter() {
                                      // Closing goes through setVisible(false), which hides and
                                      // disposes the dialog; myFrame is kept, so the same dialog
                                      // shows again later.
                                      public void windowClosing(WindowEvent evt) {setVisible(false);}
									  }
									  );
		}
		return myFrame;
	}

	public void setRFBProto(RFBproto p) {
		proto = p;
		// Before the dialog is built there is nothing to update; getAsWindow reads proto when it
		// creates the label and title.
		if (null != myFrame) {
			idlabel.setText( getIdLabel() );
			myFrame.setTitle( getFrameTitle() );
		}
	}

	public void setVisible(boolean doit) {
		Window f = getAsWindow();
		// The dialog is placed only when it is not already on screen, with its bottom right corner
		// on the frame's. A frame at (100,50) sized 800x600 and a dialog of 400x200 give
		// (500,450).
		if (doit && ! f.isShowing()) {

			/* -- calculate proper on-screen location -- */
			Point parent = root.getLocationOnScreen();
			Dimension pd = root.getSize();
			Dimension fd = f.getSize();
			parent.translate(pd.width  - fd.width,
							 pd.height - fd.height);

			f.setLocation(parent);
		}

		if (doit) {
			if (! f.isVisible()) f.setVisible(doit);
		}
		else {
			f.setVisible(doit);
			f.dispose();
		}
	}

	public void newMsg(String text) {
		setVisible(true);
		chatarea.append(text + '\n');
		// A position past the end puts the AWT caret at the end of the text, which scrolls to the
		// newest line.
		chatarea.setCaretPosition( 8192 + chatarea.getText().length() );
		if (beep.getState())
			Toolkit.getDefaultToolkit().beep();
		chatline.requestFocus();
	}

	public void close() {
		if (null != myFrame) {
			myFrame.setVisible(false);
			myFrame.dispose();
		}
	}

	////////////////////////////////////////////////------- private -----

	class ChatHandler implements ActionListener	{

		public void actionPerformed(ActionEvent evt) {
			if (null != proto) {
				try {
					proto.writeString(idlabel.getText() + "=> " + chatline.getText());
					// The field is cleared only after a successful write, so on an IOException the
					// typed text stays for another try.
					chatline.setText("");
				}
				catch (IOException e) {
					logger.println(T.__("WARNING: Chat:") + ' ' + e);
				}
			}
            else
                    logger.println(T.__("WARNING: Chat not connected!"));
		}
    	}




	private String getIdLabel() {

		/* -- get a local hostname -- */
		if (null == me || me.equals(NASTRING) ) {
			try {
				me = InetAddress.getLocalHost().getHostName();
				if (me.equals("localhost"))
					me = toughGetHostName();
			}
			catch (Exception e) {
				me = toughGetHostName();
			}
		}

		/* -- get a remote server name -- */
		final String pn = (proto == null) ? NASTRING : proto.name;
		/* -- what about a local user name? -- */
		String un = "";
		// Gives "user@host(name)", or "host(name)" if reading user.name throws, because finally
		// always appends.
		try { un = System.getProperty("user.name") + '@'; }
		catch (Exception e) { un = ""; }
		finally { un = un + me + '(' + pn + ')'; }
		return un;
	}



	private String toughGetHostName() {
		Socket s=null;
		String rslt;
		try {
			String host = codebase.getHost();
			int port = codebase.getPort();
			if (port < 0)
				port = codebase.getProtocol().equals("https") ? 443 : 80;
			// Connects to the codebase host, using 443 for https and 80 otherwise when the URL has
			// no port, and takes the name of the local address the socket used.
			s = new Socket(host, port);
			rslt = s.getLocalAddress().getHostName();
			s.close();
			}
		catch (Exception e) {
			// Takes the text between the first and last double quote of the exception message as
			// the name, when the message holds at least two.
			String msg = String.valueOf(e.getMessage());
			int ib = msg.indexOf('\"');
			if (ib >= 0 && msg.lastIndexOf('\"') > ib) {
				int ie = msg.lastIndexOf('\"');
				rslt = msg.substring(ib+1, ie);
			}
			else {
	        	rslt = NASTRING;
					System.out.println("ERROR: no local hostname: " + e);
				}
		}

		try{	if (null!=s) s.close(); }
		catch(Exception e) {}

		return rslt;
}


private String getFrameTitle() {
	// The title reads "<remote host> Chat", or "not connected Chat" before a protocol is set.
	String t = (proto == null) ? T.__("not connected"): proto.profile.remoteHost;
    return "" + t + " Chat";
}
}
