/*
 * Checks that SACM's TLS listener, started with the "secure" argument on its own port, forwards a
 * body written after the headers to the SDR whole. The client trusts cfg/sacm.jks, and the 100000
 * bytes must reach request1.bin unchanged.
 */
package com.ibm.sa.cm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;

/**
 * The secure listener (SACM <port> secure) with the key store of cfg/.
 */
public class SecureTest {

	private Sacm sacm;

	@After
	public void stop() throws Exception {
		sacm.stop();
	}

	@Test
	public void bodyWrittenAfterTheHeadersReachesSdrWhole() throws Exception {
		sacm = new Sacm();
		sacm.startSdr("localhost");
		sacm.start("" + sacm.port, "secure");

		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(new FileInputStream("cfg/sacm.jks"), "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("localhost", sacm.port);
		// With a 60 second timeout, a stalled read fails the test instead of hanging it.
		s.setSoTimeout(60000);

		byte[] body = new byte[100000];
		Arrays.fill(body, (byte) 'x');
		OutputStream out = s.getOutputStream();
		out.write("POST /sacm HTTP/1.0\r\nTRANSTYPE: SDR\r\n\r\n".getBytes());
		// Flushing here sends the headers ahead of the body, so the listener must keep reading
		// after the headers to get it all.
		out.flush();
		out.write(body);
		out.flush();
		String reply = new String(Sacm.readAll(s.getInputStream()));
		s.close();
		assertTrue(reply, reply.contains("Received 100000 bytes"));
		assertArrayEquals(body, Files.readAllBytes(new File(sacm.posts, "request1.bin").toPath()));
	}
}
