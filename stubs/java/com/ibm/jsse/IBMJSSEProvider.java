/*
 * STAND-IN for IBM's JSSE provider (com.ibm.jsse.IBMJSSEProvider), which ships only with IBM's JVMs.
 * A provider named "IBMJSSE" serving the names SACM asks it for (SSLContext "SSL",
 * KeyManagerFactory "IbmX509", TrustManagerFactory "IbmX509"), each handed on to the JDK's own JSSE.
 */
package com.ibm.jsse;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

public class IBMJSSEProvider extends Provider {

	public IBMJSSEProvider() {
		super("IBMJSSE", "1.0", "Stand-in for IBM JSSE, handed on to SunJSSE");
		putService(new JdkService(this, "SSLContext", "SSL", "TLS"));
		putService(new JdkService(this, "KeyManagerFactory", "IbmX509", "SunX509"));
		putService(new JdkService(this, "TrustManagerFactory", "IbmX509", "PKIX"));
	}

	/** A service whose instances come from SunJSSE's service of the same type */
	private static class JdkService extends Provider.Service {
		private String jdkAlgorithm;

		JdkService(Provider provider, String type, String algorithm, String jdkAlgorithm) {
			super(provider, type, algorithm, IBMJSSEProvider.class.getName(), null, null);
			this.jdkAlgorithm = jdkAlgorithm;
		}

		public Object newInstance(Object param) throws NoSuchAlgorithmException {
			return Security.getProvider("SunJSSE").getService(getType(), jdkAlgorithm).newInstance(param);
		}
	}
}
