package nn.pp.rc;

import java.io.PrintStream;
import java.net.Socket;

/** Connects a socket for a RemoteServer protocol to a server using the
    same or another protocol tunnelled through SSL. */

abstract class SSLConnector {

    public String error;
    public String protocol;
    
    protected PrintStream logger;

    /** Loads the connector class named "nn.pp.rc.<type>_SSLConnector" */

    static public SSLConnector getConnector(String type,
    PrintStream logger, String protocol) {
	SSLConnector result = null;
	try {
	    // Needs a public no-argument constructor. Any failure, including a missing class or a
	    // wrong type, is logged and yields null, so logger must not be null.
	    result = (SSLConnector)
		Class.forName("nn.pp.rc."+type+"_SSLConnector").newInstance();
	    result.logger = logger;
	    result.protocol = protocol;
	}
	catch (Throwable t) {
	    logger.println(protocol+": getSSLConnector: "+t);
	}
	return result;
    }
    
    public abstract Socket connect(String host, int port);
}
