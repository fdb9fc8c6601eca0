/*
 * Implements the client side of a framebuffer remote-console protocol over the inherited `is`/`os`
 * streams. runInitialHandshake drives the connection setup in a fixed order: an optional target
 * prefix, the hello and version exchange, then authentication by MD5, plain or session-ID
 * challenge. It then sends optional playback parameters and expects a fixed sequence of server
 * messages before the client and server init. After setup, each read* method parses the body of
 * one server message whose type byte readServerMessageType has already consumed, and leaves the
 * results in instance fields for the caller. The synchronized write* methods encode client events
 * with big-endian multi-byte fields and flush. For update rectangles, readFramebufferUpdateRectHdr
 * must run before prepareUpdateRect, which points is_rect at either the raw stream or a
 * decompressed buffer.
 */
package nn.pp.rc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class RFBproto_01_16 extends RFBproto implements RCProto {
    private static final boolean debug = false;

	/**
	 * Stored by the constructor; the methods here never call it.
	 */
	RFBHandler handler;

  // Server version
  int serverMajor;
  /**
   * Both values are parsed from two ASCII digits each by readVersionMsg, so each lies between 0
   * and 99.
   */
  int serverMinor;
    
  // Framebuffer geometry and pixel format as received from the server.
  int bitsPerPixel;
  int depth;
  /**
   * Pixel format the server confirms in readAckPixelFormat, kept apart from the server-init values
   * in bitsPerPixel and depth.
   */
  int ack_bitsPerPixel;
  int ack_depth;

  /**
   * Set by readServerInit and overwritten again by readAckPixelFormat, so it always reflects the
   * most recent of the two messages.
   */
  boolean bigEndian;
  boolean trueColour;

  /**
   * True when the first byte of the server init message is non-zero.
   */
  boolean isUnsupported;

  int redMax, greenMax, blueMax, redShift, greenShift, blueShift;

  // Connection flags.
  int connectionFlags;
  
  // Update rectangle parameters and its encoding.
  int updateNRects;
  /**
   * Source corner of a copy-rectangle, filled by readCopyRect after the rectangle header.
   */
  int copyRectSrcX, copyRectSrcY;
  /**
   * Filled by readFramebufferUpdateRectHdr; the encoding bits decide whether prepareUpdateRect and
   * readHWencSize take a decompression path.
   */
  int updateRectX, updateRectY, updateRectW, updateRectH, updateRectEncoding;
  int oldMod;
  boolean shiftset = false;
  /**
   * Text of the last console message, decoded with the platform default charset.
   */
  String message;
  String kbdlayout;

  /**
   * Set only at the end of readServerInit, which marks that the handshake reached the normal
   * message phase.
   */
  boolean inNormalProtocol = false;
  
  /**
   * Command name and parameter text from the last readServerCommand.
   */
  String serverCommand;
  String serverCommandParams;

  /**
   * Playback window reported by the server in readSpSessionTimes.
   */
  Date start, end;

  String osdStateMessage;
  boolean osdStateBlanking;
  int osdStateTimeout;

  /**
   * Wraps rectBuf after a compressed rectangle is inflated; prepareUpdateRect replaces it for
   * every such rectangle.
   */
  MonitoringDataInputStream is_buf = null;
  ByteArrayInputStream baStream = null;

  /**
   * Upper bound for one compressed chunk read into updateBuf; larger chunk sizes are rejected or
   * split.
   */
  static final int updateBufSize = 65536;

  private int updateRectSize; // (payload) size of update rect (encoding planes in bytes)
  /**
   * Current capacity of rectBuf; it only grows, so a small rectangle reuses a larger buffer and
   * leaves old bytes past its payload.
   */
  private int rectBufSize;
  private byte rectBuf[];
  private byte updateBuf[] = new byte[updateBufSize];

  /**
   * Created lazily and kept for every zlib rectangle, so the compressed stream state carries over
   * from one rectangle to the next.
   */
  private Inflater zlibInflater = null;
  /**
   * Set by readSpCommand; the 16-bit parameter is the two 8-bit parameters combined.
   */
  int spCommand;
  int spCommandParam16; // Param16/8_x always use big endian byte order
  int spCommandParam8_1;
  int spCommandParam8_2;

  /**
   * When true, readSasEvent and readSasInputEvent print each decoded forensic event to standard
   * output.
   */
  static boolean sasDebug = false;

  /**
   * Constructor. Just save arguments in instance variables.
   */
  RFBproto_01_16(RFBProfile p, PrintStream l, RFBHandler h) {
    super(p, l);
    handler = h;
    profile = p;
    logger = l;
    // The connection counts as established only after runInitialHandshake has run to its end.
    connected = false;
  }

  private void authenticatePlain() throws IOException {
		System.out.println("Authenticating plain");
		// The plain scheme sends the login, expects a challenge of length zero, and answers with
		// the raw password.
		writeLoginMessage(profile.username, AuthPlain, connectionFlags);
		if (readServerMessageType() != SessionChallenge) {
			throw new IOException(
					T.__("Protocol error: no Session Challenge"));
		}
		// A minSize of 0 skips the exact-size check and a maxSize of 0 rejects any non-empty
		// challenge, so only an empty challenge is accepted here.
		readChallengeMessage(0, 0);
		// The String overload sends the ISO-8859-1 bytes without a trailing zero.
		writeChallengeResponseMessage(profile.password);
	}

	private void authenticateMD5() throws IOException {
		MessageDigest md5;

		try {
			// If the platform lacks MD5, the method falls back to the plain scheme instead of
			// failing.
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			System.out.println("MD5 not available, using plain authentication.");
			authenticatePlain();
			return;
		}

		writeLoginMessage(profile.username, AuthMD5, connectionFlags);
		if (readServerMessageType() != SessionChallenge) {
			throw new IOException(
					T.__("Protocol error: no Session Challenge"));
		}

		// Accepts a challenge of 0 to 64 bytes; an empty one returns null and the digest then
		// covers only the password.
		byte[] challenge = readChallengeMessage(0, 64);

		if (challenge != null) {
			md5.update(challenge);
		}
		// The digest input is the challenge bytes followed by the password bytes, in that order.
		md5.update(profile.password.getBytes("ISO-8859-1"));

		byte[] digest = md5.digest();
		// The digest is turned into text by binToHex and sent without a terminator, unlike the
		// byte-array response.
		writeChallengeResponseMessage(binToHex(digest));
	}

	private void authenticateSessionID() throws IOException {
		System.out.println("Authenticating via HTTP session ID");
		// The session-ID scheme logs in with an empty user name, so only the terminating zero goes
		// into the name field.
		writeLoginMessage("", AuthHttpSessId, connectionFlags);
		if (readServerMessageType() != SessionChallenge) {
			throw new IOException(
					T.__("Protocol error: no Session Challenge"));
		}

		// Requires exactly 65 bytes; only the first 64 form the challenge and the last byte is
		// dropped.
		byte[] joinedChallenge = readChallengeMessage(65, 65);
		byte[] challenge = new byte[64];
		
		System.arraycopy(joinedChallenge, 0, challenge, 0, 64);
		
		byte[] challengeResponse = new byte[32];
		// getChallengeResponse fills the 32-byte array; the byte-array overload then appends a
		// zero, so 33 bytes go out.
		getChallengeResponse(challenge, challengeResponse, 0);
		writeChallengeResponseMessage(challengeResponse);
	}

  /**
   * The server's capability byte chooses the scheme. MD5 wins over plain, and both need a user
   * name and a password in the profile. Session ID is tried only when neither of those applies,
   * and no usable scheme raises an IOException.
   */
  private void authenticate() throws IOException {
    if (readServerMessageType() != AuthCaps) {
      throw new IOException(T.__("Protocol error: no Authentication Capabilities"));
    }

    int caps = readAuthCapsMessage();
    if ( ( (caps & AuthMD5) != 0 ) && profile.username != null && profile.password != null ) {
      // MD5 auth is supported
      authenticateMD5();
    } else if ( ( (caps & AuthPlain) != 0 ) && profile.username != null && profile.password != null ) {
      // Plain auth is supported
      authenticatePlain();
    } else if ( ( (caps & AuthHttpSessId) != 0 ) ) {
      // Session ID auth is supported
      authenticateSessionID();
    } else {
      throw new IOException(T.__("Server does not support authentication schemes"));
    }

    // After any scheme the server must send AuthAck, or the handshake fails.
    if (readServerMessageType() != AuthAck) {
      throw new IOException(T.__("Protocol error: no Auth Ack"));
    }
    // One byte and one 16-bit field of the acknowledgement are skipped.
    is.readByte();
    is.readUnsignedShort();
    // The flags the server returns replace the flags the client requested, so the later playback
    // check in runInitialHandshake uses the server's answer.
    connectionFlags = (int) (is.readUnsignedInt() & 0xffffffffL);
  }
  
  
  private void sendSessionID() throws IOException {
	// A 4-byte header in which only the first byte, the message type, is set; the other three stay
	// zero as padding.
	byte header[] = new byte[4];
	
	// header
	header[0] = (byte) SpSetSession; // msg type
	
	os.write(header);
	// The replay session ID goes out as a 32-bit unsigned field; nothing here calls flush.
	os.writeUnsignedInt(profile.replaySessionID); // params
  }
  
  /**
   * The parameters shadow the start and end fields, so this method sends only the given dates and
   * does not touch the stored window.
   */
  private void sendSpSessionTimes(Date start, Date end) throws IOException {
		byte header[] = new byte[4];
		
		// header
		header[0] = (byte) SpSetSessionTimes; // msg type
		
		os.write(header);
		writeTimestamp(start);
		writeTimestamp(end);
	}
  
  private void sendSpSessionCim(int cimAddr) throws IOException {
		byte header[] = new byte[4];
		
		// header
		header[0] = (byte) SpSetCimId; // msg type
		
		os.write(header);
		os.writeUnsignedInt(cimAddr); // params
	}
  
  private void sendSpSessionCimAndTimes() throws IOException {
	  // The CIM message must precede the times message, because this order is the one the replay
	  // request is written in.
	  sendSpSessionCim(profile.replayCimId);
	  sendSpSessionTimes(profile.replayStartTime, profile.replayEndTime);
  }

  /**
   * A CIM ID together with both times takes precedence over a session ID; with neither, the
   * handshake fails with an IOException.
   */
  private void sendSessionParameters() throws IOException {
	  // check what sort of replay to do (if any)
	  if ((profile.replayStartTime != null && profile.replayEndTime != null) && (profile.replayCimId != -1)) {
		  sendSpSessionCimAndTimes();
	  } else if(profile.replaySessionID != -1) {
		  sendSessionID();
	  } else {
		  throw new IOException("No replay parameters found!");
	  }
  }

  @Override
  protected void runInitialHandshake() throws IOException {
    try {
      // The 5-second read timeout bounds every blocking read during the handshake and is cleared
      // again at the end.
      sock.setSoTimeout(5000);
      connectionFlags = 0;

      if (profile.forensicConsole) {
        connectionFlags |= ConnectionFlagSasSw;
      }
      if (profile.forensicNoKeyboard) {
        // The keyboard mode is a small value shifted into its own bit field; no-keyboard takes
        // precedence over filtering.
        connectionFlags |= ConnectionFlagSasKbdNoKbd << ConnectionFlagSasKbdShift;
      } else if (profile.forensicFilterKeyboard) {
        connectionFlags |= ConnectionFlagSasKbdFilter << ConnectionFlagSasKbdShift;
      }
      
      // The playback flag is requested when a session ID or both replay times are set; whether the
      // parameters are then sent depends on the flags the server acknowledges.
      if(profile.replaySessionID != -1 || (profile.replayStartTime != null && profile.replayEndTime != null)) {
    	  connectionFlags |= ConnectionFlagSp;
      }

      //
      // <norbox>
      // optionally connect NorBox IPv4/v6 address to serial console path
      // string: IPV4TARGET=<target_ip>,
      // string: IPV6TARGET=<target_ip>,
      // </norbox>
      //
      String authStrNorbox = null;
      
      // profile.norbox must not be null here, because equals is called on it directly.
      if (profile.norbox.equals("ipv4")) {
    	  authStrNorbox = "IPV4TARGET="+profile.norbox_ipv4target+",";
      } else if (profile.norbox.equals("ipv6")) {
    	  authStrNorbox = "IPV6TARGET="+profile.norbox_ipv6target+",";
      }

      if (authStrNorbox != null) {
	  	// The optional target prefix is written raw ahead of the hello bytes, with no message
	  	// framing.
	  	os.write(authStrNorbox.getBytes("ISO-8859-1"));
      }

      //
      // Initiate version exchange
      //
      writeHelloMsg();
      
      readVersionMsg();
      writeVersionMsg();

      logger.println(MessageFormat.format(T.__("RFB: server supports protocol version {0}.{1}"), 
			  new Integer(serverMajor), new Integer(serverMinor)));
      //
      // Perform authentication if needed
      //
      authenticate();

      //
      // If e-session replay is used, we have to send an ESessionID
      //
      if((connectionFlags & ConnectionFlagSp) != 0) {
    	  // Uses connectionFlags as replaced by authenticate, not the value assembled above.
    	  sendSessionParameters();
      }

      //
      // Client and Server init messages.
      //
      int msgtype;
      // After login the server may first send the playback window; any other type must be the
      // welcome string.
      msgtype = readServerMessageType();
      
      // optional playback session times
      if (msgtype == SpSetSessionTimes) {
    	  readSpSessionTimes();
  		  msgtype = readServerMessageType();
      }
      
      // chat welcome
      if (msgtype != UTFString) {
        throw new IOException(T.__("Protocol error: no Chat Welcome"));
      }
      name = readString();
      
      // OSD state
      if (readServerMessageType() != OsdState) {
        throw new IOException(T.__("Protocol error: no OSD State"));
      }
      readOsdStateMessage();
      
      // keyboard layout
      if (readServerMessageType() != KbdLayout) {
        throw new IOException(T.__("Protocol error: no Keyboard layout"));
      }
      readKbdLayout();

      // capability table
      if (readServerMessageType() != CapabilityTable) {
          throw new IOException(T.__("Protocol error: no Capability Table"));
        }
      readCapabilityTableMessage();
      
      // The client init goes out only after the server has sent the welcome, OSD state, keyboard
      // layout and capability table in that fixed order.
      writeClientInit();
      
      // The type byte of the server init is consumed without being checked.
      readServerMessageType();
      readServerInit();

      // A timeout of 0 means reads block without limit once the session is running.
      sock.setSoTimeout(0);
      connected = true;
    } catch (IOException e) {
      // Any handshake failure closes the connection before the exception reaches the caller.
      close();
      throw e;
    }
  }

  void writeHelloMsg() throws IOException {
  		byte[] buf = new byte[11];
		// The string is exactly 11 ISO-8859-1 bytes, so copying buf.length bytes copies all of it.
		byte[] authStr = "e-RIC AUTH=".getBytes("ISO-8859-1");
		System.arraycopy(authStr, 0, buf, 0, buf.length);
		
		os.write(buf);
		os.flush();
  }
  
  void readVersionMsg() throws IOException {
	    byte[] b = new byte[16];

	    // The version line has a fixed width of 16 bytes ending in a newline.
	    is.readFully(b);

	    if (b[0] != 'e' || b[1] != '-' || b[2] != 'R' || b[3] != 'I' ||
	        b[4] != 'C' || b[5] != ' ' || b[6] != 'R' || b[7] != 'F' ||
	        b[8] != 'B' || b[9] != ' ' ||
	        (b[10] < '0' || b[10] > '9') || (b[11] < '0' || b[11] > '9') || b[12] != '.' ||
	        (b[13] < '0' || b[13] > '9') || (b[14] < '0' || b[14] > '9') || b[15] != '\n') {

	      throw new IOException
	        (MessageFormat.format(T.__("Host {0} hasn't a valid server version (protocol error)"),
							profile.remoteHost));
	    }

	    // Two ASCII digit pairs give the numbers; for example, digits "01" and "16" yield a major
	    // of 1 and a minor of 16.
	    serverMajor = (b[10] - '0') * 10 + (b[11] - '0');
	    serverMinor = (b[13] - '0') * 10 + (b[14] - '0');
  }
  
  void writeVersionMsg() throws IOException {
  		String versionString = versionMsgPrefix + profile.protocol_version + "\n";
  		// getBytes without a charset uses the platform default encoding.
  		byte[] versionBytes = versionString.getBytes();
		
		os.write(versionBytes);
		os.flush();
  }

  int readAuthCapsMessage() throws IOException {
    return is.readUnsignedByte();
  }

  void writeLoginMessage(String username, int type, int flags) throws IOException {
	os.write(Login); // header
	os.write(type);
	  
	// The length counts the trailing zero, and ISO-8859-1 gives one byte per character, so for
	// example "admin" is sent with a length of 6.
	int ulen = username.length() + 1;
	os.write(ulen); // params
	os.write(0x00);
	// The byte after the length is zero padding before the 32-bit flags.
	os.writeUnsignedInt(flags);

	os.write(username.getBytes("ISO-8859-1"));
	os.write(0x00); // terminating 0x00 in username field
  }



  byte[] readChallengeMessage(int minSize, int maxSize) throws IOException {
    int chSize = is.readUnsignedByte();
    
    // When minSize is non-zero the size must match it exactly, and in every case it may not exceed
    // maxSize.
    if ((minSize != 0 && chSize != minSize) || chSize > maxSize) {
      throw new IOException(T.__("Protocol error: bad challenge size"));
    } else if (chSize > 0) {
      byte[] challenge = new byte[chSize];
      is.readFully(challenge);
      return challenge;
    }
    return null;
  }

  void writeChallengeResponseMessage(byte[] b, boolean appendTerminator) throws IOException {
    byte[] buf = new byte[2];
    buf[0] = ChallengeResponse;
    // The length byte counts the optional zero terminator.
    int challengeLength = b.length + (appendTerminator ? 1 : 0);
    buf[1] = (byte)challengeLength;
    os.write(buf);
    os.write(b);

    if (appendTerminator) {
      os.write(0x00);
    }
  }

  void writeChallengeResponseMessage(byte[] b) throws IOException {
    writeChallengeResponseMessage(b, true);
  }

  void writeChallengeResponseMessage(String s) throws IOException {
    writeChallengeResponseMessage(s.getBytes("ISO-8859-1"), false);
  }

  String readString() throws IOException {
    // The byte before the encoded string is read and discarded.
    is.readUnsignedByte(); /* ignore protocol byte */
    return is.readUTF();
  }

  @Override
  void writeString(String s) throws IOException {
    byte[] buf = new byte[2];
    buf[0] = UTFString;
    // The second header byte stays zero.
    os.write(buf);
    os.writeUTF(s);
  }
  
  void writeClientInit() throws IOException {
    // The first byte asks to share the desktop (1) or not (0); the second carries the port ID
    // truncated to one byte.
    if (profile.shareDesktop) {
      os.write(1);
    } else {
      os.write(0);
    }

    os.write((byte) profile.portId);
    os.flush();
  }


  int readServerMessageType() throws IOException {
    // Counts each message type read on the min object before the byte is taken from the stream.
    min.increaseCounters(1);
	  
    int msgType = is.readUnsignedByte();
    // quit message
    if (msgType == Quit) {
      throw new IOException(getQuitReasonMsg(readQuitReason()));
    } else {
      return msgType;
    }
  }

  Date readTimestamp() throws IOException {
	  long sec = is.readUnsignedInt();
	  long usec = is.readUnsignedInt();

	  // Seconds and microseconds are folded into milliseconds; for example, sec 2 and usec 500000
	  // give 2500 ms, and sub-millisecond precision is lost.
	  return new Date((sec * 1000) + (usec / 1000));
  }
  
  void writeTimestamp(Date t) throws IOException {
	  long msec = t.getTime();
	  // The inverse of readTimestamp: 2500 ms is sent as sec 2 and usec 500000.
	  long sec =  (msec / 1000);
	  long usec = (msec % 1000) * 1000;

	  os.writeUnsignedInt(sec);
	  os.writeUnsignedInt(usec);
  }
  
  int readQuitReason() throws IOException {
  	// Read as a signed byte and passed to getQuitReasonMsg.
  	return is.readByte();

  }
  
  void readServerInit() throws IOException {
    isUnsupported =  is.readUnsignedByte() != 0 ? true : false;
    framebufferWidth = framebufferWidthPadded = is.readUnsignedShort();
    framebufferHeight = framebufferHeightPadded = is.readUnsignedShort();
    
    // Round up height and width to next multiple of 16
    if(framebufferWidthPadded % 16 != 0 ) {
       // Rounds up to a multiple of 16; for example, 1000 becomes 63 * 16 = 1008, while 768 stays
       // unchanged.
       framebufferWidthPadded = ((framebufferWidthPadded / 16) + 1) * 16;
    }
    if(framebufferHeightPadded % 16 != 0 ) {
        framebufferHeightPadded = ((framebufferHeightPadded / 16) + 1) * 16;
    }

    is.readUnsignedShort(); // reserved

    // The server-init timestamp is read only to keep the stream aligned.
    readTimestamp();
    
    bitsPerPixel = is.readUnsignedByte();
    depth = is.readUnsignedByte();
    bigEndian = is.readUnsignedByte() != 0 ? true : false;
    trueColour = is.readUnsignedByte() != 0 ? true : false;
	
    redMax = is.readUnsignedShort();
    greenMax = is.readUnsignedShort();
    blueMax = is.readUnsignedShort();
	
    redShift = is.readUnsignedByte();
    greenShift = is.readUnsignedByte();
    blueShift = is.readUnsignedByte();

    byte[] bb = new byte[3];
    // Three trailing padding bytes finish the message.
    is.readFully(bb);

	inNormalProtocol = true;
  }

  void readFramebufferUpdate() throws IOException {
	  int flags = is.readByte();
	  updateNRects = is.readUnsignedShort();
	  
	  // The update timestamp is present only when the flag bit is set, and it is discarded.
	  if ((flags & FbUpdateFlagTimestamp) != 0) {
		  readTimestamp();
	  }
  }

  void readFramebufferUpdateRectHdr() throws IOException {
    updateRectX = is.readUnsignedShort();
    updateRectY = is.readUnsignedShort();
    updateRectW = is.readUnsignedShort();
    updateRectH = is.readUnsignedShort();

    updateRectEncoding = is.readInt();

    // Bounds are checked against the padded size. With a padded width of 1008, x = 1000 and w = 16
    // give 1016, which raises an IOException.
    if (updateRectX + updateRectW > framebufferWidthPadded ||
	updateRectY + updateRectH > framebufferHeightPadded)
      throw new IOException("Framebuffer update rectangle too large: " +
	    updateRectW + "x" + updateRectH + " at (" +
	    updateRectX + "," + updateRectY + ")");
  }



  void readCopyRect() throws IOException {
    copyRectSrcX = is.readUnsignedShort();
    copyRectSrcY = is.readUnsignedShort();
  }

  // Uncompressed encodings carry their size in the stream, compressed ones were already read
  int readHWencSize() throws IOException {
    // Only rectangles with neither the zlib nor the compress bit carry a 32-bit size in the
    // stream. Otherwise the size comes from updateRectSize as prepareUpdateRect last set it.
    if ((updateRectEncoding & EncodingParamZLIBMask) == 0 && (updateRectEncoding & EncodingParamCompressMask) == 0) {
      int size = is.readInt();
      if (size < 0) {
        throw new IOException("Protocol error: bad encoding size " + size);
      }
      return size;
    }
    return updateRectSize;
  }

  // Skip the padding up to the next 4 byte boundary for uncompressed encodings
  void readHWencPadding(int size) throws IOException {
    // Padding aligns to 4 bytes and applies only to uncompressed rectangles; a size of 10 skips 2
    // bytes, and a size of 12 skips none.
    if ((updateRectEncoding & EncodingParamZLIBMask) == 0 && (updateRectEncoding & EncodingParamCompressMask) == 0 && size % 4 != 0) {
      int padding = 4 - size % 4;
      for (int i = 0; i < padding; i++) {
        is.readByte();
      }
    }
  }

  void readConsoleMessage() throws IOException {
  	byte[] bb = new byte[3];
  	// Three padding bytes precede the 32-bit text length.
  	is.readFully(bb);
  	
  	// A signed length, so a value of 2^31 or more is negative and rejected before any array is
  	// allocated.
  	int strLen = is.readInt();
  	if (strLen < 0) {
  		throw new IOException("Protocol error: bad console message length " + strLen);
  	}
  	
  	readTimestamp();
  	
  	byte[] msg = new byte[strLen];
  	is.readFully(msg, 0, strLen);
  	
  	// Decoded with the platform default charset.
  	message = new String(msg);
  }
  
  void readServerCommand() throws IOException {
  	// One padding byte, then two 16-bit lengths for the command and its parameters, each from 0 to
  	// 65535.
  	is.readUnsignedByte();
  	
  	int cmdStrLen = is.readUnsignedShort();
  	int cmdParamsLen = is.readUnsignedShort();
    
  	byte[] cmd = new byte[cmdStrLen];
  	byte[] cmdParams = new byte[cmdParamsLen];
  	
  	is.readFully(cmd, 0, cmdStrLen);
  	is.readFully(cmdParams, 0, cmdParamsLen);
  	
  	serverCommand = new String(cmd);
  	serverCommandParams = new String(cmdParams);
  }

  void readCapabilityTableMessage() throws IOException {
	  // The table is read only to advance the stream; the key and value bytes are discarded.
	  int N = is.readUnsignedByte();
	  for (int i=0;i<N;i++) {
		  int keyLength = is.readUnsignedByte();
		  int valLength = is.readUnsignedByte();
		  
		  byte[] key = new byte[keyLength];
		  byte[] val = new byte[valLength];
		  
		  is.readFully(key, 0, keyLength);
		  is.readFully(val, 0, valLength);
	  }
  }
  
  void readOsdStateMessage() throws IOException {
  	// Only the exact value 1 counts as blanking; any other byte means no blanking.
  	osdStateBlanking = (is.readUnsignedByte() == 1); // Convert int to boolean
  	
  	osdStateTimeout = is.readUnsignedShort();

  	// The text length is read before the reserved field and the timestamp, but the text itself
  	// comes after them.
  	int osd_strLen = is.readUnsignedShort();
  	
  	/*int reserved = */is.readUnsignedShort();  // Skip two bytes
  	
  	readTimestamp();

  	byte[] osd_msg = new byte[osd_strLen];
  	is.readFully(osd_msg, 0, osd_strLen);
  	
  	osdStateMessage = new String(osd_msg);
  }
  
  void readKbdLayout() throws IOException {
  	/* byte padding = */is.readUnsignedByte();

  	int layoutStrLen = is.readUnsignedShort();
  	
  	byte[] layout = new byte[layoutStrLen];
  	
  	// A zero length gives an empty layout string.
  	is.readFully(layout,0,layoutStrLen);
  	
  	kbdlayout = new String(layout);
  }

  void readVideoSettingsUpdate() throws IOException {
  	/* int padding = */ is.readUnsignedByte();
  	
  	// Fields are read in fixed wire order into vs: four byte-sized values followed by eight 16-bit
  	// values.
  	vs.brightness = is.readUnsignedByte();
  	vs.contrast_red = is.readUnsignedByte();
  	vs.contrast_green = is.readUnsignedByte();
  	vs.contrast_blue = is.readUnsignedByte();
  	vs.clock = is.readUnsignedShort();
  	vs.phase = is.readUnsignedShort();
  	vs.x_offset = is.readUnsignedShort();
  	vs.y_offset = is.readUnsignedShort();
  	vs.x_res = is.readUnsignedShort();
  	vs.y_res = is.readUnsignedShort();
  	vs.refresh = is.readUnsignedShort();
  	vs.y_max_offset = is.readUnsignedShort();
  }
  
  void readVideoQualityUpdate() throws IOException {
  	// Both bytes of the quality update are discarded.
  	is.readUnsignedByte();
  	is.readUnsignedByte();
  }

  byte readRCModeReply() throws IOException {
  	return is.readByte();
  }

  void readAckPixelFormat() throws IOException {
  	byte[] pad = new byte[3];
  	is.readFully(pad);

  	// Only the bit depth, color depth and byte order of the acknowledgement are kept.
  	ack_bitsPerPixel = is.readUnsignedByte();
  	ack_depth = is.readUnsignedByte();
  	bigEndian = is.readUnsignedByte() != 0;

  	// true colour flag, colour maxima and shifts are ignored
  	is.readUnsignedByte();
  	is.readUnsignedShort();
  	is.readUnsignedShort();
  	is.readUnsignedShort();
  	is.readUnsignedByte();
  	is.readUnsignedByte();
  	is.readUnsignedByte();

  	// Reuses the 3-byte array to skip the trailing padding.
  	is.readFully(pad);
  }

  // DesktopProtocol method helpers
  synchronized void writeFramebufferUpdateRequest(int x, int y, int w, int h, boolean incremental) throws IOException {

    // Ten bytes: type, incremental flag, then x, y, w and h as big-endian 16-bit values, each
    // truncated to its low 16 bits.
    byte[] bb = new byte[10];
    bb[0] = FramebufferUpdateRequest;

    bb[1] = (byte) (incremental ? 1 : 0);

    bb[2] = (byte) (x >> 8);
    bb[3] = (byte) x;
    bb[4] = (byte) (y >> 8);
    bb[5] = (byte) y;
    bb[6] = (byte) (w >> 8);
    bb[7] = (byte) w;
    bb[8] = (byte) (h >> 8);
    bb[9] = (byte) h;

    os.write(bb);
    os.flush();
  }

  
  @Override
  void writeFullFramebufferUpdateRequest() throws IOException {
    // Requests the whole padded framebuffer non-incrementally, matching the bounds that
    // readFramebufferUpdateRectHdr accepts.
    writeFramebufferUpdateRequest(0, 0, framebufferWidthPadded, framebufferHeightPadded, false);
  }

  @Override
  synchronized void writeSetPixelFormat(int bpp, int depth, boolean bigEndian, boolean trueColor,
      int redMax, int greenMax, int blueMax, int redOffset, int greenOffset, int blueOffset) throws IOException {
    // Bytes 1 to 3 and 17 to 19 stay zero as padding; the maxima are big-endian 16-bit values and
    // the shifts are single bytes.
    byte[] b = new byte[20];

    b[0] = SetPixelFormat;
    // pad
    b[4] = (byte)bpp;
    b[5] = (byte)depth;
    b[6] = (byte)(bigEndian ? 1 : 0);
    b[7] = (byte)(trueColor ? 1 : 0);
    b[8] = (byte)(redMax >> 8);  
    b[9] = (byte)redMax;
    b[10] = (byte)(greenMax >> 8);
    b[11] = (byte)greenMax;
    b[12] = (byte)(blueMax >> 8);
    b[13] = (byte)blueMax;
    b[14] = (byte)redOffset;
    b[15] = (byte)greenOffset;
    b[16] = (byte)blueOffset;
    // pad

    os.write(b);
    os.flush();
  }

  
  synchronized void writeSetEncodings(int[] encs, int len) throws IOException {
    // Four header bytes plus four per encoding; for example, len 3 gives 16 bytes, and only the
    // first len entries of encs are sent.
    byte[] b = new byte[4 + 4 * len];

    b[0] = SetEncodings;
    b[1] = 0; // pad
    b[2] = (byte)(len >> 8);
    b[3] = (byte)len;

    for (int i = 0; i < len; i++) {
      int j = 4 + 4 * i;
      b[j] = (byte)(encs[i] >> 24);
      b[j + 1] = (byte)(encs[i] >> 16);
      b[j + 2] = (byte)(encs[i] >> 8);
      b[j + 3] = (byte)encs[i];
    }

    os.write(b);
    os.flush();
  }
  
  
  @Override
  synchronized public void writePointerEvent(boolean relative, int x, int y, int wheel, int buttonMask)
    throws IOException {
    // In monitor mode, input events are dropped silently.
    if (monitorMode) {
      return;
    }
    if (!relative) {
      // Only absolute coordinates are clamped at zero; relative deltas stay signed, so -5 goes out
      // as 0xFF 0xFB.
      if (x < 0) {
        x = 0;
      }
      if (y < 0) {
        y = 0;
      }
    }
    byte b[] = new byte[8];
    b[0] = (byte) (relative ? PointerEventRelative : PointerEvent);
    b[1] = (byte)buttonMask;
    b[2] = (byte)(x >> 8);
    b[3] = (byte)x;
    b[4] = (byte)(y >> 8);
    b[5] = (byte)y;
    b[6] = (byte)(wheel >> 8);
    b[7] = (byte)wheel;
    os.write(b);
    os.flush();
  }
  
  /**
   * The request identifier and three padding bytes are skipped, and only the 32-bit ping ID is
   * returned for writePingReply to echo.
   */
  int readPing() throws IOException {
    // get request identifier
    is.readByte();
	  
    // read padding
    is.readByte();
    is.readByte();
    is.readByte();
	  
    // read ID
    return is.readInt();
  }
  
  // Writting ping
  synchronized void writePingReply(int pingId) throws IOException {
	    
	  byte[] bs = new byte[8];
	    
	  // The reply mirrors the ping layout: type, three zero bytes, then the ID in big-endian
	  // order.
	  bs[0] = (byte) PingReply;
	  
	  // padding
	  bs[1] = 0x00;
	  bs[2] = 0x00;
	  bs[3] = 0x00;
	  
	  // ping ID
	  bs[4] = (byte) (pingId >> 24);
	  bs[5] = (byte) (pingId >> 16);
	  bs[6] = (byte) (pingId >> 8);
	  bs[7] = (byte) (pingId);
	  
	  os.write(bs);
	  os.flush();
  }
  

  void readBandwidthRequest() throws IOException {
	byte [] bb = new byte[1];
  	is.readFully(bb); // padding

  	// The payload length is a 16-bit value, and the payload is read and dropped.
  	int len = is.readUnsignedShort();

  	// payload is skipped
  	bb = new byte[len];
  	is.readFully(bb);
  }

  // Send bandwidth tick
  synchronized void writeBandwidthTick(byte bandwidth) throws IOException {
	  
	  byte [] bs = new byte [2];
	  
	  bs[0] = (byte) BandwidthTick; // reply
	  bs[1] = bandwidth; // echo value
	  
	  os.write(bs);
	  os.flush();
  }
  
  @Override
  synchronized public void writeKeyboardEvent(byte keyCode) throws IOException {
    if (monitorMode) {
      return;
    }
    byte[] bs = new byte[2];
    bs[0] = KeyboardEvent;
    bs[1] = keyCode;
    os.write(bs);
    os.flush();
  }

  @Override
  synchronized void writeUserPropChangeEvent(String key, String value) throws IOException {
	// Both strings are encoded with the platform default charset, and each length goes into a
	// single header byte.
	byte[] keyBytes = key.getBytes();
	byte[] valueBytes = value.getBytes();

	int keyLen = keyBytes.length;
	int valLen = valueBytes.length;

	byte[] header = new byte[3];
	
	header[0] = (byte) UserPropChangeEvent;
	header[1] = (byte)keyLen;
	header[2] = (byte)valLen;
	
	os.write(header);
	os.write(keyBytes, 0, keyLen);
	os.write(valueBytes, 0, valLen);
	
	os.flush();
  }

  // Mouse synchronisation event
  @Override
  synchronized public void writeMouseSyncEvent(byte type) throws IOException {
    if (monitorMode) {
      return;
    }
    byte[] bs = new byte[2];
    bs[0] = (byte) MouseSyncEvent;
    bs[1] = type;
    os.write(bs);
    os.flush();
  }

  synchronized void writeCursorChangeEvent(String cursorImage) throws IOException {

		// Encoded with the platform default charset, with a one-byte length.
		byte[] str = cursorImage.getBytes();
		int length = str.length;
		
		byte[] bs = new byte[2];
		bs[0] = (byte) CursorChangeEvent;
		bs[1] = (byte) length;
		
		os.write(bs);
		os.write(str, 0, length);
		
		os.flush();
  }
   
  synchronized void writeKvmSwitchEvent(short id) throws IOException {
    if (monitorMode) {
      return;
    }
    byte[] bs = new byte[4];
      
    bs[0] = (byte) KvmSwitchEvent;
    bs[1] = 0x00; // paddding
      
    // The switch target is a big-endian 16-bit value.
    bs[2] = (byte) (id >> 8);
    bs[3] = (byte) id; // id (0x0001 to switch to user A, etc)
    
    os.write(bs);
    os.flush();
  }
  
  @Override
  synchronized void writeVideoSettingsEvent(byte setting, short value) throws IOException {
	byte[] bs = new byte[4];
	
	bs[0] = (byte) VideoSettingsEventC2S;
	bs[1] = setting; // setting ID
	// The setting value is sent as a big-endian 16-bit field after the setting ID.
	bs[2] = (byte) (value >> 8);
	bs[3] = (byte) value;
	
    os.write(bs);
    os.flush();
  }
  
  @Override
  synchronized void writeVideoSettingsRequest(byte setting) throws IOException {
    byte[] bs = new byte[2];
      
    bs[0] = (byte) VideoSettingsRequest;
    bs[1] = setting;
    
    os.write(bs);
    os.flush();
  }

  @Override
  synchronized void writeVideoRefresh() throws IOException {
    byte[] bs = new byte[1];
      
    bs[0] = (byte) VideoRefresh;
    
    os.write(bs);
    os.flush();
  }

  public synchronized void writeRCModeRequest(byte state) throws IOException {
    byte[] bs = new byte[2];

    bs[0] = (byte) RCModeRequest;
    bs[1] = state;

    os.write(bs);
    os.flush();
  }
  
//
// New encoding helpers
//
  public void prepareUpdateRect() throws IOException {
		// For zlib rectangles, the uncompressed size is read first, then compressed chunks each
		// prefixed by their length. The chunks are fed to the shared inflater until that many
		// bytes are produced. readCompactLen supplies both the total and the chunk lengths.
		if((updateRectEncoding & EncodingParamZLIBMask) != 0) {
		  updateRectSize = readCompactLen();
		
		  if(updateRectSize > rectBufSize) {
			  rectBuf = new byte[updateRectSize];
			  rectBufSize = updateRectSize;
		  }
		
		  int toRead = updateRectSize, rectOff = 0, inflResult, byteCount;
		
		  // The inflater persists across rectangles, so each zlib rectangle continues the same
		  // compressed stream.
		  if(zlibInflater == null)
		    zlibInflater = new Inflater();
		
		  while(toRead > 0) {
		    byteCount = readCompactLen();
		    // Chunks are limited by updateBuf's 64 KiB capacity; a larger or negative length
		    // raises an IOException.
		    if(byteCount < 0 || byteCount > updateBufSize) {
		      throw new IOException("Protocol error: bad compressed chunk size " + byteCount);
		    }
		    is.readFully(updateBuf, 0, byteCount);
		    zlibInflater.setInput(updateBuf, 0, byteCount);
		    try {
		      inflResult = zlibInflater.inflate(rectBuf, rectOff, toRead);
		    } catch (DataFormatException e) {
		      throw new IOException(e.toString());
		    }
		    rectOff += inflResult;
		    toRead -= inflResult;
		  }
		  // The stream wraps the whole rectBuf, which may hold stale bytes past updateRectSize
		  // when the buffer is larger than the payload.
		  baStream = new ByteArrayInputStream(rectBuf);
		  is_buf = new MonitoringDataInputStream(baStream);
		  // Encoding decoders read the rectangle payload through is_rect, so this line redirects
		  // them to the decompressed bytes.
		  is_rect = is_buf;
		} else if((updateRectEncoding & EncodingParamCompressMask) != 0) {
			// The compress path reads the compressed length and then the uncompressed length, both
			// 32-bit unsigned; a value of 2^31 or more turns negative after the cast and is
			// rejected.
			int ci = 0, written = 0, toRead = (int)is.readUnsignedInt();
		  	int toConsume = (int)(is.readUnsignedInt()), pos = 0;		
		  	if(toRead < 0 || toConsume < 0) {
		  		throw new IOException("Protocol error: bad compressed rectangle size");
		  	}
		  	if(toConsume > rectBufSize) {
		  		rectBuf = new byte[toConsume];
		  		rectBufSize = toConsume;
		  	}
		  	// Unlike the zlib path, each rectangle gets a fresh inflater, which the finally block
		  	// always releases.
		  	Inflater inflater = new Inflater();
		  	try {
		  	while(ci < toRead) {
		  		// Reads at most 64 KiB per pass; for example, a compressed size of 70000 is read
		  		// as 65536 bytes and then 4464.
		  		int copy = (toRead - ci) >= updateBufSize ? updateBufSize : (toRead - ci) % updateBufSize;
		  			is.readFully(updateBuf, 0, copy);
		  		inflater.setInput(updateBuf, 0, copy);
		  		try {
		  			written = inflater.inflate(rectBuf, pos, toConsume);
		  		}
		  		catch(DataFormatException e) {
		  			throw new IOException(e.toString());
		  		}
		  		pos += written;						    	
		  		ci += copy;
	    		// The remaining uncompressed space shrinks with each pass, so inflate never writes
	    		// past the declared size.
	    		toConsume -= written;
		  	}
		  	} finally {
		  		inflater.end();
		  	}
		  	baStream = new ByteArrayInputStream(rectBuf);
		  	is_buf = new MonitoringDataInputStream(baStream);
		  	is_rect = is_buf;
		  } else
			is_rect = is;
  }

  void readSasError() throws IOException {
    // The one-byte error code is turned into text by getSasErrorMsg and only logged.
    byte errCode = is.readByte();
    logger.println("SAS Error: " + getSasErrorMsg(errCode));
  }

  void readCausingKvmSession(SasEvent se) throws IOException {
    // A 32-bit unsigned session ID is stored on the event as the KVM session that caused it.
    long causing_kvmid = is.readUnsignedInt();
    se.setCausingKvmSession(causing_kvmid);
  }

  private void readSasInputEvent(SasEvent se) throws IOException {
    int in_event = is.readUnsignedByte();
		
		byte bb, buttonmask;
		short posx, posy, posz;

		// The subtype byte selects the payload layout: one key byte, a button mask with three
		// signed 16-bit axes, or one mouse-sync byte.
		switch(in_event) {
		case KeyboardEvent:
      bb = is.readByte();
		  if(sasDebug)
		    System.out.println("Keyboard event: keycode 0x" + Integer.toHexString(bb));
		  se.setKeyEvent(in_event, bb);
		  break;
		case PointerEvent:
		case PointerEventRelative:
      buttonmask = is.readByte();
	    posx = is.readShort();
	    posy = is.readShort();
	    posz = is.readShort();
      if(sasDebug)
	      System.out.println("Pointer event (" + (in_event == PointerEvent ? "Absolute" : "Relative") + "): x = " + posx + ", y = " + posy + ", z = " + posz + ", bm = " + buttonmask);
	    se.setMouseEvent(in_event, buttonmask, posx, posy, posz);
	    break;
		case MouseSyncEvent:
			bb = is.readByte();
	    if(sasDebug)
	      System.out.println("MouseSync event: type 0x" + Integer.toHexString(bb));
      se.setMouseSyncEvent(in_event, bb);
			break;
		default:
			// For an unknown subtype, se.len minus the subtype byte already read is skipped.
			byte [] event = new byte [se.len-1];
			is.readFully(event);
			logger.println(T.__("Unknown forensic input event received."));
			System.out.println("Unknown forensic event: 0x" + Integer.toHexString(in_event));
		}
  }

  private String readSasString(int len) throws IOException {
    // A zero length returns an empty string without reading; other lengths decode with the
    // platform default charset.
    if(len > 0) {
      byte[] strb = new byte[len];
      is.readFully(strb);
      return new String(strb);
    } else {
      return "";
    }
  }

  private void readSasExistingSession(SasEvent se) throws IOException {
    // Only the active flag is kept; the next byte and 16 padding bits are skipped.
    byte active = is.readByte();
    /* byte hotswapped = */is.readByte(); // UNUSED
    /* unsigned short padding2 = */is.readUnsignedShort();
    Date login_time = readTimestamp();
    int username_len = is.readUnsignedByte();
    int remoteip_len = is.readUnsignedByte();

    String username = readSasString(username_len);
    String remoteip = readSasString(remoteip_len);

    se.setExistingSession((active != 0), username, remoteip, login_time);
  }

  private void readSasExistingKvmSession(SasEvent se) throws IOException {
    byte shared = is.readByte();
    /* byte hotswapped = */is.readByte(); // UNUSED
    /* unsigned short padding2 = */is.readUnsignedShort();
    // The KVM session ID is 32-bit unsigned; the shared flag is true for any non-zero byte.
    long kvmsessionid = is.readUnsignedInt();
    Date last_onscreen_time = readTimestamp();

    se.setExistingKvmSession(kvmsessionid, (shared != 0), last_onscreen_time);
  }

  private void readSasUserInfo(SasEvent se) throws IOException {
    int name_len = is.readUnsignedByte();
    int ip_len   = is.readUnsignedByte();

    String name = readSasString(name_len);
    String ip   = readSasString(ip_len);

    se.setUserInfo(name, ip);
  }

  private void readSasNewSession(SasEvent se) throws IOException {
    Date login_time = readTimestamp();
    int username_len = is.readUnsignedByte();
    int remoteip_len = is.readUnsignedByte();

    String username = readSasString(username_len);
    String remoteip = readSasString(remoteip_len);

    se.setNewSession(username, remoteip, login_time);
  }

  private void readSasKvmSwitchEvent(SasEvent se) throws IOException {
    // Reads one byte for the count, one byte for the source, and a 16-bit value for the target.
    int n = is.readUnsignedByte();
    int from = is.readUnsignedByte();
    int to   = is.readUnsignedShort();
    
    se.setKvmSwitchEvent(n, from, to);
  }

  SasEvent readSasEvent() throws IOException {
    SasEvent se;
    
    // Every forensic event starts with a fixed header: type byte, 16-bit packet length, 32-bit
    // session ID and an 8-byte timestamp. The type then selects which payload reader runs.
    int type = is.readUnsignedByte(); 
    int packetlen = is.readUnsignedShort();
    long sessionid = is.readUnsignedInt();
    Date timestamp = readTimestamp();

    if(sasDebug) {
      System.out.println("Got SAS event 0x" + Integer.toHexString(type) + ":");
	    System.out.println("Timestamp: " + timestamp + " Session: " + sessionid);
    }
    
    se = new SasEvent(type, timestamp, sessionid, packetlen);
    
    switch(se.type) {
      case SasEventExistingSession:
        readSasExistingSession(se);
        break;
      case SasEventExistingKvmSession:
        readSasExistingKvmSession(se);
        break;
      case SasEventUserLoginFailure:
        readSasUserInfo(se);
        break;
      case SasEventUserSessionOpened:
        readSasNewSession(se);
        break;

      case SasEventUserSessionClosed:
      // These two event types carry no payload beyond the header.
      case SasEventResetSessions:
        // no payload
        break;

      case SasEventKvmSessionOpened:
        readCausingKvmSession(se);
        // The second timestamp of a KVM-opened event is read only to keep the stream aligned.
        readTimestamp(); // unused
        break;
    
      case SasEventKvmSessionClosed:
      case SasEventKvmExclusiveOn:
      case SasEventKvmExclusiveOff:
        readCausingKvmSession(se);
        break;
        
      case SasEventInput:
        readCausingKvmSession(se);
        readSasInputEvent(se);
        break;

      case SasEventKvmSwitch:
        readSasKvmSwitchEvent(se);
        break;
        
      default:
        // Unknown event types are skipped by se.len bytes so the stream stays in sync, then
        // logged.
        if(se.len > 0) {
          byte[] data = new byte[se.len];
          is.readFully(data);
        }
        logger.println(T.__("Unknown forensic event received."));
        System.out.println("Unknown forensic event: 0x" + Integer.toHexString(se.type));
        break;
    }

    return se;
  }

  void readSpSessionTimes() throws IOException {
 	// padding
  	is.readUnsignedByte();
  	// Three padding bytes precede the two timestamps that define the playback window.
  	is.readUnsignedShort();
  	
  	start = readTimestamp();
  	end = readTimestamp();
  }  

  /**
   * Skips the same three padding bytes and returns just one timestamp.
   */
  Date readSpTimestamp() throws IOException {
	  // padding
	  is.readUnsignedByte();
	  is.readUnsignedShort();
	  
	  return readTimestamp();
  }
  
  void sendSpTimestamp(Date t) throws IOException {
	  // A seek is a playback command with a zero parameter followed by the 8-byte target
	  // timestamp.
	  sendSpCommand(SpCommandSeek);
	  writeTimestamp(t);
  }

  void readSpCommand() throws IOException {
    // The parameter field is used by both 8 bit and 16 bit commands
    // (param16 covers param8_1 and param8_2)
    spCommand = is.readByte();
    spCommandParam8_1 = is.readUnsignedByte();
    spCommandParam8_2 = is.readUnsignedByte();
    // The two bytes are combined high byte first; for example, 0x01 and 0x02 give 0x0102 = 258.
    spCommandParam16 = (spCommandParam8_1 << 8) + (spCommandParam8_2 << 0);
  }
    
  void sendSpCommand(int cmd, int param8_1, int param8_2) throws IOException {
    // Playback commands are four bytes: type, command and two parameter bytes. Unlike the event
    // writers, these methods never call flush.
    os.write(SpCommand); // client playback command
    os.write(cmd);
    os.write(param8_1);
    os.write(param8_2);
  }
    
  void sendSpCommand(int cmd, int param16) throws IOException {
    os.write(SpCommand); // client playback command
    os.write(cmd);
    // The 16-bit form writes the parameter in big-endian order, matching how readSpCommand
    // combines the two bytes.
    os.writeUnsignedShort(param16);
  }
  
  void sendSpCommand(int cmd) throws IOException {
	// The parameterless form sends a zero parameter.
	sendSpCommand(cmd, 0);
  }
}
