package nn.pp.drvredir;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.text.MessageFormat;

import nn.pp.rc.ErlaConnector;
import nn.pp.rc.RFBProfile;
import nn.pp.rc.T;

class MSPProto
    extends ErlaConnector  // Establishes the connection: direct, SSL or via http proxy

{
    static final String protoInitMsg   = "e-RIC MSP P";
    static final String mspProtocolVersion  = "e-RIC MSP 01.02\n";

    static final int MSP_TYPE_LOGIN                   = 0x00;
    static final int MSP_TYPE_RQ_CONNECTION           = 0x01;
    static final int MSP_TYPE_SEND_DATA               = 0x02;
    static final int MSP_TYPE_QUIT_CONNECTION         = 0x03;
    static final int MSP_TYPE_PING                    = 0x04;
    static final int MSP_TYPE_PONG                    = 0x05;
    static final int MSP_TYPE_SESSION_ID              = 0x06;

    static final int MSP_TYPE_RSP_CONNECTION          = 0x80;
    static final int MSP_TYPE_RQ_DATA                 = 0x81;
    static final int MSP_TYPE_DATA_ACK                = 0x82;

    static final int MSP_QUIT_USER_CANCELLED          = 0x00;
    static final int MSP_QUIT_DEVICE_CANCELLED        = 0x01;

    static final int MSP_DATA_OKAY                    = 0x00;
    static final int MSP_DATA_ERROR                   = 0x01;
    static final int MSP_DATA_NO_CD                   = 0x02;
    static final int MSP_DATA_NOT_COMPLETE            = 0x03;

    static final int MSP_CONNECTION_RESP_OKAY              = 0x00;
    static final int MSP_CONNECTION_RESP_NOT_AVAILABLE     = 0x01;
    static final int MSP_CONNECTION_RESP_ALREADY_CONNECTED = 0x02;
    static final int MSP_CONNECTION_RESP_ALREADY_IMAGE     = 0x03;
    static final int MSP_CONNECTION_RESP_PROTOCOL_ERROR    = 0x04;
    static final int MSP_CONNECTION_RESP_AUTH_FAILED       = 0x05;
    static final int MSP_CONNECTION_RESP_NO_PERMISSION     = 0x06;
    static final int MSP_CONNECTION_RESP_INTERNAL_ERROR    = 0x07;
    static final int MSP_CONNECTION_RESP_NO_SUCH_MS_INDEX  = 0x08;

    static final int MSP_DISC_TYPE_CDROM              = 0x00;
    static final int MSP_DISC_TYPE_FLOPPY             = 0x01;
    static final int MSP_DISC_TYPE_REMOVABLE          = 0x02;
    static final int MSP_DISC_TYPE_SOLID              = 0x03;

    static final int MSP_DISC_NONE                    = 0xff;


    //
    // VARIABLES
    //

    RFBProfile  profile;
    PrintStream logger;
    DriveAccess drvAccess;
    boolean     writeSupport;
    int         msIndex;

    private Socket              sock;
    private DataInputStream     is;
    private DataOutputStream    os;
    private boolean             connected;
    private boolean             supportProto_1_2;

    private byte[]              readbuf;
    private byte[]              writebuf;


    // Initialize class - set vars.
    MSPProto(
	     RFBProfile  p,
	     PrintStream l,
	     DriveAccess d,
	     int         i)
    {
	super(p, l, "MSP");

	connected        = false;
	supportProto_1_2 = false;

	readbuf          = null;
	writebuf         = null;

	profile     = p;
	logger      = l;
	drvAccess   = d;
	msIndex     = i;
    }


    static void debug(String s)
    {
    }


    void initializeMSPConnection(boolean _writeSupport)
	throws Exception
    {
	writeSupport = _writeSupport;

	// Actually, we need to establish a network-connection...
	connectNetwork();

	// Send client version msg. that initiates session.
	sendClientInit();

	// Now negotiate protocol drv redir. vers. with server.
	negotiateProtocolVersion();

	// There are two different ways of authenticating the user...
	if (profile.username != null && profile.password != null)
	    // Plain username and password.
	    sendLogin(profile.username, profile.password);
	else
	    // Challenge response on the session id.
	    sendAuth();

	// The server will respond with connection okay or something.
	processResponse();

	// Finally, we have to send the image information and msp type.
	sendConnectionRequest(false);

	// The server might respond with connection okay or not.
	processResponse();

	// Okay, here, we're ready to process protocol messages now...
    }


    void closeConnection(boolean sendQuit)
    {
	if (!connected)
	    return;

	if (sendQuit)
	    try {
		sendQuitMessage(MSP_QUIT_USER_CANCELLED);  // Say we were cancelled...
	    } catch (Exception ex) {
		// do nothing
	    }

	disconnectNetwork();

	connected = false;
    }


    // Loop/Process MSP messages until an exception or quit message occurs.
    void processProtocol()
	throws IOException
    {
	if (!connected)
	    throw new IOException("Cannot process protocol, not connected.");

	while(connected)
	{
	    // Read first message byte - type.
	    int msgType = is.readByte() & 0xff;

	    // Dispatch -> find right processing function, then process.
	    switch (msgType)
	    {
	    case MSP_TYPE_SEND_DATA:
		processSendDataMessage();
		break;

	    case MSP_TYPE_QUIT_CONNECTION:
		processQuitMessage();
		break;

	    case MSP_TYPE_PING:
		processPingMessage();
		break;

	    case MSP_TYPE_PONG:
		processPongMessage();
		break;

	    case MSP_TYPE_RQ_DATA:
		processDataRequestMessage();
		break;

	    default:
		debug("Unknown MSP message received: " + Integer.toHexString(msgType));
		throw new IOException("Unknown protocol message received.");
	    }
	}
    }


    void sendMediumRemoval()
	throws IOException
    {
	sendConnectionRequest(true);
    }


    void sendMediumChange()
	throws IOException
    {
	sendConnectionRequest(false);
    }


    // Open network connection.
    private void connectNetwork()
	throws IOException
    {
	logger.println("Connecting Drive Redirection to " + profile.remoteHost);

	if (profile.sslRequired || !profile.noTrialAndError)
	    sock = connectSSL(profile.remoteHost, profile.sslPort);

	// Fall back to a direct connection if SSL isn't required
	// and no SSL connection was established.
	if (sock == null && !profile.sslRequired)
	    sock = connect(profile.remoteHost, profile.primaryPort);

	// If SSL isn't required, a proxy is configured and no
	// connection was established yet, use the http proxy.
	if (sock == null && !profile.sslRequired && profile.useProxy)
	    sock = connectProxy(profile.proxyHost, profile.proxyPort,
				profile.remoteHost, profile.primaryPort);

	if (sock == null)
	    throw new IOException(sockerr + " (" + T.__("no connect options left") + ")");

	connected = true;
	os        = new DataOutputStream(sock.getOutputStream());
	is        = new DataInputStream (new BufferedInputStream(sock.getInputStream(), 32768));
    }


    // Close network connection.
    private void disconnectNetwork()
    {
	try {
	    sock.close();

	} catch (IOException ex) {
	    ex.printStackTrace(logger);
	}
    }


    // For MSP protocol, send the init prefixed protocol string.
    private synchronized void sendClientInit()
	throws IOException
    {
	debug("Sending Client initialization message.");
	os.write(protoInitMsg.getBytes());

	// Pad the protoInitMsg with zeros up to 19 bytes.
	for(int pad_cnt = protoInitMsg.length(); pad_cnt < 12+7; pad_cnt++)
	    os.write(0);
    }


    // Next comes version negotiation, similar to native RFB's.
    private synchronized void negotiateProtocolVersion()
	throws IOException
    {
	int    serverVerMajor, serverVerMinor;
	byte[] version = new byte[16];


	// read server protocol version
	debug("Reading server version message.");
	is.readFully(version);


	// check for valid MSP ver.

	if (version[0] == 'e' && version[1] == '-' &&
	    version[2] == 'R' && version[3] == 'I' && version[4] == 'C' &&
	    version[5] == ' ' &&
	    version[6] == 'M' && version[7] == 'S' && version[8] == 'P' &&
	    version[9] == ' ' &&
	    version[10] >= '0' && version[10] <= '9' &&
	    version[11] >= '0' && version[11] <= '9' &&
	    version[12] == '.' &&
	    version[13] >= '0' && version[13] <= '9' &&
	    version[14] >= '0' && version[14] <= '9' &&
	    version[15] == '\n')
	{

	    serverVerMajor = (version[10] - '0') * 10 + (version[11] - '0');
	    serverVerMinor = (version[13] - '0') * 10 + (version[14] - '0');

	    debug("MSP server supports protocol version " + serverVerMajor + "." + serverVerMinor + ".");

	    // Servers from version 1.2 on get the extended connection request.
	    if (serverVerMajor * 1000 + serverVerMinor >= 1002)
		supportProto_1_2 = true;
	}
	else {
	    throw new IOException( MessageFormat.format( T.__("Host {0} hasn't a valid server version"), new Object[] { profile.remoteHost }));
	}


	// send the e-RIC protocol version,
	// 16 chars, as "e-RIC MSP xx.yy\n"

	debug("Sending Client version message.");
	os.write(mspProtocolVersion.getBytes());
    }


    // Authenticate the user with username and password as plain text.
    private synchronized void sendLogin(String username, String password)
	throws IOException
    {
	debug( "Logging in. Username: " + username );

	// Send text username and password.
	os.writeByte(MSP_TYPE_LOGIN);
	os.writeByte(0);
	os.writeShort(username.getBytes().length & 0xffff);
	os.writeShort(password.getBytes().length & 0xffff);
	os.write(username.getBytes());
	os.write(password.getBytes());
    }


    // Authenticate by answering the server's challenge for the session id.
    private synchronized void sendAuth()
	throws Exception
    {
	debug("Sending session id.");
	os.writeByte(MSP_TYPE_SESSION_ID);

	byte[] mync       = new byte[73];
	byte[] snd_verify = new byte[64];
	byte[] out        = new byte[41];

	// Out message is "MSP RESP=" followed by the challenge response.

	System.arraycopy("MSP RESP=".getBytes("ISO-8859-1"), 0, out, 0, 9);
	debug("1");
	is.readFully(mync);

	// The challenge follows a 9 byte prefix.
	System.arraycopy(mync, 9, snd_verify, 0, 64);
	getChallengeResponse(snd_verify, out, 9);

	os.write(out);
	os.flush();
    }


    // Handle a connection response message.
    private synchronized void processResponse()
	throws IOException
    {
	debug("Processing connection response message.");
	is.read();
	int ack = is.read();
	int cr  = is.read();
	debug("Got connection response, ack = " + ack + ", reason = " + cr);

	// Success only with a nonzero ack and reason okay.
	if (ack == 0 || cr != 0)
	{
	    switch (cr)
	    {
	    case MSP_CONNECTION_RESP_NOT_AVAILABLE:
		throw new IOException( "Drive Redirection not available." );

	    case MSP_CONNECTION_RESP_ALREADY_CONNECTED:
		throw new IOException( "There is already a Drive Reconnection active on this device." );

	    case MSP_CONNECTION_RESP_ALREADY_IMAGE:
		throw new IOException( "Another virtual image is already set on this device." );

	    case MSP_CONNECTION_RESP_AUTH_FAILED:
		throw new IOException( "Authentication failed." );

	    case MSP_CONNECTION_RESP_NO_PERMISSION:
		throw new IOException( "You are not allowed to establish Drive Redirection." );

	    case MSP_CONNECTION_RESP_NO_SUCH_MS_INDEX:
                throw new IOException( "Mass storage index not available." );

	    default:
		throw new IOException( "Other response error: " + cr );
	    }
	}

	debug("Successfully logged in.");
    }


    // The second authentification phase occurs once we connect a new device.
    private synchronized void sendConnectionRequest(boolean empty)
	throws IOException
    {
	//
	// Send connection request to server.
 	//-----------------------------------
	int discType =
	    (empty ? MSP_DISC_NONE :
	     drvAccess.getMSPDriveType()
	     );

	if (supportProto_1_2)
	{
	    os.write(MSP_TYPE_RQ_CONNECTION);
	    os.write(msIndex);
	    os.write( 0);	// reserved

	    os.write(writeSupport ? 0 : 1);	// read only : zero if supports write

	    os.write(discType);

	    os.write(0);	// reserved

	    os.writeShort(drvAccess.getSectorSize() & 0xffff);
	    os.writeInt(  drvAccess.getSectorNo()   & 0xffffffff);

	}
	else {
	    os.write(MSP_TYPE_RQ_CONNECTION);
	    os.write(0);	// reserved
	    os.write(writeSupport ? 0 : 1);	// read only : zero if supports write
	    os.write(discType); // disc type of the drive or none

	    os.writeShort(drvAccess.getSectorSize() & 0xffff);

	    os.writeShort(0);	// reserved

	    os.writeInt(  drvAccess.getSectorNo() & 0xffffffff);

	}
    }


    private String getQuitReason(int code)
    {
        switch (code)
	{
	case MSP_QUIT_USER_CANCELLED:           return "User cancelled connection";
	case MSP_QUIT_DEVICE_CANCELLED:         return "Device cancelled connection";
        }

	return "Unknown quit reason";
    }


    // Send quit message
    private synchronized void sendQuitMessage(int quitReason)
	throws IOException
    {
	debug("Sending quit message, reason = " + getQuitReason(quitReason) + " (" + quitReason + ")");
	os.write(MSP_TYPE_QUIT_CONNECTION);
	os.write(quitReason & 0xff);
    }


    // Handle ping message.
    private synchronized void processPingMessage()
	throws IOException
    {
	debug("Got ping message, sending pong.");
	os.write(MSP_TYPE_PONG);
    }


    // Handle pong message.
    private synchronized void processPongMessage()
	throws IOException
    {
	debug("Got pong message.");
    }


    // Handle quit message
    private synchronized void processQuitMessage()
	throws IOException
    {
	int qc = is.readByte() & 0xff;

	debug("Got quit message, reason = " + getQuitReason(qc) + " (" + qc + ")");
	throw new IOException(getQuitReason(qc));
    }


    private void checkReadBufSize(int len)
    {
	// Enlarge read buffer
	if (readbuf == null || readbuf.length < len)
	    readbuf = new byte[len];
    }


    private void checkWriteBufSize(int len)
    {
      // Enlarge write buffer
      if (writebuf == null || writebuf.length < len)
	  writebuf = new byte[len];
    }


    // Async response -> Read data from device and send.
    private synchronized void processDataRequestMessage()
	throws IOException
    {
	debug("Reading data request message.");

	int sectorSize      = drvAccess.getSectorSize();
	is.read(); // skip reserved byte
	int requestedSectors      = is.readShort() & 0xffff;
	long sectorPos            = is.readInt() & 0xffffffffL;

	debug("Requested " + requestedSectors + " sectors beginning from " + sectorPos);


	// enlarge buffer & check for success
	int errorCode = 0;

	try {
	    checkReadBufSize(requestedSectors*sectorSize);

	} catch (Exception ex) {
	    errorCode = 1;  // No read buffer (out of mem?)
	    logger.println("Could not incerase read buffer.");
	    ex.printStackTrace();
	}


	// drive -> buffer
	if (errorCode == 0)
	{
	    try {
		drvAccess.readCDSectors(sectorPos, requestedSectors, readbuf);
	    } catch (Exception ex) {
		errorCode = 2;  // No read succeeded
		ex.printStackTrace();
	    }
	}


	// if error then requestedSectors := 0
	if (errorCode != 0)
	    requestedSectors = 0;


	// Now send answer
	os.writeByte(MSP_TYPE_SEND_DATA);
	os.writeByte(errorCode & 0xff);
	os.writeShort((errorCode == 0 ? requestedSectors & 0xffff : 0));
	os.writeShort((errorCode == 0 ? sectorSize & 0xffff : 0));
	os.writeShort(0);
	os.writeInt(0);

	// buffer -> device
	if (errorCode == 0)
	    os.write(readbuf, 0, requestedSectors*sectorSize);
    }


    // Async response -> Device hast to send and we hast to write to drive.
    private synchronized void processSendDataMessage()
	throws IOException
    {
	// This packet contains the data to write, after reading it, it
	// is forwarded to the drive with writeCDSectors.

	is.readByte(); // skip reserved byte
	int sendSectors = is.readShort() & 0xffff;
	int sectorSize  = is.readShort() & 0xffff;
	is.readShort(); // skip reserved short
	long sectorPos  = is.readInt() & 0xffffffffL;

	// The sectors have to match the sector size announced in the connection request.
	if (sectorSize != drvAccess.getSectorSize())
	    throw new IOException("Invalid sector size in write request: " + sectorSize);

	// Enlarge buffer if necessary
	checkWriteBufSize(sendSectors*sectorSize);
	is.readFully(writebuf, 0, sendSectors*sectorSize);

	// Send all sectors to drive; the ack carries 1 once they were written.
	int written = 0;

	try {
	    if (writeSupport)
	    {
		drvAccess.writeCDSectors(sectorPos, sendSectors, writebuf);
		written = 1;

	    } else {
		debug("Cannot write data because device is read only.");
	    }
	} catch (Exception ex) {

	    logger.println("Could not write drive sectors.");
	    ex.printStackTrace();
	}

	// Send ack back to device.
	os.writeByte(MSP_TYPE_DATA_ACK);
	os.writeByte(written & 0xff);
    }
};
