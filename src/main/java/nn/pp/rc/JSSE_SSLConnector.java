package nn.pp.rc;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;

/**
 * Base class for {@link SSLConnector} instances bonding to a Java
 * SSL implementation.
 */
abstract class JSSE_SSLConnector extends SSLConnector {

    /** identifier of the JSSE variant, set by subclasses and used
     * in log messages.
     */
    protected String id;

    /** returns a {@link javax.net.ssl.SSLSocketFactory}
     * specific for JSSE versions.
     */
    public abstract javax.net.ssl.SSLSocketFactory getSocketFactory()
                                                   throws GeneralSecurityException;

    /**
     * Returns null on any failure and stores the exception message in error. The host:port string
     * is used only in log messages.
     */
    public Socket connect(String ip, int port) {
        final String host = ip + ':'  + port;
        logger.println(protocol + ": "
                       + MessageFormat.format(T.__("trying {0}-SSL connection to {1}"), id, host));
        javax.net.ssl.SSLSocket skt = null;
        try {
            // The subclass specific TrustManager is used in order to create the connections.
            skt = (javax.net.ssl.SSLSocket)getSocketFactory().createSocket(ip, port);
            logger.println(protocol + ": "
                           + MessageFormat.format(T.__("{0}-SSL connected successfully to {1}"), id, host));
            logger.println(protocol + ": "
                           + MessageFormat.format(T.__("{0}-SSL running handshake..."), id));
            // The handshake is forced here so that certificate and protocol failures are thrown
            // inside this try block. Otherwise they would appear on the first read or write.
            skt.startHandshake();
            logger.println(protocol + ": "
                           + MessageFormat.format(T.__("{0}-SSL handshake successful :-)"), id));
            logger.println(protocol + ": "
                           + MessageFormat.format(T.__("{0}-SSL {1}"), id,
                                                           skt.getSession()));
        }
        catch (Exception e) {// UnknownHostException, IOException, GeneralSecurityException
            logger.println(protocol + ": "
                           + MessageFormat.format(T.__("{0}-SSL connect:"), id) + e);
            logger.println(protocol + ": "
                           + MessageFormat.format(T.__("{0}-SSL connection FAILED to {1}"), id, host));
            // A socket whose handshake failed is not returned.
            skt = null;
            error = e.getMessage();
        }
        return skt;
    }
}
