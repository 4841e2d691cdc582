package com.ibm.sa.cm.util.log;

import com.ibm.sa.cm.util.cfg.CMConf;
import com.ibm.sa.cm.util.trans.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

/**
 * This class is the log of the Connection Manager.
 * Lines go to logDir/sacm.log once a Log object is made,
 * to standard output before that.
 * Debug lines are written only when debug is switched ON.
 */
public class Log {

	/** directory of sacm.log, set before the Log object is made */
	public static String logDir = "tmp";

	private static final String LOGNAME = "sacm.log";

	private static PrintStream out;

	private static boolean debug = false;

	/**
	 * Constructor : opens logDir/sacm.log for appending
	 * @exception IOException
	 */
	public Log() throws IOException {
		open();
	}

	private static synchronized void open() throws IOException {
		// Appends rather than truncating, and the stream flushes on every println.
		out = new PrintStream(new FileOutputStream(new File(logDir, LOGNAME), true), true);
	}

	/**
	 * Debug lines are written when either value is ON
	 * @param launchValue the -DlogDebug value
	 * @param cfgValue the Debug setting of sacm.cfg
	 */
	public static void setDebug(String launchValue, String cfgValue) {
		// Either value turns debug on. A null value counts as off, since equalsIgnoreCase(null) is
		// false.
		debug = "ON".equalsIgnoreCase(launchValue) || "ON".equalsIgnoreCase(cfgValue);
	}

	/**
	 * Archives sacm.log when it is larger than CMConf.SACMLOGLIMIT KB
	 * and goes on in a new sacm.log
	 * @exception IOException
	 */
	public static synchronized void archiveLogs() throws IOException {
		// Does nothing before a Log object exists. The limit is in kilobytes, so SACMLOGLIMIT 1
		// archives once sacm.log passes 1024 bytes.
		if (out == null || new File(logDir, LOGNAME).length() <= CMConf.SACMLOGLIMIT * 1024L)
			return;
		// The stream is closed first and reopened in finally, so logging goes on in a sacm.log
		// even when archiving fails.
		out.close();
		try {
			IOUtil.archiveFile(logDir, logDir, LOGNAME);
		} finally {
			open();
		}
	}

	public static void debug(String msg) {
		if (debug) write("DEBUG", msg, null);
	}

	public static void debug(String msg, String detail) {
		if (debug) write("DEBUG", msg, detail);
	}

	public static void debug(String msg, Throwable t) {
		if (debug) write("DEBUG", msg, t);
	}

	public static void message(String msg) {
		write("INFO", msg, null);
	}

	public static void message(String msg, String detail) {
		write("INFO", msg, detail);
	}

	public static void message(String msg, Throwable t) {
		write("INFO", msg, t);
	}

	public static void error(String msg) {
		write("ERROR", msg, null);
	}

	public static void error(String msg, String detail) {
		write("ERROR", msg, detail);
	}

	public static void error(String msg, Throwable t) {
		write("ERROR", msg, t);
	}

	private static synchronized void write(String level, String msg, Object detail) {
		// Synchronized like archiveLogs, so no line is written while the stream is closed and
		// reopened.
		PrintStream ps = (out != null) ? out : System.out;
		ps.println(new Date() + " " + level + " [" + Thread.currentThread().getName() + "] " + msg
				+ ((detail != null) ? " " + detail : ""));
		// A Throwable appears twice: its toString on the line, then its stack trace below it.
		if (detail instanceof Throwable)
			((Throwable) detail).printStackTrace(ps);
	}
}
