/*
 * Opens a socket to an HTTP proxy and sends a CONNECT request for the target host and port, so the
 * socket's streams then carry the tunnelled connection. The constructor runs the handshake and
 * closes the socket if it fails. The reply is read byte by byte up to the blank line that ends the
 * header, and only a 200 status line is accepted.
 */
package nn.pp.rc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.text.MessageFormat;

public class TunnelSocket extends Socket {

    public TunnelSocket(String tunnelHost, int tunnelPort, String host, int port) throws IOException {
        super(tunnelHost, tunnelPort);
        try {
            doTunnelHandshake(host, port);
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    private void doTunnelHandshake(String host, int port) throws IOException {
        OutputStream tunnelOutputStream = getOutputStream();
        // The request line ends in a bare newline, and the header ends with CRLF CRLF.
        String msg = "CONNECT " + host + ":" + port + " HTTP/1.0\n" + "User-Agent: e-RIC Remote Console Applet" + "\r\n\r\n";
        byte b[];
        try {
            // If the runtime rejects this charset name, the platform default encoding is used.
            b = msg.getBytes("ASCII7");
        } catch (UnsupportedEncodingException ignored) {
            b = msg.getBytes();
        }
        tunnelOutputStream.write(b);
        tunnelOutputStream.flush();

        // Read reply
        int len;
        String replyStr;
        int newlinesSeen = 0;
        boolean headerDone = false;     /* Done on first newline */

        InputStream tunnelInputStream = getInputStream();
        byte[] replyBytes = new byte[200];
        len = 0;
        int b2;

        // Ends after two newlines in a row with carriage returns ignored, so both CRLF CRLF and LF
        // LF end the header. Only the status line is kept, up to 200 bytes.
        while (newlinesSeen < 2) {
            b2 = tunnelInputStream.read();
            if (b2 < 0) {
                throw new IOException(T.__("Unexpected EOF from proxy"));
            }
            if (b2 == '\n') {
                headerDone = true;
                ++newlinesSeen;
            } else if (b2 != '\r') {
                newlinesSeen = 0;
                if (!headerDone && len < replyBytes.length) {
                    replyBytes[len++] = (byte) b2;
                }
            }
        }

        // Convert reply to a string
        try {
            // Only the bytes stored before the first newline are converted.
            replyStr = new String(replyBytes, 0, len, "ASCII7");
        } catch (java.io.UnsupportedEncodingException ignored) {
            replyStr = new String(replyBytes, 0, len);
        }

        // Check reply status
        if (!replyStr.startsWith("HTTP/1.0 200") && !replyStr.startsWith("HTTP/1.1 200")) {
            // The proxy is accepted only when its status line starts with HTTP/1.0 200 or HTTP/1.1 200.
            throw new IOException(MessageFormat.format(T.__("Unable to tunnel through {0}:{1}. Proxy returns \"{2}\""), new Object[]{host, new Integer(port), replyStr}));
        }

        /* tunnel is set up */
    }
}
