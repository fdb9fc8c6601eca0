/* Stand-in for the browser plug-in deployment X509 trust manager: hands on to the JDK's default one (javax.net.ssl.trustStore). */
package com.sun.deploy.security;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class X509DeployTrustManager implements X509TrustManager {
	private final X509TrustManager tm;

	public X509DeployTrustManager() throws java.security.GeneralSecurityException {
		TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		f.init((KeyStore) null);
		X509TrustManager x = null;
		for (TrustManager t : f.getTrustManagers()) if (t instanceof X509TrustManager) x = (X509TrustManager) t;
		tm = x;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { tm.checkClientTrusted(chain, authType); }
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { tm.checkServerTrusted(chain, authType); }
	public X509Certificate[] getAcceptedIssuers() { return tm.getAcceptedIssuers(); }
}
