/*
 * Drives one remote-console session for protocol version 01.16. Once the connection is set up, it
 * sends encodings and pixel format, sizes the canvas, and then loops reading server message types
 * and dispatching each one until a Quit message returns its reason. For each framebuffer update it
 * sends the next request, then reads every rectangle and hands it to the renderer chosen by its
 * encoding. The 16-bit or 8-bit renderer is created when encodings are sent and switched in when
 * the server acknowledges the pixel format. Session-recording messages go both ways: server events
 * reach the forensic panel, and play/pause/stop/speed/seek send commands back.
 */
package nn.pp.rc;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

public class RFBHandler_01_16 extends RFBHandler
{

	/**
	 * Framebuffer size last passed to the canvas; it is rebuilt from the protocol's width and
	 * height on each format update.
	 */
	Dimension mysize;

	/**
	 * Typed reference to the same protocol object that loadClasses also stores in the inherited
	 * rfbProto and proto fields, so base and subclass share one connection state.
	 */
	RFBproto_01_16 rfbProto;

	/**
	 * Passed to the GenericTimer that runs while a screen update is being read.
	 */
	static final int REPAINT_TIMEOUT = 300;

	//
	// Start/stop session recording
	//
	private int no = 0;

	/**
	 * When set, each replay timestamp received with a forensic panel present prints a running
	 * counter.
	 */
	static boolean sasDebug = true;

	// Frame rate logging: updates counted since the stopwatch last started
	private StopWatch stopWatch = new StopWatch();
	/**
	 * Counts screen updates toward the batch of 10 after which a frame rate is logged; it only
	 * advances while fps is set.
	 */
	private int update_cnt = 0;

	/**
	 * The base constructor runs first, so canvas, profile and logger are available when
	 * loadClasses builds the renderer and protocol.
	 */
	public RFBHandler_01_16( RCHandler owner,
			RFBProfile profile )
		{
			super( owner, profile );
			
			loadClasses();
		}

		/**
		 * Same as the first constructor, but it also turns on frame-rate display in the traffic
		 * monitor.
		 */
		public RFBHandler_01_16( ServerConsolePanelBase scp,
				RCCanvasPanel canvas,
				ChatFrame chat,
				TrafficMonitor tmoni,
				VideoSettingsFrame vsframe,
				MouseHandler mhandler1,
				MouseHandler mhandler2,
				PrintStream logger,
				RFBProfile profile )
		{
			super( scp, canvas, chat, tmoni, vsframe, mhandler1, mhandler2, logger, profile );
			tmoni.enableFPS( true );
			
			loadClasses();
		}

		/**
		 * The factory's Class.newInstance needs this no-argument constructor; init must then
		 * supply the collaborators before any other call.
		 */
		public RFBHandler_01_16()
		{
		}

		@Override
		public void init( ServerConsolePanelBase scp,
				RCCanvasPanel canvas,
				ChatFrame chat,
				TrafficMonitor tmoni,
				VideoSettingsFrame vsframe,
				MouseHandler mhandler1,
				MouseHandler mhandler2,
				PrintStream logger,
				RFBProfile profile )
		{
			// Performs the same setup as the second constructor for an instance created without
			// arguments.
			setClasses( scp, canvas, chat, tmoni,vsframe, mhandler1, mhandler2, logger, profile );
			tmoni.enableFPS(true);
			
			loadClasses();
		}

		private void loadClasses() 
		{
			// The initial renderer is true-color or not depending on what the profile's encoding
			// needs.
			rdr = loadRFBRenderer( canvas, profile.encoding.needsTrueColor() );
			RFBproto_01_16 p = new RFBproto_01_16( profile, logger, this );
			// Both the inherited reference and the typed one point at the same new protocol
			// object.
			super.rfbProto = rfbProto = p;
			super.proto = p;
			// The timer's listener is this handler; it is started and stopped around each
			// screen-update read.
			repaint_timer = new GenericTimer(RFBHandler_01_16.REPAINT_TIMEOUT, this);
		}

		@Override
		protected void showQuitMsg(int quitReason) {
			// Logs the mode, a translated "terminated", and the text for the numeric quit reason.
			logger.println(mode() + ": " + T.__("terminated") + ": " + RFBproto.getQuitReasonMsg(quitReason));
		}

		private void changeSpTimes() {
			// Acts only when a panel exists and the protocol has both session start and end times.
			// The panel receives the session-times event, then receives the same event again after
			// played() is called on it.
			if (forensicPanel != null && rfbProto.start != null && rfbProto.end != null) {
				SpEvent sp;
				sp = new SpEvent();
				sp.setSessionTimes(rfbProto.start, rfbProto.end);
				forensicPanel.handleSpEvent(sp);
				sp.played();
				forensicPanel.handleSpEvent(sp);
			}
		}

		@Override
		protected void establishConnection() throws IOException {

			// The handshake runs first because the keyboard layout and connection flags are only
			// filled in by it.
			rfbProto.establishConnection();
			scp.setSoftKbdLayout(rfbProto.kbdlayout);

			//
			// Start/stop session recording
			//
			if ((rfbProto.connectionFlags & 0x6) != 0) {
				boolean recording_allow = (rfbProto.connectionFlags & 0x8) != 0;
				// Shift binds tighter than &, so this reads bits 4–5 as a two-bit value.
				boolean forensics_mode = (rfbProto.connectionFlags >> 4 & 0x3) == 0x1;
				forensicPanel = scp.addForensicButton((rfbProto.connectionFlags & 0x2) != 0,
						recording_allow, forensics_mode, (rfbProto.connectionFlags & 0x4) != 0);
				if (forensicPanel != null) {
					forensicPanel.setRCHandler( this );
				}
				// Pushes session times that may already be known; changeSpTimes itself checks for
				// a missing panel.
				changeSpTimes();
			}
		}

		@Override
		protected void writeKeyboardEvent(byte key) throws IOException {
			rfbProto.writeKeyboardEvent(key);
		}

		@Override
		protected void writeKvmSwitchEvent(short channel) throws IOException {
			rfbProto.writeKvmSwitchEvent(channel);
		}

		/**
		 * The resize flag goes to the canvas unchanged: processProtocol passes true at session
		 * start, and a ServerFbFormat message passes false.
		 */
		private void processFbFormatUpdate(boolean resize) {
			mysize = new Dimension(rfbProto.framebufferWidth,
					rfbProto.framebufferHeight);
			canvas.adjustSize(mysize, resize);
		}


		protected void parseServerCommand() 
		{
			// Both the command and its parameters must have been read; otherwise the call does
			// nothing.
			if (rfbProto.serverCommand == null
					|| rfbProto.serverCommandParams == null) {
				return;
			}

			// Command names match without regard to case, but parameter values are compared
			// exactly.
			String command = rfbProto.serverCommand.toLowerCase();
			String params = rfbProto.serverCommandParams;

			// these are full commands + params depending on them
			if (command.equals("exclusive_mode")) {
				// Any value other than "active", including "ACTIVE", turns exclusive mode off.
				if (params.equals("active")) {
					scp.setExclusiveMode(true);
				} else {
					scp.setExclusiveMode(false);
				}
			} else if (command.equals("rc_users")) {
				// A non-numeric parameter makes parseInt throw NumberFormatException, which leaves
				// processProtocol.
				scp.setShareMode( Integer.parseInt( params ) );
			} else if (command.equals("wlan_quality")) {
				scp.setWLANQuality(Integer.parseInt(params));
			} else {
				// Unknown commands are only printed, and the session continues.
				System.out.println("got unknown RFB command: " + command);
			}

		}

		// //////////////////////////////////////////////////////////////////////////

		/**
		 * Tell the RC server that we request an incremental framebuffer update.
		 */
		@Override
		void sendFramebufferUpdateRequest() throws IOException
		{
			// The incremental request covers the padded framebuffer from the origin, not just the
			// visible width and height.
			rfbProto.writeFramebufferUpdateRequest( 0, 0, rfbProto.framebufferWidthPadded,
					rfbProto.framebufferHeightPadded, true );
		}

		/**
		 * Tell the RC server that we request a full framebuffer update.
		 */
		@Override
		void sendFullFramebufferUpdateRequest() throws IOException
		{
			rfbProto.writeFullFramebufferUpdateRequest();
		}

		protected void readScreenUpdate() throws IOException {
			int i;

			// The timer runs for the whole read, so repaints can be scheduled while rectangles
			// arrive.
			repaint_timer.start();
			rfbProto.readFramebufferUpdate();
			// Counted once per update message, not once per rectangle.
			tmoni.increaseFPSCount();
			for (i = 0; i < rfbProto.updateNRects; i++) {
				// The header must be read and prepared before the rectangle's coordinates and
				// encoding fields are valid.
				rfbProto.readFramebufferUpdateRectHdr();
				rfbProto.prepareUpdateRect();
				int rx = rfbProto.updateRectX, ry = rfbProto.updateRectY;
				int rw = rfbProto.updateRectW, rh = rfbProto.updateRectH;

				// The encoding is masked before comparison, so bits outside EncodingMask do not
				// affect the dispatch; the LRLE branch still passes the unmasked value to the
				// renderer.
				if ((rfbProto.updateRectEncoding & RFBproto.EncodingMask) == RFBproto.EncodingRaw) 
				{
					System.out.println( "RFBproto.EncodingRaw" );
					rdr.drawRawRect(rx, ry, rw, rh, rfbProto.bigEndian);
				} else if ((rfbProto.updateRectEncoding & RFBproto.EncodingMask) == RFBproto.EncodingCopyRect) 
				{
					System.out.println( "RFBproto.EncodingCopyRect" );
					rfbProto.readCopyRect();
					rdr.drawCopyRect(rfbProto.copyRectSrcX, rfbProto.copyRectSrcY,
							rx, ry, rw, rh);
				} else if ((rfbProto.updateRectEncoding & RFBproto.EncodingMask) == RFBproto.EncodingHextile) 
				{
					System.out.println( "RFBproto.EncodingHextile" );
					rdr.drawHextileRect(rx, ry, rw, rh, rfbProto.bigEndian);
				} else if ((rfbProto.updateRectEncoding & RFBproto.EncodingMask) == RFBproto.EncodingTight) 
				{
					System.out.println( "RFBproto.EncodingTight" );
					rdr.drawTightRect(rx, ry, rw, rh);
				} else if ((rfbProto.updateRectEncoding & RFBproto.EncodingMask) == RFBproto.EncodingUseTightCache) 
				{
					System.out.println( "RFBproto.EncodingUseTightCache" );
					rdr.drawTightCachedRect(rx, ry, rw, rh);
				} else if ((rfbProto.updateRectEncoding & RFBproto.EncodingMask) == RFBproto.EncodingRawVSC) 
				{
					System.out.println( "RFBproto.EncodingRawVSC" );
					rdr.drawRawVSCRect(rx, ry, rw, rh, rfbProto.bigEndian);
				} else if ((rfbProto.updateRectEncoding & RFBproto.EncodingMask) == RFBproto.EncodingJpeg) 
				{
					System.out.println( "RFBproto.EncodingJpeg" );
					rdr.drawJpegRect(rx, ry, rw, rh);
				} else if ((rfbProto.updateRectEncoding & RFBproto.EncodingMask) == RFBproto.EncodingLRLESoft ||
						(rfbProto.updateRectEncoding & RFBproto.EncodingMask) == RFBproto.EncodingLRLEHard) {
					// hardware encodings: size header, data, then padding
					int padding = rfbProto.readHWencSize();
					rdr.drawLRLERect(rfbProto.updateRectEncoding, rx, ry, rw, rh);
					rfbProto.readHWencPadding(padding);
				} else {
					// An unrecognised encoding ends the session, because the rectangle's data
					// length is unknown and the stream cannot be resynchronised.
					throw new IOException("Unknown RFB rectangle encoding "
							+ rfbProto.updateRectEncoding);
				}

				// Render the framebuffer if a repaint has been scheduled meanwhile.
				if (repaint_scheduled) {
					rdr.repaint();
					repaint_scheduled = false;
				}
			}

			// The timer stops and a final repaint runs, so the last rectangles are shown even when
			// no interim repaint was scheduled.
			repaint_timer.stop();
			rdr.repaint();

			// With fps off, the short-circuit keeps update_cnt from advancing. Example: 10 updates
			// in 500 ms logs fps=20.0, t=50ms, c=10.
			if (fps && ++update_cnt == 10) {
				long milliseconds = stopWatch.stop();
				// A zero interval would otherwise give an infinite rate and t=0.
				if (milliseconds == 0)
					milliseconds = 1; // just in case...
				logger.println(" fps="
						+ (1000.0 * (float) update_cnt / (float) milliseconds) + " t="
						+ (milliseconds / update_cnt) + "ms" + " c="
						+ update_cnt);
				stopWatch.start();
				update_cnt = 0;
			}
		}

		protected void handleAckPixelFormat() throws IOException {
			// Reads the pixel format the server accepted; ack_bitsPerPixel of 16 selects rdr16,
			// and any other value selects rdr8.
			rfbProto.readAckPixelFormat();

			// The size is taken from the current renderer so that a new renderer can take it over.
			Dimension mysize = rdr.mysize;

			RFBRenderer target_renderer = 
				rfbProto.ack_bitsPerPixel == 16 ? rdr16 : rdr8;

			if (rdr != target_renderer) {
				System.out.println("Switching to new RFB Renderer: "
						+ target_renderer);
				rdr = target_renderer;
				// The canvas must paint from the new renderer, and that renderer needs the
				// framebuffer size before it can draw.
				canvas.setRCRenderer(rdr);
				rdr.setRenderSize(mysize);
			}

			target_renderer.enableTightCache(profile.encoding.isTightCacheUsed());

			// A full update follows, so the whole screen is redrawn in the acknowledged format.
			rfbProto.writeFullFramebufferUpdateRequest();
		}

		protected void handleScreenUpdate() throws IOException {
			// A pending encoding change forces a format & encodings update
			// instead of the plain update request
			if (pendingFormatChange) {
				sendFormatAndEncodings(true);
				pendingFormatChange = false;
			} else {
				sendFramebufferUpdateRequest();
			}

			// read screen update
			readScreenUpdate();
		}

		//
		// Start/stop session recording
		//

		protected void readSasEvent() throws IOException {
			// The event is always read from the stream, even without a panel, so the stream stays
			// aligned with the next message.
			SasEvent sp = rfbProto.readSasEvent();
			if (forensicPanel != null) {
				forensicPanel.handleSasEvent(sp);
			}
		}

		protected void readSpTimestamp() throws IOException {
			// Read unconditionally for the same reason; the value is forwarded only when a panel
			// exists.
			Date replayTime = rfbProto.readSpTimestamp();
			if (forensicPanel != null) {
				if (sasDebug) {
					System.out.println("Timestamp " + no++);
				}
				SpEvent sp = new SpEvent();
				sp.setReplayTime(replayTime);
				forensicPanel.handleSpEvent(sp);
			}
		}

		@Override
		public void sendFormatAndEncodings( boolean firstPass ) throws IOException
		{
			// The encoding list comes from the profile, and its full length is sent.
			int[] encodings = profile.encoding.getRFBEncodings( true );

			// set new encodings
			rfbProto.writeSetEncodings( encodings, encodings.length );

			RFBRenderer rfbRend;

			// The renderer is created and bound to the protocol on first use and reused
			// afterwards. It is not made current here; handleAckPixelFormat switches rdr once the
			// server confirms the format.
			if( profile.encoding.needsTrueColor() )
			{
				if( rdr16 == null )
				{
					rdr16 = loadRFBRenderer(canvas, true);
					rdr16.setRFBProto(rfbProto);
				}
				rfbRend = rdr16;
			} else {
				if (rdr8 == null) {
					rdr8 = loadRFBRenderer(canvas, false);
					rdr8.setRFBProto(rfbProto);
				}
				rfbRend = rdr8;
			}

			// The pixel-format message depends on the renderer, which is why a renderer is chosen
			// before the encodings are complete.
			rfbRend.sendPixelMsg();

			// Only a format change during the session asks for a full update here. At startup, the
			// full update is requested when the pixel format is acknowledged.
			if( firstPass )
				rfbProto.writeFullFramebufferUpdateRequest();
		}

		void readSpCommand() throws IOException {
			rfbProto.readSpCommand();
			// Only play, pause and stop reach the panel; any other command value is read and
			// dropped.
			switch (rfbProto.spCommand) {
			case RFBproto.SpCommandPlay: // play
			case RFBproto.SpCommandPause: // pause
			case RFBproto.SpCommandStop: // stop
				if (forensicPanel != null) {
					forensicPanel.handleSpEvent(new SpEvent(rfbProto.spCommand));
				}
				break;
			default:
				break;
			}
		}

		@Override
		protected int processProtocol() throws IOException {
			// The order matters: encodings and pixel format go first, then the canvas is sized and
			// the renderer's update message and initial OSD state follow, before any server
			// message is read.
			sendFormatAndEncodings( false );

			logger.println(T.__("Console: rendering") + " " + rdr);
			processFbFormatUpdate( true );

			rdr.sendUpdateMsg();
			rdr.setOSDState(rfbProto.osdStateBlanking, rfbProto.osdStateMessage, 
					rfbProto.osdStateTimeout);

			// The loop ends only by returning a Quit reason or by an exception, such as an unknown
			// message type or encoding.
			while (true) {
				// Read message type from the server.
				int msgType = rfbProto.readServerMessageType();

				// Process the message depending on its type.
				switch (msgType) {
				case RFBproto.FramebufferUpdate: // framebuffer update
					handleScreenUpdate();
					break;

				case RFBproto.Bell: // bell
					Toolkit.getDefaultToolkit().beep();
					break;

				case RFBproto.UTFString: // chat message
					if (chat != null) {
						chat.newMsg(rfbProto.readString());
					}
					break;

				case RFBproto.KbdLayout: // keyboard layout
					rfbProto.readKbdLayout();
					scp.setSoftKbdLayout( rfbProto.kbdlayout );
					break;

				case RFBproto.OsdState: // OSD state
					rfbProto.readOsdStateMessage();
					rdr.setOSDState(rfbProto.osdStateBlanking,
							rfbProto.osdStateMessage,
							rfbProto.osdStateTimeout);
					break;

				case RFBproto.VideoQualityEventS2C: // video quality update
					rfbProto.readVideoQualityUpdate();
					break;

				case RFBproto.AckPixelFormat: // pixel format acknowledge
					handleAckPixelFormat();
					break;

				case RFBproto.VideoSettingsEventS2C: // video settings update
					rfbProto.readVideoSettingsUpdate();
					if (vsframe != null) {
						vsframe.updateVideoSettings(rfbProto.vs); 
					}
					break;

				case RFBproto.ServerFbFormat: // server init, framebuffer size may have changed
					// The old size is kept so a real size change can be detected after the new
					// server init is read.
					int oldfbwidth = rfbProto.framebufferWidth;
					int oldfbheight = rfbProto.framebufferHeight;
					rfbProto.readServerInit();
					processFbFormatUpdate(false);
					// The tight cache is resized only when it is in use and the width or height
					// actually changed.
					if (profile.encoding.isTightCacheUsed() &&
							(oldfbwidth != rfbProto.framebufferWidth ||
									oldfbheight != rfbProto.framebufferHeight)) {
						rdr.setNewTightCacheSize();
					}
					break;

				case RFBproto.ConsoleMessage: // console message
					rfbProto.readConsoleMessage();
					logger.println(rfbProto.message);
					break;

				    case RFBproto.ServerCommand: // server command
					rfbProto.readServerCommand();
					parseServerCommand();
					break;

				    case RFBproto.PingRequest: // ping
					rfbProto.readPing();
					try 
					{
						// A failed ping reply is logged and does not end the session, unlike other
						// write failures.
						rfbProto.writePingReply(0);
					} catch( Exception e )
					{
						logger.println(T.__("Can't write pingresponse:") + " " + e);
					}
					break;

				case RFBproto.BandwidthRequest: // bandwidth measurement
					// The read of the request payload is placed between two ticks, stage 1 before
					// it and stage 2 after it.
					rfbProto.writeBandwidthTick(RFBproto.BandwidthTickStage1);
					rfbProto.readBandwidthRequest();
					rfbProto.writeBandwidthTick(RFBproto.BandwidthTickStage2);
					System.out.println("Bandwidth measurement done.");
					break;

				    case RFBproto.Quit: // quit
					// The quit reason becomes processProtocol's result for the caller.
					return rfbProto.readQuitReason();

				case RFBproto.SasErrorMsg:
				    rfbProto.readSasError();
					break;

				case RFBproto.SasEventMsg:
					readSasEvent();
					break;

				case RFBproto.SpSetSessionTimes:
					rfbProto.readSpSessionTimes();
					changeSpTimes();
					break;

				case RFBproto.SpTimestamp:
					readSpTimestamp();
					break;

				case RFBproto.SpCommand:
					readSpCommand();
					break;

				    case RFBproto.RCModeReply:
					System.out.println( "RCModeReply not supported." );
					break;

				default: 
					// An unknown type ends the session, since its payload cannot be skipped.
					throw new IOException(T.__("Unknown RFB message type") + " " + msgType);
				}
			}
		}

		//
		// Start/stop session recording
		//
		@Override
		public void sendPlay() throws IOException {
			rfbProto.sendSpCommand(RFBproto.SpCommandPlay);
		}

		@Override
		public void sendPause() throws IOException {
			rfbProto.sendSpCommand(RFBproto.SpCommandPause);
		}

		@Override
		public void sendStop() throws IOException {
			rfbProto.sendSpCommand(RFBproto.SpCommandStop);
		}

		@Override
		public void sendSpeed(int value) throws IOException {
			// The speed is sent as the command's first argument, with zero as the second.
			rfbProto.sendSpCommand(RFBproto.SpCommandSetSpeed, value, 0);
		}

		@Override
		public void sendSeek(Date date) throws IOException {
			// Seeking is done by sending the target time as a timestamp, not as a command.
			rfbProto.sendSpTimestamp(date);
		}
	}
