package nn.pp.rc;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

/*
 * ErlaConnector.
 *
 * base class to connect to off-the-shelf vnc servers - la ERLA
 *
 */
public class ErlaConnector
{
    public RFBProfile profile = null;

    boolean isSecure = false;
    String secDesc = "";

    protected String sockerr = "";

    PrintStream logger;
    private String protocol;

    public ErlaConnector(RFBProfile profile, PrintStream logger,
	    String protocol)
  {
    this.profile = profile;
    this.logger = logger;
    this.protocol = protocol;
  }


  /*
   * connect baut einen normalen TCP-Socket zum angegebenen host und
   * port auf.
   */

  public Socket connect (String connectHost, int connectPort)
  {

    Socket sock = null; // resulting socket

    String connectDescription = "" + connectHost + ':' + connectPort;
    logger.println (protocol + ": " +
	MessageFormat.format(T.__("trying connection to {0}"), connectDescription));

      try
	{
          sock = new Socket (connectHost,  connectPort);

	  logger.println (protocol + ": " + 
	      MessageFormat.format(T.__("connected successfully to {0}"), connectDescription));

	  isSecure = false;
	  secDesc = T.__("Norm");
	}
      catch (Exception exception)
	{

	  // catch most likley unknow host or connection refused
	  
	  logger.println (protocol + ": " + T.__("connect:") + " " + exception);
	  logger.println (protocol + ": " + 
	      MessageFormat.format(T.__("connection FAILED to {0}"), connectDescription));

	  sockerr = exception.getMessage();
	}

      return sock;
  }

  /*
   * die TUNNEL CONNECT geht prinzipiell wie ein CONNECT, jedoch erfolgt der verbindungsaufbau
   * über einen intermediaere proxy.
   */

  public Socket connectProxy (String proxyHost, int proxyPort,
      String connectHost, int connectPort)
  {

    Socket sock = null; // resulting socket

    String connectDescription = "" + connectHost + ':' + connectPort;
    String proxyDescription = "" + proxyHost + ':' + proxyPort;
    logger.println (protocol + ": " +
	MessageFormat.format(T.__("trying to TUNNEL over proxy {0} to {1}"), proxyDescription, connectDescription));

      try
	{
	  sock = new TunnelSocket (proxyHost, proxyPort, connectHost, connectPort);

	  logger.println (protocol + ": " +
	      MessageFormat.format(T.__("tunneled successfully to {0}"), connectDescription));
	  isSecure = true;
	  secDesc = T.__("tunneld SSL");
	}
      catch (Exception exception)
	{
	  logger.println (protocol + ": " + T.__("TUNNEL connect:") + " " + exception);
	  logger.println (protocol + ": " +
	      MessageFormat.format(T.__("TUNNEL connection FAILED to {0}"), connectDescription));
	}

      return sock;
  }



  public Socket connectSSL (String connectHost, int connectPort)
  {

      /* get an SSLConnector instance */
      SSLConnector sslConnector = null;
      String sslImpl = null;
      Socket s;

      JVMVersionInfo jvmInfo = JVMVersionInfo.getJVMVersionInfo();

      if(jvmInfo.isJava15()) {
	  sslImpl = "JSSE15";
      } else if(jvmInfo.isJava14()) {
	  sslImpl = "JSSE14";
      } else if(jvmInfo.isJava13()) {
	  sslImpl = "JSSE10";
      } else if(jvmInfo.isNSJava()) {
	  sslImpl = "NS";
      }

      if(sslImpl != null) {
	  sslConnector = SSLConnector.getConnector(sslImpl, logger, protocol);
      }

      if(sslConnector == null) {
	  sockerr = T.__("no SSL implementation available");
	  logger.println(protocol + ": " + T.__("SSL: WARNING:") + " " + sockerr);
	  return null;
      }
      isSecure = true;
      secDesc = T.__("SSL");

      s = sslConnector.connect(connectHost, connectPort);
      this.sockerr = sslConnector.error;

      return s;
  }

    /******************************************
     * challenge/response authentication
     ******************************************/



    /**
     * converts a byte array to a hex string.
     * @param bin The binary data as byte array.
     * @return String with hex representation of the binary data.
     */
    protected String binToHex(byte[] bin)
    {
        String sHex = "";
        
        for (int i = 0; i < bin.length; i++)
	{
	    int cTemp;

	    cTemp = (int)bin[i] & 0xFF;

	    if (cTemp <= 0x0F)
	    {
	        sHex += "0";
	    }

	    sHex = sHex + Integer.toHexString(cTemp).toUpperCase();
        }
        
        return sHex;
    }
    

    /**
     * computes the hash value from the challange value received from
     * the vnc server.
     *
     * @param challange data sent by the vnc server.
     * @param buffer receives the hex representation of the hash value
     * starting from offset.
     * @param offset At this offset the result (32 bytes) of the hash function is
     * inserted into the buffer array.
     */
    protected void getChallengeResponse(byte challange[], byte buffer[], int offset) throws java.io.IOException
    {
	MessageDigest algDesc;
	try {
	    algDesc = MessageDigest.getInstance("MD5");
	} catch(NoSuchAlgorithmException nsae) {
	    throw new java.io.IOException("Could not find MD5 algorithm.");
	}

	algDesc.update(challange);

	// Append the connect id to the digest.
	algDesc.update(this.profile.connectId.getBytes("ISO-8859-1"), 0, this.profile.connectId.length());
	
	String result = binToHex(algDesc.digest());

	System.arraycopy(result.getBytes("ISO-8859-1"), 0, buffer, offset, result.length());
    }
}
