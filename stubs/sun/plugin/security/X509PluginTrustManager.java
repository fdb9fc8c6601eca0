/* Stand-in for the browser plug-in's X509 trust manager: hands on to the JDK's default one (javax.net.ssl.trustStore), as the deployment one does. */
package sun.plugin.security;

public class X509PluginTrustManager extends com.sun.deploy.security.X509DeployTrustManager {
	public X509PluginTrustManager() throws java.security.GeneralSecurityException {
	}
}
