/*
 * Runs SACM end to end against a local HTTPS SDR server that setUp starts for each test. Each test
 * may first rewrite a config key or swap the server's handler, and only then call sacm.start() and
 * send a transaction. The raw reply text is checked, along with what the server saved in the post
 * folder and the values written back into sacm.cfg or download.cfg.
 */
package com.ibm.sa.cm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SDR forwarding and downloads, through SACM and the SDR stand-in.
 */
public class SdrTest {

	private Sacm sacm;
	private String url;

	@Before
	public void setUp() throws Exception {
		sacm = new Sacm();
		// The returned base URL is kept so redirect targets and download paths point back at this
		// same server.
		url = sacm.startSdr("localhost");
	}

	@After
	public void stop() throws Exception {
		sacm.stop();
	}

	@Test
	public void requestReachesSdrAndReplyComesBack() throws Exception {
		sacm.start();
		String reply = sacm.post("SDR", "Version: gateway 2.0\r\n", "<request>hello</request>\n");
		assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK\r\n"));
		assertTrue(reply, reply.contains("Content-length: "));
		assertTrue(reply, reply.contains("return-code=\"100\""));
		// 25 is the length of "<request>hello</request>\n", which is 24 characters plus the
		// newline. The server echoes its User-Agent header, so the Version header's value is
		// expected to arrive there.
		assertTrue(reply, reply.contains("Received 25 bytes from gateway 2.0"));
		// request1.bin is the first body the server saved, so this checks that the body was
		// forwarded byte for byte.
		assertEquals("<request>hello</request>\n", new String(Files.readAllBytes(new File(sacm.posts, "request1.bin").toPath())));
	}

	@Test
	public void unreachableSdr() throws Exception {
		// Nothing in this test listens on either port, so both configured servers fail to connect.
		sacm.set("sacm.cfg", "SdrServer1", "https://localhost:" + Sacm.freePort() + "/ServiceDirector");
		sacm.set("sacm.cfg", "SdrServer2", "https://localhost:" + Sacm.freePort() + "/ServiceDirector");
		sacm.start();
		String reply = sacm.post("SDR", "", "data\n");
		assertTrue(reply, reply.contains("return-code=\"56\""));
		assertTrue(reply, reply.contains("SDR Connection Problem"));
	}

	@Test
	public void movedAndUnavailableSdr() throws Exception {
		// The default handler is replaced, so one server answers 503 on /busy and 301 on every
		// other path.
		sacm.sdr.removeContext("/");
		sacm.sdr.createContext("/", (HttpExchange ex) -> {
			ex.getRequestBody().readAllBytes();
			if (ex.getRequestURI().getPath().equals("/busy")) {
				ex.getResponseHeaders().set("Retry-After", "120");
				// A length of -1 sends the status with no response body.
				ex.sendResponseHeaders(503, -1);
			} else {
				ex.getResponseHeaders().set("Location", url + "/moved");
				ex.sendResponseHeaders(301, -1);
			}
			ex.close();
		});
		sacm.start();
		String reply = sacm.post("SDR", "", "data\n");
		assertTrue(reply, reply.contains("return-code=\"301\""));
		assertTrue(reply, reply.contains("reason-code=\"" + url + "/moved\""));
		// The redirect target is expected to be persisted to sacm.cfg.
		assertTrue(sacm.read("sacm.cfg"), sacm.read("sacm.cfg").contains("SdrServerRedirect = " + url + "/moved"));

		// The RedirectUrl header sends this post to /busy, and its Retry-After value of 120 should
		// come back as the reason-code.
		reply = sacm.post("SDR", "RedirectUrl: " + url + "/busy\r\n", "data\n");
		assertTrue(reply, reply.contains("return-code=\"503\""));
		assertTrue(reply, reply.contains("reason-code=\"120\""));
	}

	@Test
	public void plainHttpSdrWithChunkedReply() throws Exception {
		HttpServer plain = HttpServer.create(new InetSocketAddress("localhost", Sacm.freePort()), 5);
		plain.createContext("/", (HttpExchange ex) -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			// A length of 0 makes HttpServer send the reply chunked; the test then checks that
			// SACM's reply to the client is not chunked.
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			out.write(("plain SDR got " + body.length + " bytes").getBytes());
			out.close();
		});
		plain.start();
		try {
			sacm.set("sacm.cfg", "SdrServer1", "http://localhost:" + plain.getAddress().getPort() + "/ServiceDirector");
			sacm.start();
			String reply = sacm.post("SDR", "", "data\n");
			// "data\n" is 5 bytes, and the server's text must follow the blank line that ends the
			// headers.
			assertTrue(reply, reply.endsWith("\r\n\r\nplain SDR got 5 bytes"));
			assertFalse(reply, reply.toLowerCase().contains("chunked"));
		} finally {
			plain.stop(0);
		}
	}

	@Test
	public void imageDownload() throws Exception {
		byte[] image = new byte[200000];
		// The fixed seed makes the 200000 random bytes the same on every run.
		new Random(7).nextBytes(image);
		Files.write(new File(sacm.cfg, "sdr/big.img").toPath(), image);
		sacm.set("download.cfg", "AIXSACMIMAGE", url + "/big.img");
		sacm.start();
		byte[] reply = Sacm.send(new Socket("localhost", sacm.port),
				"POST /sacm HTTP/1.0\r\nTRANSTYPE: DOWNLOAD:AIXSACMIMAGE\r\n\r\n".getBytes());
		// ISO-8859-1 maps each byte to exactly one char, so an index found in text is the same
		// index in reply.
		String text = new String(reply, "ISO-8859-1");
		String end = "</sessionless-sdr-return-v2>\r\n";
		assertTrue(text, text.contains("<generic-data    name=\"big.img\"    length=\"200000\"/>"));
		int start = text.indexOf(end) + end.length();
		assertArrayEquals(image, Arrays.copyOfRange(reply, start, reply.length));

		// No download.cfg key is set for this name in this test.
		String none = sacm.post("DOWNLOAD:AIXSALCIMAGE", "", "");
		assertTrue(none, none.contains("return-code=\"5000\""));
		assertTrue(none, none.contains("Download site not available. Retry later."));
	}

	@Test
	public void versionDownloadUpdatesDownloadCfg() throws Exception {
		sacm.start();
		String reply = sacm.post("DOWNLOAD:AIXSAVERSION", "", "");
		assertTrue(reply, reply.contains("aixversion=\"5.3.0.1\"    hscversion=\"7.3.0.2\""));
		String cfg = sacm.read("download.cfg");
		assertTrue(cfg, cfg.contains("AIXSAVERSION = 5.3.0.1"));
		assertTrue(cfg, cfg.contains("HMCSAVERSION = 7.3.0.2"));
		// Milliseconds are cut to whole seconds, as in the Last-Modified header; 1234567 becomes
		// 1234000.
		long modified = new File(sacm.cfg, "sdr/version.txt").lastModified() / 1000 * 1000;
		assertTrue(cfg, cfg.contains("LASTMODDATE = " + modified));
	}
}
