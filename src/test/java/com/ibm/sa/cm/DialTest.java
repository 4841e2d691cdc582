/*
 * Tests dial-up with SdrConnectType 1. Some tests run SACM in a child JVM whose helper calls are
 * written to dialer.log in the test folder through the SADIALER_LOG variable that Sacm.start sets.
 * Others drive HMCDialer directly in this JVM, after pointing its private static DIALER at a
 * changed copy of the SADialer script. setUp starts the SDR server as localhost and writes the
 * account, user, password, port and baud. Phone1 is set per test, before start. record() polls
 * dialer.log so the tests can check which helper calls came and in what order.
 */
package com.ibm.sa.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.sa.cm.util.dial.Dial;
import com.ibm.sa.cm.util.dial.HMCDialer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Dial-up (SdrConnectType = 1) on the HMC, with the SADialer and CreateTTYLock stand-ins.
 */
public class DialTest {

	private Sacm sacm;
	private File record;

	@Before
	public void setUp() throws Exception {
		sacm = new Sacm();
		record = new File(sacm.dir, "dialer.log");
		sacm.startSdr("localhost");
		sacm.set("sacm.cfg", "SdrConnectType", "1");
		// A keep-alive of 1 lets the first test see the Disconnect within record's wait;
		// shutdownDisconnects raises it to 240.
		sacm.set("sacm.cfg", "DialerKeepAliveTime", "1");
		sacm.set("dialer.cfg", "Account", "acct");
		sacm.set("dialer.cfg", "Userid", "user");
		sacm.set("dialer.cfg", "Passwd", "pw");
		sacm.set("dialer.cfg", "Port", "ttyS1");
		sacm.set("dialer.cfg", "Baud", "57600");
	}

	@After
	public void stop() throws Exception {
		sacm.stop();
	}

	/**
	 * Polls up to 300 times at 100 ms, about 30 seconds, until dialer.log exists and holds
	 * waitFor. An empty waitFor returns as soon as the file exists, and "" comes back if it never
	 * appears.
	 */
	private String record(String waitFor) throws Exception {
		for (int i = 0; i < 300 && !(record.exists() && new String(Files.readAllBytes(record.toPath())).contains(waitFor)); i++)
			Thread.sleep(100);
		return record.exists() ? new String(Files.readAllBytes(record.toPath())) : "";
	}

	@Test
	public void sdrRequestDialsRoutesAndDisconnectsAfterKeepAlive() throws Exception {
		sacm.set("dialer.cfg", "Phone1", "5551234");
		sacm.start();
		String reply = sacm.post("SDR", "", "over the link\n");
		// "over the link\n" is 14 bytes.
		assertTrue(reply, reply.contains("Received 14 bytes"));
		String calls = record("SADialer Disconnect");
		int config = calls.indexOf("SADialer CreateConfig acct user pw");
		int connect = calls.indexOf("SADialer Connect ttyS1 57600");
		int route = calls.indexOf("SADialer AddRoute localhost ppp0");
		// CreateConfig comes first, Connect after it, and AddRoute after Connect; the phone number
		// follows Connect and Disconnect follows the route.
		assertTrue(calls, config >= 0 && connect > config && route > connect);
		assertTrue(calls, calls.indexOf("5551234") > connect);
		assertTrue(calls, calls.indexOf("SADialer Disconnect") > route);
	}

	@Test
	public void shutdownDisconnects() throws Exception {
		sacm.set("sacm.cfg", "DialerKeepAliveTime", "240");
		sacm.set("dialer.cfg", "Phone1", "5551234");
		sacm.start();
		assertTrue(sacm.post("SDR", "", "data\n").contains("Received 5 bytes"));
		// With a keep-alive of 240, the line is still up here, so a Disconnect logged after the
		// process ends comes from SACM being ended.
		assertFalse(record("").contains("SADialer Disconnect"));
		sacm.process.destroy();
		sacm.process.waitFor();
		assertTrue(record("").contains("SADialer Disconnect"));
	}

	@Test
	public void noPhoneIsADialerProblem() throws Exception {
		sacm.start();
		String reply = sacm.post("SDR", "", "data\n");
		assertTrue(reply, reply.contains("return-code=\"55\""));
		assertTrue(reply, reply.contains("Dialer problem"));
		// With no Phone1, the reply is 55 and no helper runs at all. The empty posts folder shows
		// nothing reached the SDR server.
		assertFalse(record(""), record("").contains("SADialer"));
		assertEquals(0, sacm.posts.list().length);
	}

	@Test
	public void aixUsesTheAixDialer() throws Exception {
		// OS AIX selects the AIX dialer, and MaxAttempt 1 keeps it to a single attempt. It answers
		// 55 asking for PPP to be set up and never runs SADialer.
		sacm.set("sacmdef.cfg", "OS", "AIX");
		sacm.set("dialer.cfg", "MaxAttempt", "1");
		sacm.set("dialer.cfg", "Phone1", "5551234");
		sacm.start();
		String reply = sacm.post("SDR", "", "data\n");
		assertTrue(reply, reply.contains("return-code=\"55\""));
		assertTrue(reply, reply.contains("Configure PPP and try again"));
		assertFalse(record(""), record("").contains("SADialer"));
	}

	/** HMCDialer's helper: the SADialer stand-in in a folder of its own, these lines run first. */
	private File helper(String first) throws Exception {
		File bin = Files.createTempDirectory("bin").toFile();
		File script = new File(bin, "SADialer");
		String stub = new String(Files.readAllBytes(new File("stubs/bin/SADialer").toPath()));
		// Puts the given lines in front of each line of the script that starts with "log=", so
		// they run before its logging.
		Files.write(script.toPath(), stub.replace("\nlog=", "\n" + first + "log=").getBytes());
		script.setExecutable(true);
		// DIALER is private and static, so the change holds for every later HMCDialer in this JVM.
		// The trailing space separates the path from the arguments that follow it.
		Field dialer = HMCDialer.class.getDeclaredField("DIALER");
		dialer.setAccessible(true);
		dialer.set(null, bin + "/SADialer ");
		return bin;
	}

	private static Dial dial() {
		Dial dial = new Dial();
		// Every field is "x", so only the phones and the reset string differ between calls.
		dial.account = dial.userid = dial.passwd = dial.port = dial.baud = dial.reset = dial.init = dial.routeip1 = "x";
		return dial;
	}

	@Test
	public void evenAttemptsDialPhone2() throws Exception {
		File bin = helper("");
		Dial dial = dial();
		dial.phone1 = "111";
		dial.phone2 = "222";
		HMCDialer hmc = new HMCDialer(dial);
		// Attempt 1 and then attempt 2. The assertions need "111" dialed first and "222" exactly
		// once across the two.
		for (int attempt = 1; attempt <= 2; attempt++) {
			dial.curAttempt = attempt;
			hmc.dial();
			hmc.disconnect();
		}
		String calls = new String(Files.readAllBytes(new File(bin, "dialer.log").toPath()));
		assertTrue(calls, calls.indexOf("\"111\"") < calls.indexOf("\"222\""));
		assertEquals(calls, 1, calls.split("\"222\"").length - 1);
	}

	/**
	 * The timeout turns a hang into a failure, for example when the helper's large output is never
	 * read.
	 */
	@Test(timeout = 60000)
	public void helperArgumentsStayWholeAndItsOutputIsDrained() throws Exception {
		// On CreateConfig the script writes 300000 bytes to stdout and 300000 to stderr before it
		// logs.
		File bin = helper("[ \"$1\" = CreateConfig ] && yes out | head -c 300000 && yes err | head -c 300000 >&2\n");
		Dial dial = dial();
		dial.reset = "AT Z";
		dial.phone1 = "111";
		HMCDialer hmc = new HMCDialer(dial);
		hmc.dial();
		hmc.disconnect();
		String calls = new String(Files.readAllBytes(new File(bin, "dialer.log").toPath()));
		// "AT Z" arrives as one quoted argument, so a reset string with a space is not split into
		// two.
		assertTrue(calls, calls.contains("SADialer CreateConfig x x x\nSADialer Connect x x \"AT Z\" \"x\" "));
	}
}
