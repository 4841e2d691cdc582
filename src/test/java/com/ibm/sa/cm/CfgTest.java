/*
 * Runs SACM in a child JVM through Sacm and checks its CFG transaction and the Debug setting. A
 * CFG post with no body returns the current settings and creates dialer.cfg. A CFG post whose SACM
 * block carries the right Password rewrites sacm.cfg and dialer.cfg, and a wrong Password is
 * refused and leaves sacm.cfg as it was. Each test gets a fresh Sacm in setUp, and stop ends its
 * process afterwards.
 */
package com.ibm.sa.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * CFG requests, and the Debug setting, through SACM.
 */
public class CfgTest {

	private Sacm sacm;

	@Before
	public void setUp() throws Exception {
		// Each test gets a new temporary folder with its own copy of cfg/, so edits to sacm.cfg in
		// one test never reach another.
		sacm = new Sacm();
	}

	@After
	public void stop() throws Exception {
		sacm.stop();
	}

	@Test
	public void downloadCarriesSettingsAndCreatesDialerCfg() throws Exception {
		sacm.start();
		// Empty headers and an empty body make this a plain download request.
		String reply = sacm.post("CFG", "", "");
		assertTrue(reply, reply.contains("return-code=\"100\""));
		// (?s) lets . match across line breaks, and [^>]* keeps each attribute match inside the
		// one start tag.
		assertTrue(reply, reply.matches("(?s).*<SACM[^>]* SdrServer1=\"https://localhost:9443/ServiceDirector/ServiceDirector\".*"));
		assertTrue(reply, reply.matches("(?s).*<SACM[^>]* CfgUpdatePassword=\"cfgupdatepw\".*"));
		assertTrue(reply, reply.matches("(?s).*<DIALER[^>]* MaxAttempt=\"3\".*"));
		assertTrue(reply, reply.matches("(?s).*<DIALER[^>]* RetryInterval=\"60\".*"));
		// Sacm does not copy dialer.cfg into the folder, so the file existing here shows the CFG
		// request created it.
		assertTrue(new File(sacm.cfg, "dialer.cfg").exists());
	}

	@Test
	public void updateWithPasswordRewritesFiles() throws Exception {
		sacm.start();
		String reply = sacm.post("CFG", "", "<SACM>\n<Password>cfgupdatepw</Password>\n<SdrReadTimeout>900</SdrReadTimeout>\n</SACM>\n"
				+ "<DIALER>\n<Phone1>5551234</Phone1>\n</DIALER>\n");
		assertTrue(reply, reply.contains("return-code=\"100\""));
		String cfg = sacm.read("sacm.cfg");
		assertTrue(cfg, cfg.contains("SdrReadTimeout = 900"));
		// Matching "\nPassword" only at a line start shows the update password was not saved as a
		// setting of its own.
		assertFalse(cfg, cfg.contains("\nPassword"));
		assertTrue(sacm.read("dialer.cfg").contains("Phone1 = 5551234"));

		reply = sacm.post("CFG", "", "<SACM>\n<Password>wrong</Password>\n<SdrReadTimeout>60</SdrReadTimeout>\n</SACM>\n");
		assertTrue(reply, reply.contains("return-code=\"5000\""));
		assertTrue(reply, reply.contains("Invalid Gateway"));
		// The file must be byte for byte what it was after the accepted update.
		assertEquals(cfg, sacm.read("sacm.cfg"));
	}

	@Test
	public void debugSettingKeepsDebugLinesAfterStart() throws Exception {
		// Set before start, so the value is read while SACM starts up.
		sacm.set("sacm.cfg", "Debug", "ON");
		sacm.start();
		sacm.post("PGR", "", "");
		String log = sacm.log();
		// Only the log after "waiting for connections" is searched, so DEBUG lines written during
		// startup do not count.
		assertTrue(log, log.substring(log.indexOf("waiting for connections")).contains(" DEBUG "));
	}
}
