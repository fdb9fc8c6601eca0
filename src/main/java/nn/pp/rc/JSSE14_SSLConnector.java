package nn.pp.rc;

import java.security.GeneralSecurityException;

/**
 * Part of {@link SSLConnector} infrastructure if the Java 1.4 implementation
 * is found on a system.
 */
class JSSE14_SSLConnector extends JSSE_SSLConnector {

    public JSSE14_SSLConnector() {
        id = "JSSE14";
    }

    public javax.net.ssl.SSLSocketFactory getSocketFactory()
                               throws GeneralSecurityException {
        // Server certificates are checked by the plug-in's X509 trust manager.
        final javax.net.ssl.TrustManager tm[] =
            { new sun.plugin.security.X509PluginTrustManager() };
        final javax.net.ssl.SSLContext sc;
        sc = javax.net.ssl.SSLContext.getInstance("TLS");
        // The null key managers and random source leave those to the context defaults.
        sc.init(null, tm, null);
        return sc.getSocketFactory();
    }
}
