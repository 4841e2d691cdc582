/*
 * Tests what SACM does in the child JVM without any SDR server. Pager and unknown transaction
 * types get 5000 replies, a request that is not a POST is closed with no reply, and start errors
 * are printed to sacm.out. It also tests the gateway and queue limits, and BootClassPath.main run
 * in this JVM. count and waitLog read sacm.log, so the tests wait for monitor lines instead of
 * sleeping for fixed times.
 */
package com.ibm.sa.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.sa.cm.server.BootClassPath;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/**
 * Requests SACM answers by itself, and the errors of its start.
 */
public class GatewayTest {

	private Sacm sacm;

	@After
	public void stop() throws Exception {
		// sacm is still null if a test failed before creating it.
		if (sacm != null)
			sacm.stop();
	}

	private int count(String text) throws Exception {
		// The text is used as a regex. A limit of -1 keeps trailing empty pieces, so a match at
		// the very end of the log still counts.
		return sacm.log().split(text, -1).length - 1;
	}

	private void waitLog(String text, int times) throws Exception {
		// Waits up to about 30 seconds for the text to appear at least the given number of times
		// in the whole log.
		for (int i = 0; i < 300 && count(text) < times; i++)
			Thread.sleep(100);
	}

	@Test
	public void pagerAndUnknownTypesAreRefused() throws Exception {
		sacm = new Sacm();
		sacm.start();
		String reply = sacm.post("PGR", "", "");
		// Refused types still get an HTTP 200 reply, with the error carried in return-code.
		assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK\r\n"));
		assertTrue(reply, reply.contains("return-code=\"5000\""));
		assertTrue(reply, reply.contains("ConnectionManager Pager not supported"));
		reply = sacm.post("XYZ", "", "");
		assertTrue(reply, reply.contains("return-code=\"5000\""));
		assertTrue(reply, reply.contains("ConnectionManager Unsupported transaction type"));
	}

	@Test
	public void requestThatIsNotAPostIsClosed() throws Exception {
		sacm = new Sacm();
		sacm.start();
		// Zero bytes back means SACM closed the socket without answering.
		assertEquals(0, Sacm.send(new Socket("localhost", sacm.port), "GET / HTTP/1.0\r\nTRANSTYPE: PGR\r\n\r\n".getBytes()).length);
	}

	@Test
	public void startErrors() throws Exception {
		sacm = new Sacm();
		// With no port argument, SACM prints its usage line and ends.
		sacm.start(new String[0]).waitFor();
		assertTrue(sacm.output(), sacm.output().contains("Usage : java SACM <port> <(optional)secure>"));
		// Holding the port makes the start fail with "already active"; try-with-resources frees
		// the port afterwards.
		try (ServerSocket taken = new ServerSocket(sacm.port)) {
			sacm.start().waitFor();
		}
		assertTrue(sacm.output(), sacm.output().contains("Connection Manager port " + sacm.port + " is already active"));
	}

	@Test
	public void gatewayLimits() throws Exception {
		sacm = new Sacm();
		// One gateway may be serviced and one may wait in the queue.
		sacm.set("sacm.cfg", "MinGatewayAllowed", "1");
		sacm.set("sacm.cfg", "MaxGatewayAllowed", "1");
		sacm.set("sacm.cfg", "GatewayQueueSize", "1");
		sacm.set("sacm.cfg", "GatewayQueueTimeout", "1");
		sacm.set("sacm.cfg", "MonitorInterval", "1");
		sacm.start();
		// Counts are over the whole log, so each wait asks for one more occurrence than was logged
		// before.
		waitLog("Completed service for gateway", 1);
		Socket holding = new Socket("localhost", sacm.port);
		waitLog("Number of gateways being serviced : 1", 2);
		// This second connection waits in the queue behind the one being serviced.
		Socket waiting = new Socket("localhost", sacm.port);
		waitLog("Number of gateways waiting for service : 1", 3);
		Thread.sleep(1100);
		// With one gateway serviced and the queue full, a third connection gets nothing back.
		assertEquals(0, Sacm.send(new Socket("localhost", sacm.port), "POST / HTTP/1.0\r\n".getBytes()).length);
		// Sending nothing just reads the queued gateway's reply: 2000, since it timed out in the
		// queue.
		String reply = new String(Sacm.send(waiting, new byte[0]));
		assertTrue(reply, reply.contains("return-code=\"2000\""));
		assertTrue(reply, reply.contains("ConnectionManager No available connections"));
		holding.close();
	}

	@Test
	public void bootClassPath() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured here; System.out and both properties are restored in finally.
		System.setOut(new PrintStream(printed, true));
		try {
			System.clearProperty("sun.boot.class.path");
			BootClassPath.main(new String[0]);
			assertEquals("-Djava.compiler=OFF", printed.toString());
			printed.reset();
			System.setProperty("sun.boot.class.path", "/jre/lib/rt.jar ");
			System.setProperty("CMClassPath", " /cm/lib/sacm.jar");
			BootClassPath.main(new String[0]);
			// CMClassPath goes ahead of the boot class path, each trimmed and joined by ':'.
			assertEquals("-Xbootclasspath:/cm/lib/sacm.jar:/jre/lib/rt.jar", printed.toString());
		} finally {
			System.setOut(stdout);
			System.clearProperty("sun.boot.class.path");
			System.clearProperty("CMClassPath");
		}
	}
}
