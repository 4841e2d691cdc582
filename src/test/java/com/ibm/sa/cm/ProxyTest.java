package com.ibm.sa.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SDR connections through proxies (SdrConnectType = 0), with the SDR stand-in reached as sdr.test.
 */
public class ProxyTest {

	private Sacm sacm;
	private ServerSocket proxy;
	/**
	 * A Vector, because proxy threads add to it while the test thread reads it.
	 */
	private List<String> seen = new Vector<String>();

	@Before
	public void setUp() throws Exception {
		sacm = new Sacm();
		File hosts = new File(sacm.dir, "hosts");
		Files.write(hosts.toPath(), "127.0.0.1 localhost sdr.test\n".getBytes());
		sacm.options.add("-Djdk.net.hosts.file=" + hosts);
		sacm.startSdr("sdr.test");
		// Bound before SACM starts so ProxyPort names a listening port; connections are accepted
		// only once serve runs.
		proxy = new ServerSocket(Sacm.freePort());
		sacm.set("sacm.cfg", "ProxyHost", "localhost");
		sacm.set("sacm.cfg", "ProxyPort", "" + proxy.getLocalPort());
	}

	@After
	public void stop() throws Exception {
		proxy.close();
		sacm.stop();
	}

	/** Accepts connections, each served by the given proxy until it is tunnelled to the SDR stand-in. */
	private void serve(final boolean socks, final String credentials) {
		// Each accepted connection gets its own thread. Errors end only that connection, and the
		// accept loop ends when stop closes the proxy socket.
		new Thread() {
			public void run() {
				try {
					while (true) {
						final Socket c = proxy.accept();
						new Thread() {
							public void run() {
								try {
									if (socks)
										socks(c);
									else
										connect(c, credentials);
									// After the handshake, bytes are copied both ways between SACM
									// and the SDR server, so TLS runs straight through the tunnel.
									Socket sdr = new Socket("127.0.0.1", sacm.sdrPort);
									copy(c.getInputStream(), sdr.getOutputStream(), sdr);
									copy(sdr.getInputStream(), c.getOutputStream(), c);
								} catch (Exception e) {
								}
							}
						}.start();
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	private void connect(Socket c, String credentials) throws Exception {
		InputStream in = c.getInputStream();
		while (true) {
			StringBuilder head = new StringBuilder();
			// Reads one byte at a time up to the blank line, so no byte of the tunnelled stream is
			// read ahead of the handshake.
			while (!head.toString().endsWith("\r\n\r\n")) {
				int ch = in.read();
				if (ch < 0)
					throw new EOFException();
				head.append((char) ch);
			}
			seen.add(head.toString());
			// The Basic credentials are Base64 of "user:password" and the header name is matched
			// in any case. Without a match the proxy answers 407 and reads the next request head
			// on the same connection.
			if (credentials == null || head.toString().matches("(?s).*\r\n(?i:Proxy-Authorization): Basic "
					+ Base64.getEncoder().encodeToString(credentials.getBytes()) + "\r\n.*"))
				break;
			c.getOutputStream().write(("HTTP/1.1 407 Proxy Authentication Required\r\n"
					+ "Proxy-Authenticate: Basic realm=\"proxy\"\r\nContent-Length: 0\r\n\r\n").getBytes());
		}
		c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
	}

	private void socks(Socket c) throws Exception {
		DataInputStream in = new DataInputStream(c.getInputStream());
		OutputStream out = c.getOutputStream();
		// The first two bytes are the version and the method count; & 0xff keeps the count, and
		// that many method bytes are skipped. The reply 5, 0 picks no authentication.
		in.readFully(new byte[in.readUnsignedShort() & 0xff]);
		out.write(new byte[] { 5, 0 });
		byte[] request = new byte[4];
		in.readFully(request);
		// The request is version, command, reserved byte and address type. Type 1 is a 4-byte IPv4
		// address; otherwise a length byte and that many bytes are read.
		in.readFully(new byte[request[3] == 1 ? 4 : in.read()]);
		// For example "SOCKS5 CONNECT 1 port 40123", with command 1 being CONNECT.
		seen.add("SOCKS" + request[0] + " CONNECT " + request[1] + " port " + in.readUnsignedShort());
		out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
	}

	private static void copy(final InputStream in, final OutputStream out, final Socket to) {
		new Thread() {
			public void run() {
				try {
					in.transferTo(out);
					// Shutting down the other side's output passes the end of stream on, so the
					// peer sees the close.
					to.shutdownOutput();
				} catch (Exception e) {
				}
			}
		}.start();
	}

	private void assertThrough() throws Exception {
		String reply = sacm.post("SDR", "", "by proxy\n");
		// "by proxy\n" is 9 bytes, and exactly one post must reach the SDR server.
		assertTrue(reply + seen, reply.contains("Received 9 bytes"));
		assertEquals(1, sacm.posts.list().length);
	}

	@Test
	public void httpProxy() throws Exception {
		serve(false, null);
		sacm.start();
		assertThrough();
		// The proxy is asked for the host name, not for an address SACM resolved itself.
		assertTrue(seen.toString(), seen.get(0).startsWith("CONNECT sdr.test:" + sacm.sdrPort + " "));
	}

	@Test
	public void httpProxyWithCredentials() throws Exception {
		sacm.set("sacm.cfg", "ProxyUsername", "puser");
		sacm.set("sacm.cfg", "ProxyPassword", "ppass");
		serve(false, "puser:ppass");
		sacm.start();
		assertThrough();
	}

	@Test
	public void proxyCredentialsGoToTheProxyOnly() throws Exception {
		final List<String> authorizations = new Vector<String>();
		HttpServer sdr = HttpServer.create(new InetSocketAddress("localhost", Sacm.freePort()), 5);
		// This server refuses every request with 401 and a Basic challenge, and records any
		// Authorization header it is sent.
		sdr.createContext("/", (HttpExchange ex) -> {
			ex.getRequestBody().readAllBytes();
			String authorization = ex.getRequestHeaders().getFirst("Authorization");
			if (authorization != null)
				authorizations.add(authorization);
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"sdr\"");
			ex.sendResponseHeaders(401, -1);
			ex.close();
		});
		sdr.start();
		try {
			sacm.set("sacm.cfg", "ProxyUsername", "puser");
			sacm.set("sacm.cfg", "ProxyPassword", "ppass");
			sacm.set("sacm.cfg", "NonProxyHosts", "localhost");
			sacm.set("sacm.cfg", "SdrServer1", "http://localhost:" + sdr.getAddress().getPort() + "/ServiceDirector");
			serve(false, "puser:ppass");
			sacm.start();
			String reply = sacm.post("SDR", "", "data\n");
			assertTrue(reply, reply.contains("return-code=\"2000\""));
			// NonProxyHosts sends the request straight to this server. SACM gives up with 2000 and
			// never offers the proxy credentials to it.
			assertEquals(Collections.emptyList(), authorizations);
		} finally {
			sdr.stop(0);
		}
	}

	@Test
	public void socksProxy() throws Exception {
		sacm.set("sacm.cfg", "UseSocks", "true");
		serve(true, null);
		sacm.start();
		assertThrough();
		// Only the SOCKS CONNECT to the SDR port is seen, and no HTTP request head.
		assertEquals(Collections.singletonList("SOCKS5 CONNECT 1 port " + sacm.sdrPort), seen);
	}

	@Test
	public void nonProxyHostsGoDirect() throws Exception {
		sacm.set("sacm.cfg", "NonProxyHosts", "sdr.test");
		serve(false, null);
		sacm.start();
		assertThrough();
		// The proxy sees nothing because sdr.test is in NonProxyHosts.
		assertEquals(0, seen.size());
	}
}
