package com.ibm.sa.cm.util.dial;

import com.ibm.sa.cm.util.log.Log;
import com.ibm.sa.cm.util.trans.ExecCommand;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * <p>Description: Dialer implementation for Linux</p>
 * 
 */
public class LinuxDialer implements PPPDialer {

	private static final String WVPROP = "/usr/svcagent/cm/cfg/wvdialconf.cfg";
	private static final String SACMCFG = "/usr/svcagent/cm/cfg/sacm.cfg";
	static String WVDIAL_CMD = "/usr/bin/wvdial";
	private String WVLOG = null;
	private String CONNECTWAITTIME = null;
	/**
	 * Liveness means "ifconfig ppp0" exits with 0; routes below are also tied to ppp0.
	 */
	private static String ALIVE_CMD = "ifconfig ppp0";
	private static String DISCONNECT_CMD = "kill -15 ";
	String SALABEL = "";
	FileWriter wvlog_fw = null;
	PrintWriter wvlog_pw = null;

	public String errmsg = "";
	public Dial dial_;
	NetInfo net_;
	/**
	 * Static and shared across instances. Set by the thread in connect() and read by wvlog().
	 */
	static Process wvp_;
	WVDialConf wv;

	/**
	 * Constructor
	 */
	public LinuxDialer(Dial dial_) {
		// Initialization failures are logged and swallowed; fields after the failing step stay
		// null.
		this.dial_ = dial_;
		try {
			do_initialize();
		} catch (Exception e) {
			Log.error("LinuxDialer(Dial) failed.", e);
		}
	}

	/**
	 * perform initial setup via method calls
	 * 
	 * @throws DialException --
	 *             WVDialConf cannot initialize
	 */
	private void do_initialize() throws DialException {
		net_ = new NetInfo();
		Properties wvdialprp = new Properties();
		try {
			FileInputStream wvin = new FileInputStream(WVPROP);
			try {
				wvdialprp.load(wvin);
			} finally {
				wvin.close();
			}

		} catch (Exception e) {
			errmsg = "Initialization failed; couldn't find or open file "
					+ WVPROP;
			Log.error("LinuxDialer.do_initialize()", errmsg);
			throw new DialException(DialException.ERROR, errmsg);
		}

		// CONNECTWAITTIME is in milliseconds. SALABEL is passed as wvdial's argument.
		WVLOG = wvdialprp.getProperty("WV_LOG_FILE");
		CONNECTWAITTIME = wvdialprp.getProperty("CONNECTWAITTIME");
		SALABEL = wvdialprp.getProperty("SALABEL");

		wv = new WVDialConf();
		try {
			wv.initialize();
			wv.enable();

			// used by wvlog()
			wvlog_fw = new FileWriter(WVLOG, true); // append
			wvlog_pw = new PrintWriter(wvlog_fw);	

		} catch (DialException de) {
			throw de;
		} catch (IOException ioe) {
			errmsg = "Problem opening " + WVLOG;
			Log.error("LinuxDialer:do_initialize(): ", ioe);
			throw new DialException(DialException.ERROR, errmsg);
		}
		Log.message("--> LinuxDialer initialized.");
	}

	/**
	 * sets dialer configuration.
	 * 
	 * @param p_dial -
	 *            Dialer configuration.
	 * @throws DialException if Dialer configuration is invalid.
	 */
	public void setDial(Dial p_dial) throws Exception {
		dial_ = p_dial;
		if ((dial_ == null) || !phoneGood(dial_.phone1)) {
			errmsg = "Invalid dialer configuration.";
			Log.error("LinuxDialer:setDial(): " + errmsg);
			throw new DialException(DialException.INVALID_VALUES, errmsg);
		}
	}

	/**
	 * Returns the Dial instance.
	 */
	public Dial getDial() {
		return dial_;
	}

	public String getErrorMessage() {
		return errmsg;
	}

	/**
	 * Dials the secondary phone number on even attempts when it is set,
	 * otherwise the first phone number.
	 * @throws DialException --
	 *            connection could not be established.
	 */
	public void dial() throws DialException {
		String phoneno = dial_.phone1;

		// Nothing is done while ppp0 is already up.
		if (!isAlive()) {
			if (phoneGood(dial_.phone2)) {
				if ((dial_.curAttempt % 2) == 0) {
					// Uses secondary phone number
					phoneno = dial_.phone2;
				}
			}
			Log.message("--> Attempting number: " + phoneno);
			connect(phoneno);
			// Liveness is checked once, after the fixed wait. If ppp0 is not up by then, the
			// attempt fails and wvdial is killed.
			if (!isAlive()) {
				try {
					wvlog_pw.flush();
					wvlog_fw.flush();
					disconnect();
				} catch (Exception e) {
				}
				String msg = ("Check "
						+ WVLOG
						+ " on the Connection Manager for more details.");
				Log.error("LinuxDialer:dial(): ", msg);
				throw new DialException(DialException.FAILEDTODIAL, msg);
			}
		}
	}

	/**
	 * Updates the wvdial configuration and starts wvdial.
	 */
	private void connect(String phoneno) {
		
		try {
			wv.update(dial_, phoneno);
		} catch (DialException de) {
			// update failures are ignored
		}

		// wvdial starts on its own thread; an exec failure only sets errmsg.
		new Thread() {
			public void run() {
				try {
					String wvdialcmd = WVDIAL_CMD + " " + SALABEL;
					Log.message("--> Executing: " + wvdialcmd);
					wvp_ = Runtime.getRuntime().exec(wvdialcmd);
				} catch (Exception e) {
					errmsg = "LinuxDialer:connect(1) failed.";
					Log.error("LinuxDialer:connect(1): ", e);

				}
			}
		}.start();

		/*
		 * here, we give wvdial a chance to establish a connection before
		 * returning to the caller
		 */
		try {
			// Example: "30000" waits 30 seconds.
			Thread.sleep(new Integer(CONNECTWAITTIME).intValue());
		} catch (Exception e) {
			// a missing or invalid wait time skips the wait
		}
	}

	/**
	 * Sets up routing on the network.
	 * @throws DialException --
	 *             Gateway not established or route failed.
	 */
	public void setNetwork() throws Exception {
		URL h1 = null;
		URL h2 = null;
		Log.debug("LinuxDialer setting networks.");

		if (!isAlive()) {
			errmsg = "Unable to setup routes dialer not alive.";
			Log.error("LinuxDialer:setNetwork() ", errmsg);
			throw new DialException(DialException.ERROR, errmsg);
		}

		try {

			Properties mycfg = new Properties();

			FileInputStream cfgin = new FileInputStream(SACMCFG);
			try {
				mycfg.load(cfgin);
			} finally {
				cfgin.close();
			}
			String sdr1 = mycfg.getProperty("SdrServer1");
			String sdr2 = mycfg.getProperty("SdrServer2");
			// A missing property gives new URL(null), which throws and is reported as a
			// DialException.
			h1 = new URL(sdr1);
			h2 = new URL(sdr2);

		} catch (Exception e) {
			errmsg = "Error setting routes.";
			Log.error("LinuxDialer:setNetwork() ", e);
			throw new DialException(DialException.ERROR, errmsg);
		}

		Log.debug("h1 = " + h1.getHost());
		Log.debug("h2 = " + h2.getHost());
		try {
			String route_add1;
			int rc1 = -1;			
			// If the first route fails, the second is not attempted; errmsg names the failing
			// command.
			route_add1 = "route add -host " + h1.getHost() + " ppp0";
			rc1 = ExecCommand.executeRC(route_add1);
			if (rc1 != 0) {
				errmsg = "Failed to create route: " + route_add1;
				// The empty message only reaches the catch below, which rethrows with errmsg.
				throw new DialException(DialException.ERROR, "");
			}

			String route_add2;
			int rc2 = -1;
			route_add2 = "route add -host " + h2.getHost() + " ppp0";
			rc2 = ExecCommand.executeRC(route_add2);
			if (rc2 != 0) {
				errmsg = "Failed to create route: " + route_add2;
				throw new DialException(DialException.ERROR, "");
			}

		} catch (Exception e) {
			Log.error("LinuxDialer:setNetwork() ", errmsg);
			throw new DialException(DialException.ERROR, errmsg);
		}
	}

	/**
	 * Shuts down the Linux dialing process.
	 */
	public synchronized void disconnect() throws Exception {
		int rc = -1;
		String wvpid = getPID();
		Log.debug("LinuxDialer PID = " + wvpid);

		if (wvpid != null) {
			try {
				// kill -15 sends SIGTERM.
				rc = ExecCommand.executeRC(DISCONNECT_CMD + wvpid);
				if (rc != 0) {
					errmsg = "Dialer process not active.";
					Log.error("LinuxDialer:disconnect()" + errmsg);
				} else {
					Log.message("--> LinuxDialer disconnected.");
				}

				// copy wvdial output to the log file
				wvlog();
				wvlog_pw.flush();
				wvlog_fw.flush();

			} catch (InterruptedException e) {
				errmsg = "wvdial interrupted.";
				Log.error("LinuxDialer:disconnect()" + errmsg, e);
				throw new DialException(DialException.ERROR, errmsg);
			}
		} else {
			Log.message("--> LinuxDialer disconnect failed. PID not found.");
		}
	}

	/**
	 * Check to see if connection exists.
	 */
	public synchronized boolean isAlive() {
		// An exception leaves rc at -1, which reports not alive.
		int rc = -1;
		boolean alive = false;

		try {
			rc = ExecCommand.executeRC(ALIVE_CMD);
		} catch (Exception e) {
			Log.error("LinuxDialer:isAlive()", e);
		}

		if (rc == 0) {
			alive = true;
		}
		return alive;
	}

	/**
	 * find wvdial process so it can be killed with "kill -15 [PID]"
	 * @return the PID of wvdial which can be used to kill it with "kill -15 [PID]",
	 *         or null if no wvdial process is found
	 */
	private String getPID() {
		String wvdial;
		String pid;
		Process ps;
		String ro;
		wvdial = null;
		pid = null;
		ps = null;
		ro = null;
		int field = 0;

		// "ps -ef" columns are UID PID PPID C STIME TTY TIME CMD. Field 7 is the first word of CMD
		// and must equal WVDIAL_CMD exactly.
		String[] psCommand = { "ps", "-ef" };
		String line = null;

		try {
			ps = Runtime.getRuntime().exec(psCommand);
		} catch (Exception x) {
			Log.error("LinuxDialer:getPID()", x);
		}

		// now parse command output
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(ps
					.getInputStream()));
			while ((line = br.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(line);
				field = 0;
				while (st.hasMoreTokens()) {

					if (field == 0) {
						// only processes owned by root
						ro = st.nextToken().trim();
						if (!ro.equals("root")) {
							continue;
						}
					} else if (field == 1) {
						pid = st.nextToken();
					} else if (field == 7) {
						wvdial = st.nextToken().trim();
						if (wvdial.equals(WVDIAL_CMD)) {
							return pid;
						}
					} else {
						st.nextToken();
					}
					field++;
				}
			}
			ps.waitFor();
		} catch (Exception x) {
			Log.error("LinuxDialer:getPID()", x);
		}

		return null;
	}

	/**
	 * write wvdial log to the local wvdial log file
	 */
	private void wvlog() {
		Date now;
		String wvoutput;
		try {
			BufferedReader in;
			in = new BufferedReader(new InputStreamReader(wvp_.getErrorStream()));
			now = new Date();
			// Each dump starts with blank lines and a timestamp.
			wvlog_pw.println("\n\n" + now.toString());
			while ((wvoutput = in.readLine()) != null) {
				wvlog_pw.println(wvoutput);
			}
		} catch (Exception e) {
			Log.debug("Problem writing to " + WVLOG);
		}
	}

	/**
	 * This method is used to verify that the dial object has a good phone
	 * number.
	 * @param phone
	 * @return true if phone is good and false otherwise.
	 */
	private boolean phoneGood(String phone) {
		if ((phone == null) || phone.trim().equals("")) {
			return false;
		}
		return true;
	}

} // end class declaration
