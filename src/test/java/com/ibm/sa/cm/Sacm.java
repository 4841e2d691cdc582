package com.ibm.sa.cm;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.SdrServer;

/**
 * Test helper: SACM started from its main in a child JVM on a copy of cfg/ in a temporary folder,
 * talked to as a gateway over a socket.
 */
public class Sacm {

	public final File dir;
	public final File cfg;
	public final File logDir;
	public final File posts;
	/**
	 * Picked when the object is made, so every test gets its own port.
	 */
	public final int port = freePort();
	public Process process;
	public HttpsServer sdr;
	public int sdrPort;
	public List<String> options = new ArrayList<String>();
	/**
	 * Ports already handed out in this JVM. A port released by its probe socket could otherwise be
	 * returned twice before anyone binds it.
	 */
	private static final Set<Integer> used = new HashSet<Integer>();

	public Sacm() throws Exception {
		dir = Files.createTempDirectory("sacm").toFile();
		cfg = new File(dir, "cfg");
		logDir = new File(dir, "log");
		posts = new File(dir, "posts");
		logDir.mkdirs();
		new File(cfg, "sdr").mkdirs();
		// Only these files are copied from cfg/. dialer.cfg is not, and set() creates it when a
		// test needs it. BinDir then points SACM at the stub helpers.
		for (String name : new String[] { "sacm.cfg", "sacmdef.cfg", "download.cfg", "sacm.jks", "sdrtrust.jks",
				"sdr/version.txt", "sdr/sacm.img" })
			Files.copy(new File("cfg", name).toPath(), new File(cfg, name).toPath());
		set("sacmdef.cfg", "BinDir", new File("stubs/bin").getAbsolutePath());
	}

	/** A free port that was not handed out before in this JVM. */
	public static synchronized int freePort() {
		while (true) {
			// Port 0 lets the system choose one. The socket closes at once, so the port is only
			// very likely still free when it is used.
			try (ServerSocket s = new ServerSocket(0)) {
				if (used.add(s.getLocalPort()))
					return s.getLocalPort();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Sets key = value in a file of the copied cfg, adding the line when missing. */
	public void set(String file, String key, String value) throws Exception {
		File f = new File(cfg, file);
		List<String> lines = f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
		boolean found = false;
		for (int i = 0; i < lines.size(); i++) {
			// The key is the trimmed text before the first '='. Every matching line is replaced,
			// and a missing key is appended as a new line.
			if (lines.get(i).split("=")[0].trim().equals(key)) {
				lines.set(i, key + " = " + value);
				found = true;
			}
		}
		if (!found)
			lines.add(key + " = " + value);
		Files.write(f.toPath(), lines);
	}

	public String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(cfg, file).toPath()));
	}

	public String log() throws Exception {
		return new String(Files.readAllBytes(new File(logDir, "sacm.log").toPath()));
	}

	/** Starts the SDR stand-in on a free port and points sacm.cfg, sacmdef.cfg and download.cfg at it. */
	public String startSdr(String host) throws Exception {
		sdrPort = freePort();
		sdr = SdrServer.start(sdrPort, "stubs/sdr.jks", posts, new File(cfg, "sdr"));
		// Both SDR servers point to the same test server, so whichever one CMConf picks reaches
		// it.
		String url = "https://" + host + ":" + sdrPort;
		set("sacm.cfg", "SdrServer1", url + "/ServiceDirector");
		set("sacm.cfg", "SdrServer2", url + "/ServiceDirector");
		set("sacmdef.cfg", "DownloadCfgUrl", url + "/version.txt");
		set("download.cfg", "AIXSACMIMAGE", url + "/sacm.img");
		return url;
	}

	/**
	 * Runs SACM's main with these arguments in a child JVM and waits until it listens or ends: until its accept
	 * loop is logged, since a connection made earlier can meet the socket of its port check, which is closed.
	 */
	public Process start(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("-DconfigDir=" + cfg);
		cmd.add("-DlogDir=" + logDir);
		cmd.addAll(options);
		cmd.add("com.ibm.sa.cm.server.SACM");
		for (String a : args)
			cmd.add(a);
		// stderr is merged into sacm.out. Writing to a file means the child never blocks on a full
		// pipe.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, "sacm.out"));
		// The SADialer stub records its calls in this test's dialer.log.
		pb.environment().put("SADIALER_LOG", new File(dir, "dialer.log").getPath());
		process = pb.start();
		File log = new File(logDir, "sacm.log");
		// Also ends when the child exits early, as with a usage error or a busy port.
		while (process.isAlive() && !(log.exists() && log().contains("is waiting for connections")))
			Thread.sleep(100);
		return process;
	}

	public Process start() throws Exception {
		return start("" + port);
	}

	public String output() throws Exception {
		return new String(Files.readAllBytes(new File(dir, "sacm.out").toPath()));
	}

	/** Sends a gateway POST and returns all that comes back until SACM closes the socket. */
	public String post(String transType, String headers, String body) throws Exception {
		// ISO-8859-1 maps every byte to one char, so any reply byte survives the conversion.
		return new String(send(new Socket("localhost", port),
				("POST /sacm HTTP/1.0\r\nTRANSTYPE: " + transType + "\r\n" + headers + "\r\n" + body).getBytes()),
				"ISO-8859-1");
	}

	public static byte[] send(Socket s, byte[] request) throws Exception {
		try {
			// A read timeout of 60 seconds fails the test instead of hanging when SACM never
			// closes the socket.
			s.setSoTimeout(60000);
			OutputStream out = s.getOutputStream();
			out.write(request);
			out.flush();
			return readAll(s.getInputStream());
		} finally {
			s.close();
		}
	}

	public static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		// Reads until end of stream, so the reply ends when SACM closes the socket.
		while ((n = in.read(b)) > 0)
			all.write(b, 0, n);
		return all.toByteArray();
	}

	public void stop() throws Exception {
		if (process != null) {
			// Waits for the child to end, so its port and files are released before the next test.
			process.destroy();
			process.waitFor();
		}
		if (sdr != null)
			sdr.stop(0);
	}
}
