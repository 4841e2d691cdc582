/*
 * Tests the configuration and logging classes inside the test JVM itself. It covers
 * ConfigManager's key = value parsing, loadConfigs filling CMConf, DownloadConf and DialerConf
 * from configDir, and reloading only the files newer than the last load. It also covers Log
 * archiving past SACMLOGLIMIT, CMConf.getSdrServer's choice of server, and compareLppLevels. The
 * tests set static fields such as configDir, logDir, SACMLOGLIMIT and the SDRSERVER values, so
 * that state is shared between them.
 */
package com.ibm.sa.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.sa.cm.util.cfg.CMConf;
import com.ibm.sa.cm.util.cfg.ConfigManager;
import com.ibm.sa.cm.util.cfg.DialerConf;
import com.ibm.sa.cm.util.cfg.DownloadConf;
import com.ibm.sa.cm.util.log.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * The rules the configuration and the background work rest on.
 */
public class ConfigTest {

	/**
	 * Writes the text as the named file in dir, replacing any file already there, and returns that
	 * file.
	 */
	private static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	@Test
	public void keyValueFilesAreRead() throws Exception {
		File dir = Files.createTempDirectory("cfg").toFile();
		// The comment, the section header and the blank line give no entries, so only two keys
		// remain. Keys and values are trimmed, and a value keeps any '=' or '?' that comes after
		// the first '='.
		Properties p = ConfigManager.getProperties(write(dir, "a.cfg",
				"# comment = no\n[Section]\n\n  SdrServer1  =  https://h/x?a=b  \nEmpty =\n").getPath());
		assertEquals(2, p.size());
		assertEquals("https://h/x?a=b", p.getProperty("SdrServer1"));
		assertEquals("", p.getProperty("Empty"));

		ConfigManager.configDir = dir.getPath();
		write(dir, "sacm.cfg", "SdrServer1 = https://sdr/one\n");
		write(dir, "download.cfg", "AIXSACMIMAGE = https://h/img?a=b\n");
		write(dir, "dialer.cfg", "# dialer\nPhone1 = 555 1234\n");
		// A last-load time of 0 makes every file count as changed, so loadConfigs reads all three.
		ConfigManager.setLastModTime(0);
		new ConfigManager().loadConfigs();
		assertEquals("https://sdr/one", CMConf.SDRSERVER1);
		assertEquals("https://h/img?a=b", DownloadConf.AIXSACMIMAGE);
		assertEquals("555 1234", DialerConf.get().phone1);
	}

	@Test
	public void onlyFilesChangedSinceTheLastLoadAreReadAgain() throws Exception {
		File dir = Files.createTempDirectory("cfg").toFile();
		ConfigManager.configDir = dir.getPath();
		File sacm = write(dir, "sacm.cfg", "SdrServer1 = https://sdr/one\n");
		File download = write(dir, "download.cfg", "AIXSACMIMAGE = https://h/one\n");
		ConfigManager.setLastModTime(0);
		ConfigManager cm = new ConfigManager();
		cm.loadConfigs();

		long now = System.currentTimeMillis();
		write(dir, "sacm.cfg", "SdrServer1 = https://sdr/two\n");
		// sacm.cfg is dated a minute ahead and download.cfg a minute back, so the second
		// loadConfigs picks up only the new SdrServer1 and keeps the old image URL.
		sacm.setLastModified(now + 60000);
		write(dir, "download.cfg", "AIXSACMIMAGE = https://h/two\n");
		download.setLastModified(now - 60000);
		cm.loadConfigs();
		assertEquals("https://sdr/two", CMConf.SDRSERVER1);
		assertEquals("https://h/one", DownloadConf.AIXSACMIMAGE);
	}

	@Test
	public void logIsArchivedPastItsLimit() throws Exception {
		File dir = Files.createTempDirectory("log").toFile();
		Log.logDir = dir.getPath();
		// Opening the Log gives archiveLogs a stream to close; with no stream open, archiveLogs
		// returns at once.
		new Log();
		CMConf.SACMLOGLIMIT = 1;
		// The log is still under 1 KB, so nothing is archived and the folder holds only sacm.log.
		Log.archiveLogs();
		assertEquals(1, dir.list().length);
		// Each message is 55 characters before its date and level prefix, so 20 of them pass 1024
		// bytes.
		for (int i = 0; i < 20; i++)
			Log.message("a line of some length to pass the limit of one kilobyte");
		Log.archiveLogs();
		Log.message("after the archive");
		// The archived file and a new sacm.log, which holds only the line written after the
		// archive.
		assertEquals(2, dir.list().length);
		String log = new String(Files.readAllBytes(new File(dir, "sacm.log").toPath()));
		assertTrue(log, log.contains("after the archive") && !log.contains("a line"));
	}

	@Test
	public void sdrServerRedirectFirstThenAlternates() {
		CMConf.SDRSERVER1 = "https://one";
		CMConf.SDRSERVER2 = "https://two";
		// With no redirect, the choice is between SDRSERVER1 and SDRSERVER2, and successive calls
		// alternate, so the third call equals the first.
		CMConf.SDRSERVERREDIRECT = "";
		String first = CMConf.getSdrServer();
		String second = CMConf.getSdrServer();
		assertNotEquals(first, second);
		assertTrue(first.equals("https://one") || first.equals("https://two"));
		assertTrue(second.equals("https://one") || second.equals("https://two"));
		assertEquals(first, CMConf.getSdrServer());
		// A redirect is trimmed and returned on every call, ahead of both servers.
		CMConf.SDRSERVERREDIRECT = " https://moved ";
		assertEquals("https://moved", CMConf.getSdrServer());
		assertEquals("https://moved", CMConf.getSdrServer());
		// Reset because CMConf is static and shared with the other tests.
		CMConf.SDRSERVERREDIRECT = "";
	}

	@Test
	public void lppLevels() {
		assertEquals(-1, ConfigManager.compareLppLevels("5.3", "5.2.0.10"));
		assertEquals(0, ConfigManager.compareLppLevels("5.3", "5.3.0.10"));
		assertEquals(1, ConfigManager.compareLppLevels("5.3", "6.1.0.0"));
	}
}
