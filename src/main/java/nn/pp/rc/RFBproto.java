package nn.pp.rc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;

/**
 * Abstract base for an RFB connection. It holds the wire codes, opens the socket and sets up the
 * streams. Subclasses supply the initial handshake and the outgoing message writers.
 */
public abstract class RFBproto extends ErlaConnector implements RCProto{
    
    private final static boolean debug = false;
    
    final String            versionMsgPrefix = "e-RIC RFB ";
    
    // server -> client message types
    static final int FramebufferUpdate     = 0;
    /**
     * Server-to-client and client-to-server codes overlap (0 is both FramebufferUpdate and
     * SetPixelFormat), so a code's meaning depends on which way the message travels.
     */
    static final int SetColourMapEntries   = 1;
    static final int Bell                  = 2;
    static final int Quit                  = 3;
    static final int UTFString             = 7;
    static final int KbdLayout             = 9;
    static final int OsdState              = 16;
    static final int CapabilityTable       = 18;
    static final int AuthCaps              = 32;
    static final int SessionChallenge      = 33;
    static final int AuthAck               = 34;
    static final int ServerCutText         = 3;
    static final int ServerFbFormat        = 128;
    static final int SystemInfo            = 129;
    static final int PasswordChangeReply   = 130;
    static final int ConsoleMessage        = 131;
    static final int ServerCommand         = 132;
    static final int SasEventMsg           = 133;
    static final int SasErrorMsg           = 134;
    static final int SpTimestamp           = 136;
    
    // client -> server message types
    static final int SetPixelFormat          = 0;
    static final int FixColourMapEntries     = 1;
    static final int SetEncodings            = 2;
    static final int FramebufferUpdateRequest= 3;
    static final int KeyboardEvent           = 4;
    static final int PointerEvent            = 5;
    static final int ScancodeEvent           = 6;
    static final int AckPixelFormat          = 19;
    static final int Login                   = 32;
    static final int ChallengeResponse       = 33;
    static final int SystemInfoRequest       = 128;
    static final int TriggerHostReset        = 129;
    static final int TriggerHostPower        = 130;
    static final int SetKeyboardMapping      = 131;
    static final int PasswordChangeRequest   = 132;
    static final int MouseStateEvent         = 133;
    static final int MouseSyncEvent          = 134;
    static final int UserPropChangeEvent     = 135;
    static final int CursorChangeEvent       = 136;
    static final int PointerEventRelative    = 147;
    static final int PingRequest             = 148;
    static final int PingReply               = 149;
    static final int BandwidthRequest        = 150;
    static final int BandwidthTick           = 151;
    
    // video settings / quality message types
    static final int VideoSettingsEventS2C   = 8;
    static final int VideoQualityEventS2C    = 17;
    static final int KvmSwitchEvent          = 137;
    static final int VideoSettingsEventC2S   = 144;
    static final int VideoSettingsRequest    = 145;
    static final int VideoRefresh            = 146;
    static final int VideoQualityEventC2S    = 152;
    static final int VideoQualityRequest     = 153;
    /**
     * Byte values for the video settings request; 1 asks for settings now and 2 refuses.
     */
    static final byte VSRequestNow             = (byte)1;
    static final byte VSRequestRefuse          = (byte)2;
    
    // Remote Console player messages
    static final int RCModeRequest           = 160;
    static final int RCModeReply             = 161;    
    static final int SpSetCimId              = 161;
    static final int SpSetSession            = 162;
    static final int SpCommand               = 163;
    static final int SpSetSessionTimes       = 164;    
    
    /**
     * RDPEnter and RDPEntered are both 0, and RDPLeave and RDPLeft are both 1. Only the direction
     * of the message tells them apart.
     */
    static final byte RDPEnter              = 0;
    public static final byte RDPLeave              = 1;
    static final byte RDPEntered            = 0;
    static final byte RDPLeft               = 1;
    static final byte RDPNotAvailable       = 2;    
    
    // Quit reason constants
    static final int QuitNoPerm              = 0x0001;
    /**
     * Reason codes 0x0009 to 0x000F have no name here, and getQuitReasonMsg turns them into an
     * empty string.
     */
    static final int QuitExclAccess          = 0x0002;
    static final int QuitRejected            = 0x0003;
    static final int QuitNoSrvPasswd         = 0x0004;
    static final int QuitLoopback            = 0x0005;
    static final int QuitAuthFailed          = 0x0006;
    static final int QuitKVMPortDenied       = 0x0007;
    static final int QuitTooManyClients      = 0x0008;
    static final int QuitUnexpected          = 0x0010;
    static final int QuitBadProtoVer         = 0x0011;
    static final int QuitProtoError          = 0x0012;
    static final int QuitInternalError       = 0x0013;
    static final int QuitWrongReplayParameter = 0x0014;
    
    // ShortCut Security authentication type
    static final int AuthHttpSessId       = 1;            ///< Authenticate with session ID provided by HTTP server
    static final int AuthPlain            = 2;            ///< Authenticate with plain password through security layer
    static final int AuthMD5              = 4;            ///< Authenticate with MD5 of password combined with challenge
    
    // Connection flags
    static final int ConnectionFlagSasHw             = 0x0001;   ///< Allow ShortCut Security Hardware access
    static final int ConnectionFlagSasSw             = 0x0002;   ///< Allow ShortCut Security Software access
    static final int ConnectionFlagSp                = 0x0004;   ///< Start in replay mode
    static final int ConnectionFlagSasLocalOnly      = 0x0008;   ///< Allow ShortCut Security local access only (for kvm-ip)
    /**
     * Shifted by this amount, a keyboard type sits above the four single-bit flags.
     * ConnectionFlagSasKbdFilter (2) becomes 0x20, and the mask shifted the same way covers 0x30.
     */
    static final int ConnectionFlagSasKbdShift       = 4;               // first bit of keyboard type in lower nibble
    static final int ConnectionFlagSasKbdMask        = 0x0003;   ///< Mask for keyboard type on client
    static final int ConnectionFlagSasKbdNormal      = 0;        ///< Client has a normal keyboard
    static final int ConnectionFlagSasKbdNoKbd       = 1;        ///< Client has no keyboard - filter your keys yourself
    static final int ConnectionFlagSasKbdFilter      = 2;        ///< Client has a keyboard - filter ShortCut Security keyboard sequence
    static final int ConnectionFlagSasKbdAllFilterPb = 3;        ///< Client has all & provides background

    // bit flags for field FrameBufferUpdate.Flags
    static final int FbUpdateFlagTimestamp = 0x01;        ///< Timestamp given

    // client-server encoding negotiation values
    static final int EncodingAuto = 0;
    static final int EncodingFix  = 1;
    static final int EncodingAdvanced  = 2;
    
    static final String DefaultSelectedEncoding = "auto";
    static final String DefaultFixEncoding = "videohi";
    static final String DefaultEncodingAdvCR = "video";
    static final String DefaultEncodingAdvCD = "color_16bpp";

    // encodings
    static final int EncodingMask     = 0x000000FF;
    static final int EncodingRaw      = 0;
    static final int EncodingCopyRect = 1;
    static final int EncodingRRE      = 2;
    static final int EncodingCoRRE    = 4;
    static final int EncodingHextile  = 5;
    static final int EncodingZlib     = 6;
    static final int EncodingTight    = 7;
    static final int EncodingUseTightCache = 9;
    static final int EncodingRawVSC   = 10;
    static final int EncodingLRLESoft = 11;
    static final int EncodingJpeg     = 12;
    /**
     * Both hardware encodings have EncodingIsHW (0x80) set: 0x80 and 0x81.
     */
    static final int EncodingLRLEHard = 0x00000080;
    static final int EncodingDCT      = 0x00000081;
    static final int EncodingIsHW           = 0x80;     // HW bit
    static final int EncodingAutomaticSW    = 0x7F;
    /**
     * 0x7F | 0xFF is 0xFF, so this equals EncodingMask.
     */
    static final int EncodingAutomaticHW    = EncodingAutomaticSW | EncodingMask;

    // encoding parameters (shifted to image)
    static final int EncodingParamZLIBShift          = 8;
    /**
     * Parameter fields: zlib level in bits 8 to 11, subencoding in bits 12 to 15, video option in
     * bit 16, compress flag in bit 17. For example, Tight (7) with zlib level 6 gives 7 | (6 << 8)
     * = 0x607.
     */
    static final int EncodingParamZLIBMask           = (0x0000000F << EncodingParamZLIBShift);
    static final int EncodingParamSubencShift        = 12;
    static final int EncodingParamSubencMask         = (0x0000000F << EncodingParamSubencShift);
    static final int EncodingParamVideoOptShift      = 16;
    static final int EncodingParamVideoOptMask       = (0x00000001 << EncodingParamVideoOptShift);
    static final int EncodingParamCompressShift      = 17;
    static final int EncodingParamCompressMask       = (0x00000001 << EncodingParamCompressShift);

    // encoding RawVSC parameters (used in VideoSettings)
    static final int RawVscIsVsc                    = 0x01;     ///< vsc bit
    static final int RawVscUseServersPixelFormat    = 0x02;     ///< connection using pixel format of platform itself?
    static final int RawVscBigEndian                = 0x04;     ///< byte order for platform is bigendian

    // encoding HexTile sub encoding bit masks
    static final int HextileRaw                     = 0x01;     ///< raw sub recangle
    static final int HextileBackgroundSpecified     = 0x02;     ///< background color specified
    static final int HextileForegroundSpecified     = 0x04;     ///< foreground color specified
    static final int HextileAnySubrects             = 0x08;     ///< first subrect isn't subrect
    static final int HextileSubrectsColoured        = 0x10;     ///< subrects are coloured

    // encoding Tight parameters/tools
    static final int TightStreamId                   = 3;           
    /**
     * Some Tight names share a number (8 twice, 15 twice). Changing one of them does not change
     * the other.
     */
    static final int TightExplicitFilter             = 7;           ///< Tight special filter
    static final int TightFill                       = 8;           ///< Tight special
    static final int TightCheckForXBitFullColor      = 8;           ///< all Bit-modes has min 9 Bit, so > 8
    static final int Tight1BitFullColorBlackWhite    = 10;          ///< == 1BPPB/W
    static final int Tight2BitFullColorGrayscale     = 11;          ///< == 2BPPGrey
    static final int Tight4BitFullColorGrayscale     = 12;          ///< == 4BPPGrey
    static final int Tight4BitFullColor16Colors      = 13;          ///< == 4BPPColour
    static final int TightFillXBit                   = 15;          ///< special usage for Xbitfullcolour
    static final int TightMaxSubencoding             = 15;
    static final int TightFilterCopy                 = 0;
    static final int TightFilterPalette              = 1;
    static final int TightFilterGradient             = 2;
    static final int TightMinToCompress             = 12;
    static final int TightMaxRectSize                = 65536;

    // Tight special+rawtype modes
    static final int Tight1BitBlackWhite             = 1;           
    static final int Tight2BitGrayscale              = 2;
    static final int Tight4BitGrayscale              = 3;
    static final int Tight4Bit16Colors               = 4;
    static final int Tight8Bit256Colors              = 8;

    // Tight cache parameters/tools
    static final int TightCacheBufferDepth          = 8;            ///< number of deepths in the buffer
    /**
     * A tile is 16 x 16 = 256 pixels.
     */
    static final int TightTileDimension             = 16;           ///< Size of a mem section cached for future usage 16x16
    static final int TightCacheTag                  = 12;           ///< Tag for cache handling

    /**
     * Tile identifier byte: bit 7 marks a cached tile and the low 7 bits hold the index 0 to 127.
     * For example, 0x85 is cached with index 5.
     */
    static final int TightCacheClientIndex          = 0x7F;         ///< Index field in Tile Identifier
    static final int TightTileCached                = 0x80;         ///< Index field is delivered (cache usage / update)
    static final int TightTileNot_Cached                  = 0x00;           ///< Tile has no delivered Index field (direct mode)

    static final int TightCacheAll                   = 0x00;           ///< All tiles in the cache - do not put them in
    static final int TightCacheNone                  = 0x04;           ///< Nothing in the cache
    static final int TightCacheMix                   = 0x08;           ///< Mixture of put and call

    // Tight LRLE encoder reserved
    static final int LRLESubenc15bitDirectLossy      = 0x00;           ///< Subencodings
    static final int LRLESubenc15bitDirectLossless   = 0x01;
    static final int LRLESubenc7bitDirectLossy       = 0x02;
    static final int LRLESubenc7bitDirectLossless    = 0x03;
    static final int LRLESubenc4bitPaletteLossy      = 0x04;
    static final int LRLESubenc4bitPaletteLossless   = 0x05;
    static final int LRLESubenc4bitGreyLossy         = 0x06;
    static final int LRLESubenc4bitGreyLossless      = 0x07;
    static final int LRLESubenc3bitGreyLossy         = 0x08;
    static final int LRLESubenc3bitGreyLossless      = 0x09;
    static final int LRLESubenc2bitGreyLossy         = 0x0a;
    static final int LRLESubenc2bitGreyLossless      = 0x0b;
    static final int LRLESubenc1bitGreyLossy         = 0x0c;
    static final int LRLESubenc1bitGreyLossless      = 0x0d;

    // pointer modes for PointerEvent
    static final int PointerMoveAbsolute = 0;
    static final int PointerMoveRelative = 1;

    // bandwidth tick modes
    static final byte BandwidthTickStage1 = (byte)1;
    static final byte BandwidthTickStage2 = (byte)2;

    // input stream type
    static final byte UnbufferedInStream = (byte)1;       ///< for memory disk mapping
    static final byte BufferedInStream = (byte)2;         ///< standard way

    //screen blank state
    static final byte BlankStateDontBlank = (byte)0;
    static final byte BlankStateBlank= (byte)1;

    // mouse sync options
    static final byte MouseSyncNorm = (byte)0;
    static final byte MouseSyncHard = (byte)1;
    static final byte MouseSyncFast = (byte)2;

    // tile width and height
    static final byte tileWidth = 16;
    static final byte tileHeight = 16;

   // user/kvm session events

    static final int SasEventExistingSession               =  1; ///< start event, Existing Session
    static final int SasEventExistingKvmSession            =  2; ///< start event, Existing kvm session
    static final int SasEventUserLoginFailure              =  3; ///< failed login
    static final int SasEventUserSessionOpened             =  4; ///< Open user session
    static final int SasEventUserSessionClosed             =  5; ///< Close user session
    static final int SasEventKvmSessionOpened              =  6; ///< Open KVM session
    static final int SasEventKvmSessionClosed              =  7; ///< Close KVM session
    static final int SasEventKvmExclusiveOn                =  8; ///< Exclusive mode ON
    static final int SasEventKvmExclusiveOff               =  9; ///< Exclusive mode OFF
    static final int SasEventInput                         = 10; ///< Input routed to KVM
    static final int SasEventKvmSwitch                     = 11; ///< Switch KVM
    static final int SasEventResetSessions                 = 12; ///< Reset SC sessions

    // user/kvm session error
    static final int SasErrorNoInput                      = 1;  ///< no input events possible
    static final int SasErrorMissedInputEvent             = 2;  ///< missed input event
    static final int SasErrorMissedSessionEvent           = 3;  ///< missed session event
    static final int SasErrorMissedOtherEvent             = 4;  ///< missed other event

    // remote console player command codes
    static final int SpCommandPlay     = 0;
    static final int SpCommandPause    = 1;
    static final int SpCommandStop     = 2;
    static final int SpCommandSetSpeed = 3;
    static final int SpCommandSeek     = 4;

    // classes
    protected PrintStream logger;

    // state
    protected boolean connected;
    protected boolean monitorMode;

    // Network variables
    protected Socket sock;
    /**
     * Raw socket stream. min reads it through a 32768-byte buffer, so bytes already read ahead
     * into min are not visible here.
     */
    public InputStream   sock_instream;

    public MonitoringDataInputStream min;
    public MonitoringOutputStream    mout;
    /**
     * is and os are the streams protocol code reads and writes. rfbConnect points them at min and
     * mout.
     */
    MonitoringDataInputStream is;
    MonitoringDataInputStream is_rect;
    MonitoringOutputStream    os;

    // RFB-specific variables
    String name;
    /**
     * Created with the object, so it is never null before a connection exists.
     */
    VideoSettings vs = new VideoSettings();
    int framebufferWidth, framebufferWidthPadded;
    int framebufferHeight, framebufferHeightPadded;

    //
    // Constructor
    //

    RFBproto(RFBProfile profile, PrintStream logger) {
        super(profile, logger, "RFB");
        this.profile = profile;
        this.logger = logger;
        connected = false;
    }
    
    //
    // Methods (RCProto interface implementation)
    //

    public boolean connected() {
        return connected;
    }

    public void setMonitorMode(boolean mode) {
        monitorMode = mode;
    }

    //
    // Connection setup
    //

    protected void rfbConnect() throws IOException {

        // try to connect with Shortcut Security/SSL
        if (profile.sslRequired || !profile.noTrialAndError)
            sock = connectSSL(profile.remoteHost, profile.sslPort);

        // if no ShortCut Security/SSL connection possible, try plain connection ..
        if (sock == null && !profile.sslRequired)
            sock = connect(profile.remoteHost, profile.primaryPort);

        // if no normal connection possible, try connection over proxy
        if (sock == null && !profile.sslRequired
                && profile.useProxy) {
            // The proxy is tried only after a plain connect to the primary port has failed, and
            // never when SSL is required.
            sock = connectProxy(profile.proxyHost, profile.proxyPort,
                    profile.remoteHost, profile.primaryPort);
        }

        // no success? try alternate port if allowed
        if (sock == null && !profile.sslRequired
                && !profile.noTrialAndError)
            sock = connect(profile.remoteHost, profile.secondaryPort);

        // Attempt order: SSL, when required or when trial and error is allowed; then plain on the
        // primary port; then proxy; then plain on the secondary port. With sslRequired set, only
        // SSL is tried. Each later step runs only while sock is still null.
        if (sock == null)
            throw new IOException(sockerr + " (" + T.__("no connect options left") + ")");

        // setup streams
        this.mout = new MonitoringOutputStream(sock.getOutputStream());
        this.os = this.mout;
        this.sock_instream = sock.getInputStream();

        // The 32 KB read-ahead buffer sits between the socket and the monitoring reader.
        this.min = new MonitoringDataInputStream(new BufferedInputStream(
                this.sock_instream, 32768));
        this.is = this.min;
    }

    // abstract methods to implement
    abstract protected void runInitialHandshake() throws IOException;

    /**
     * Evaluates the profile, opens the connection and runs the initial handshake
     * 
     * @throws IOException
     */
    public void establishConnection() throws IOException {
        // Monitor mode is taken from the profile before connecting. The handshake runs only after
        // rfbConnect has set is and os. An IOException from rfbConnect skips the handshake.
        logger.println(T.__("RFB: construct RFB with the followig profile") +
                         ": " + profile);

        // toggle monitor mode
        setMonitorMode(profile.initialMoniMode);

        // let object connect
        rfbConnect();

        // let connection handshake
        runInitialHandshake();
    }

    //
    // Helpers
    //
    public static String getQuitReasonMsg(int reason) {
        // Unknown reason codes map to an empty string, not null.
        switch (reason) {
        case QuitNoPerm:      return T.__ ("no permission");
        case QuitExclAccess:  return T.__ ("exclusive access active");
        case QuitRejected:    return T.__ ("manually rejected");
        case QuitNoSrvPasswd: return T.__ ("server password disabled");
        case QuitLoopback:    return T.__ ("loopback connection is senseless");
        case QuitAuthFailed:  return T.__ ("authentication failed");
        case QuitKVMPortDenied:    return T.__ ("access to this kvm port denied");
        case QuitTooManyClients:   return T.__ ("too many clients active simultaneously");
        case QuitUnexpected:  return T.__ ("unexpected server error");
        case QuitBadProtoVer: return T.__ ("bad protocol version");
        case QuitProtoError:  return T.__ ("protocol error");
        case QuitInternalError: return T.__ ("internal server error");
        case QuitWrongReplayParameter: return T.__("wrong replay parameters");
        default:              return "";
        }
    }

    public static String getSasErrorMsg(int reason) {
        // Unknown error codes map to an empty string, not null.
        switch (reason) {
        case SasErrorNoInput: return T.__ ("no input events possible");
        case SasErrorMissedInputEvent: return T.__ ("missed input event");
        case SasErrorMissedSessionEvent: return T.__ ("missed session event");
        case SasErrorMissedOtherEvent: return T.__ ("missed other event");
        default:              return "";
        }
    }

    public boolean isSecure() {
        return isSecure;
    }

    public String getSecDesc() {
        return secDesc;
    }

    // Closing the connection (ensures to close all network connections)
    public void close() {
        // Close socket
        try {
            // An IOException from close is logged to logger and not rethrown, so connected is
            // cleared either way.
            sock.close();
        } catch (IOException e) {
            e.printStackTrace( logger );
        }
        connected = false;
    }
        
    //
    // common protocol methods
    //

    protected void printBuffer(byte[] buf, int len, int perLine) {
        // Writes to standard output rather than logger and starts a new line every perLine bytes,
        // beginning with an empty line. perLine must not be 0, because idx % 0 throws
        // ArithmeticException.
        for (int idx=0; idx < len ; idx++) {
            if (idx % perLine == 0) System.out.println ("");
            System.out.print (Integer.toHexString(buf[idx] & 0xff).toUpperCase() + " ");
        }
        System.out.println ("");
    }
    
    // read a compact int from rfb stream
    int readCompactLen () throws IOException {
        // Reads 1 to 3 bytes. The first two carry 7 bits each with bit 7 as a continuation flag,
        // and the third carries all 8 bits. Bytes 0x90 0x01 give 0x10 | (1 << 7) = 144. The
        // largest value is 127 + (127 << 7) + (255 << 14) = 4194303.
        int b, len;
        b = is.readUnsignedByte() ;
        len = b & 0x7F;
        if ((b & 0x80) != 0) {
            b = is.readUnsignedByte();
            len |= (b & 0x7F) << 7;
            if ((b & 0x80) != 0) {
                b = is.readUnsignedByte() & 0xff;
                len |= b << 14;
            }
        }
        return len;
    }

    // outgoing message writers
    abstract void writeUserPropChangeEvent(String key, String value) throws IOException;
    abstract void writeVideoSettingsEvent(byte qualityLevel,short updateRate) throws IOException;
    abstract void writeVideoSettingsRequest(byte qualityLevel) throws IOException;
    abstract void writeVideoRefresh() throws IOException;

    abstract void writeString(String msg)throws IOException;
    abstract void writeSetPixelFormat(
        int bytesPerPixel, int depth, boolean bigEndian, boolean trueColour,
        int redMax, int greenMax, int blueMax, int redShift, int greenShift, int blueShift) throws IOException;
    abstract void writeFullFramebufferUpdateRequest() throws IOException;
}
