package com.ibm.sa.cm;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Requests SACM answers by itself, and the errors of its start.
 */
public class GatewayTest {

	private Sacm sacm;

	@After
	public void stop() throws Exception {
		sacm.stop();
	}

	@Test
	public void pagerAndUnknownTypesAreRefused() throws Exception {
		sacm = new Sacm();
		sacm.start();
		String reply = sacm.post("PGR", "", "");
		assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK\r\n"));
		assertTrue(reply, reply.contains("return-code=\"5000\""));
		assertTrue(reply, reply.contains("ConnectionManager Pager not supported"));
		reply = sacm.post("XYZ", "", "");
		assertTrue(reply, reply.contains("return-code=\"5000\""));
		assertTrue(reply, reply.contains("ConnectionManager Unsupported transaction type"));
	}
}
