package nn.pp.rc;

import java.security.GeneralSecurityException;

/**
 * Part of {@link SSLConnector} infrastructure if the Java 1.5 implementation
 * is found on a system.
 */
class JSSE15_SSLConnector extends JSSE_SSLConnector {

    public JSSE15_SSLConnector() {
        id = "JSSE15";
    }

    public javax.net.ssl.SSLSocketFactory getSocketFactory()
            throws GeneralSecurityException {
        // Server certificates are checked by the deployment X509 trust manager.
        final javax.net.ssl.TrustManager tm[] =
                { new com.sun.deploy.security.X509DeployTrustManager() };
        final javax.net.ssl.SSLContext sc;
        sc = javax.net.ssl.SSLContext.getInstance("TLS");
        // The null key managers and random source leave those to the context defaults.
        sc.init(null, tm, null);
        return sc.getSocketFactory();
    }
}
