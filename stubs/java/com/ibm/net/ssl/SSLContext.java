/*
 * STAND-IN for IBM's pre-1.4 JSSE API (com.ibm.net.ssl.SSLContext), used only by SACM's branches for
 * JVMs older than 1.4. Handed on to javax.net.ssl; the one key store serves both keys and trust.
 */
package com.ibm.net.ssl;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SSLContext {

	private javax.net.ssl.SSLContext context;

	private SSLContext(javax.net.ssl.SSLContext context) {
		this.context = context;
	}

	public static SSLContext getInstance(String protocol, String provider) throws Exception {
		return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol, provider));
	}

	public void init(String keyStoreType, String file, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS#12".equals(keyStoreType) ? "PKCS12" : keyStoreType);
		FileInputStream in = new FileInputStream(file);
		ks.load(in, password.toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
	}

	public SSLServerSocketFactory getServerSocketFactory() {
		return context.getServerSocketFactory();
	}

	public SSLSocketFactory getSocketFactory() {
		return context.getSocketFactory();
	}
}
