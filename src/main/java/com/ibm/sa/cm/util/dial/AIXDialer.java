/*
 * Dials a PPP connection on AIX by running external helper programs from CMDefConf.BINDIR, then
 * routes the configured service hosts through the new link. dial() claims the shared alive_ flag
 * and starts PPP with a PAP user through AixPPP. It can optionally check the modem baud, then
 * launches the dialer process without waiting and reads the interface and local address back.
 * setNetwork() must come after a successful dial, since it needs net_.localip to add routes.
 * Teardown comes from disconnect() or from a watcher thread when the process exits.
 */
package com.ibm.sa.cm.util.dial;

import com.ibm.sa.cm.util.cfg.CMConf;
import com.ibm.sa.cm.util.cfg.CMDefConf;
import com.ibm.sa.cm.util.cfg.DownloadConf;
import com.ibm.sa.cm.util.log.Log;
import com.ibm.sa.cm.util.trans.ExecCommand;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class AIXDialer implements PPPDialer {

	public Dial dial_;
	NetInfo net_;

	public static String SUPERCAT = CMDefConf.BINDIR + "supercatcm ";
	public static String CREATELOCK = CMDefConf.BINDIR + "CreateTTYLock ";
	public static String DIALER = CMDefConf.BINDIR + "SAAIXDialer ";

	private static String CHECKBAUD = CMDefConf.BINDIR + "baud ";

	String[] routes = new String[6];
	private static final int ERROR = 1;
	private String errmsg_ = "";
	/**
	 * pppd_ and alive_ are static, so all instances share one dialer process and one busy flag.
	 */
	static Process pppd_;
	private String pid = null;
	static boolean alive_ = false;
	private static AixPPP aixppp_ = null;
	private String initialBaud;  //keep initial baud to restore
	//later..
	private String initialLogin; //ditto, must restore later

	public AIXDialer() {
	}

	/**
	 * dial_ is stored before the check, so it stays set even when the exception is thrown.
	 */
	public void setDial(Dial dial) throws Exception {
		dial_ = dial;
		if (dial_ == null || dial_.phone1 == null
				|| dial_.phone1.trim().equals(""))
			throw new DialException(DialException.INVALID_VALUES,
					" Missing Dialer Configurations");
	}



	public Dial getDial() {
		return dial_;
	}

	public AIXDialer(Dial dial) {
		dial_ = dial;
		Log.debug(SUPERCAT);
	}

	public AIXDialer(Hashtable table) {
		dial_ = fillWith(table);
	}

	private Dial fillWith(Hashtable table) {
		return null;
	}

	/**
	 * Each dial builds a fresh NetInfo and AixPPP from the account, user id and password, then
	 * starts PPP.
	 */
	private void initialize() {
		net_ = new NetInfo();
		aixppp_ = new AixPPP(dial_.account, dial_.userid, dial_.passwd);
		aixppp_.startPPP();
	}

	private String findBaud() {
		return null;
	}
	public String getErrorMessage() {
		return errmsg_;
	}

	private void addPAPUser() throws DialException {
		if (!aixppp_.checkPPP()) {
			throw new DialException(DialException.ERROR,
					"Configure PPP and try again");
		}
		if (aixppp_ != null) {
			aixppp_.addUser();
		}

	}

	private void delPAPUser() {
		if (aixppp_ != null)
			aixppp_.delUser();
	}

	private void startPPP() {
		if (aixppp_ != null)
			aixppp_.startPPP();
	}

	private NetInfo getNetworkInfo() {
		return net_;
	}

	private int createConfigs() {
		return 0;
	}

	private void setDNS(String dns) {
		if (dial_.usedns) {
			if (dns != null && !dns.trim().equals(""))
				execute(DIALER, new String[] { "AddDNS", dns });
			Log.debug(" DNS = " + dns);
		} else
			Log.debug("Not using DNS..");
	}

	private void delDNS(String dns) {
		if (dial_.usedns) {
			if (dns != null && !dns.trim().equals(""))
				execute(DIALER, new String[] { "RemoveDNS", dns });
		}
	}

	/**
	 * A blank address returns 9 without running anything. Otherwise the result is the AddRoute
	 * command's return code.
	 */
	private int setRoutes(String ip, String gateway) {
		if (ip == null || ip.trim().equals(""))
			return 9;
		int rc = execute(DIALER, new String[] { "AddRoute", ip, gateway });
		return rc;
	}

	/**
	 * Any exception, including one from a null argument in buildCmdString, is returned as ERROR
	 * (1).
	 */
	private int execute(String cmd, String[] cmds) {
		try {
			return ExecCommand.executeRC(buildCmdString(cmd, cmds));
		} catch (Exception e) {
			return ERROR;
		}
	}

	// starts the command without waiting for it to finish
	private Process executeNoWait(String cmd, String[] cmds) {
		try {
			return ExecCommand.executeNoWait("igndialer", buildCmdString(cmd, cmds));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Every argument has all its spaces removed. For example, an init string "AT Z" is passed as
	 * "ATZ". A null argument throws, which execute and executeNoWait turn into ERROR or null.
	 */
	private String buildCmdString(String cmd, String[] cmds) {
		StringBuffer buffer = new StringBuffer(cmd);
		if (cmds != null) {
			for (int i = 0; i < cmds.length; i++) {
				buffer.append(" ");
				buffer.append(trim(cmds[i]));
			}
		}
		return buffer.toString();
	}

	//Mutual Exclusion -- make it so that only one Dialing Process can
	//be running
	//at one time.
	public void dial() throws DialException {
		// The test-and-set on alive_ makes a second call return at once while a dial is in
		// progress. The flag is cleared again only when a DialException leaves this method.
		try {
			if (alive_)
				return ;
			alive_ = true;
			initialize();
			connect();

			//get info and verify info
			try {
				net_ = aixppp_.getPPPNetInfo(dial_.port, pppd_);
			} catch (IOException ex) {
				ex.printStackTrace();
				try {
					disconnect();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			// An interface name, a local address and a running process are all required. If pppd_
			// is null because the launch failed, the connection is torn down and the call throws
			// with errmsg_.
			if (net_.pppif == null || net_.localip == null || pppd_ == null) {
				try {
					disconnect();
				} catch (Exception e2) {
				}
				throw new DialException(-1, errmsg_);
			}
			errmsg_ = "";

		} catch (DialException e) {
			alive_ = false;
			throw e;
		}

	}

	/**
	 * It repeats the dial() checks, because routes cannot be added without the local address.
	 */
	public void setNetwork() throws Exception {

		//Add Routes
		if (net_.pppif == null || net_.localip == null || pppd_ == null) {

			try {
				disconnect();
			} catch (Exception e2) {
			}
			throw new DialException(-1, errmsg_);
		}

		Log.debug(" Interface = " + net_.pppif);

		int rc = setRoutes(net_.localip, "127.0.0.1");
		Log.debug("Gateway - Local Route  " + net_.localip + " RC = " + rc);


		//add routes to routes array for cleaning up
		routes = new String[] { parseHostFromURL(CMConf.SDRSERVER1),
				parseHostFromURL(CMConf.SDRSERVER2),
				parseHostFromURL(CMConf.SDRSERVERREDIRECT),
				parseHostFromURL(CMDefConf.DOWNLOADCFGURL),
				parseHostFromURL(DownloadConf.AIXSAGATEWAYIMAGE),				
				parseHostFromURL(DownloadConf.AIXSACMIMAGE)
				};
		// Duplicates are nulled so that each host is routed and later deleted only once. For
		// example, if SDRSERVER1 and SDRSERVER2 name the same host, the second entry becomes null
		// and addRoutes skips it.
		removeDupValues(routes);
		addRoutes();

	} //end of def setNetwork

	public String parseHostFromURL(String url) {
		try {
			if (url == null || url.trim().equals(""))
				return null;
			URL _url = new URL(url);
			return _url.getHost();
		} catch (MalformedURLException mue) {
		}
		return null;

	}
	public void addRoutes() {
		int i = 0;
		int len = routes.length;
		for (i = 0; i < len; i++) {
			if (routes[i] != null) {
				int rc = setRoutes(routes[i], net_.localip);
				Log.debug("Route add " + routes[i] + " - " + net_.localip+ " rc = " + rc);

			}
		}
	}
	// sets later duplicates to null
	public void removeDupValues(String[] toCheck) {
		// Keeps the first occurrence of each value and sets each later equal entry to null.
		int i = 0, j = 0, len = toCheck.length;

		for (i = 0; i < len; i++) {
			if (toCheck[i] == null)
				continue; //already taken care of
			for (j = i + 1; j < len; j++) {
				if (toCheck[j] == null)
					continue;
				if (toCheck[i].equals(toCheck[j]))
					toCheck[j] = null;
			}
		}
	}



	/**
	 * Routes are deleted first, while net_.localip is still known. The dialer is then killed and
	 * the process destroyed before port settings and the PAP user are restored.
	 */
	public synchronized void disconnect() throws Exception {
		cleanupRoutes();
		execute(DIALER, new String[] { "KillDialer" });

		if (pppd_ != null)
			pppd_.destroy();
		cleanup();

	}

	final void cleanup() {
		// The baud and login saved by readTTY are put back only when baud detection was enabled,
		// because only then was the port changed.
		if (dial_.detectBaud) {
			setupTTY(dial_.port, initialBaud, initialLogin);
		}

		delPAPUser();
		alive_ = false;

	}

	//delete the routes added by setNetwork
	final void cleanupRoutes() {
		// This can run both from disconnect() and from the watcher thread once the process ends.
		int i = 0;
		int len = routes.length;
		for (i = 0; i < len; i++) {
			if (routes[i] != null) {
				execute(DIALER, new String[] { "DelRoute", routes[i],
						net_.localip });

			}
		}
		//delete the local route
		execute(DIALER,
				new String[] { "DelRoute", net_.localip, "127.0.0.1" });
	}

	public synchronized boolean isAlive() {
		return alive_;
	}

	public int createTTYLock(String mydev) {
		return 0; //do nothing
	}

	public static int createTTYlockForHSC(Dial d) {
		AIXDialer aixd = new AIXDialer(d);
		return aixd.createTTYLock(d.port);

	}
	/**
	 * The return codes of the steps that ran are added together, and success means the total is 0.
	 * For example, a login rc of 0 and a baud rc of 1 give false. A blank login or baud skips that
	 * step.
	 */
	public boolean setupTTY(String mydev, String baud, String login) {
		int rc = 0;
		if (login != null && !login.trim().equals(""))
			rc = execute(DIALER, new String[] { "LoginTTY", mydev, login });

		//set baud string
		if (baud != null && !baud.trim().equals("")) {
			rc += execute(DIALER, new String[] { "SetupTTY", mydev, baud });
		}

		if (rc == 0)
			return true;
		else
			return false;
	}

	/**
	 * Saves the port's current speed and login attributes so cleanup can restore them. A failed
	 * capture leaves the previous value unchanged.
	 */
	public void readTTY(String mydev) {
		try {
			initialBaud = CaptureBean.captureOutputPipe
				("lsattr -l "+mydev+" -a speed -E |awk '{print $2}' ");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			initialLogin = CaptureBean.captureOutputPipe
				("lsattr -l "+mydev+" -a login -E |awk '{print $2}' ");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Steps run in order: check the port, add the PAP user, detect the baud if enabled, pick a
	 * phone number, launch the dialer, then start a thread that waits for it.
	 */
	private void connect() throws DialException {
		int rc = checkTTY();

		if (rc != 0) {
			errmsg_ = " Error in accessing Port " + dial_.port;
		}


		addPAPUser();
		rc = createConfigs();
		if (rc != 0) {
			errmsg_ = errmsg_ + "Failed - Adding PAP User";
			return;
		}

		//Set Baud
		if (dial_.detectBaud) {
				readTTY(dial_.port);
				if (setupTTY(dial_.port, dial_.baud, "disabled")) {
					Log.debug("(W)setup TTY port "+dial_.port+" "+dial_.baud);
				}
				BaudResult br = null;
				br = new BaudFinder(dial_.baud, dial_.port, dial_.reset,
						dial_.init).findBaud();

				// GOOD, WARNING and UNKNOWN all let dialing go on. Any other status undoes the
				// setup and throws.
				if (!(br.result == Baud.STATUS_GOOD
						|| br.result == Baud.STATUS_WARNING || br.result == Baud.STATUS_UNKNOWN)) {

					cleanup();
					throw new DialException(DialException.ERROR,
							"Error Accessing the modem "+br.toString());
				} else {
					if (br.result == Baud.STATUS_WARNING)
						Log.debug(" Warning  INIT String may be bad, but continuing.  (Baud Detect)"
								+ br.result);
					else if (br.result == Baud.STATUS_GOOD)
						Log.debug(" Found the right BaudRate (Baud Detect)"
								+ br.result);
					else
						Log.debug(" No response from Modem. Still trying to connect (Baud Detect) "
								+ br.result);
				}

		}

		// set phone
		String phone = dial_.phone1;
		// With two numbers, an even curAttempt uses phone2 and an odd one uses phone1. So attempts
		// 1, 2 and 3 dial phone1, phone2 and phone1.
		if (dial_.phone2 == null || dial_.phone2.trim().equals(""))
			phone = dial_.phone1;
		else
			// alternate between the two numbers on each attempt
			if ((dial_.curAttempt % 2) == 0)
				phone = dial_.phone2;
			else
				phone = dial_.phone1;

		//do the connection
		pppd_ = executeNoWait(DIALER, new String[] { "Connect", dial_.account,
				dial_.userid, dial_.port,
				(dial_.reset == null) ? "none" : dial_.reset,
				(dial_.init == null) ? "none" : dial_.init, dial_.dialType,
				phone, CMDefConf.IPV });
		// A failed launch returns quietly here. dial() then finds pppd_ null and reports the
		// error.
		if (pppd_ == null) {
			return;
		}

		// wait for the dialer process and clean up when it ends
				new Thread() {
			// The finally block clears alive_, removes routes and restores the port, even when
			// waitFor is interrupted.
			public void run() {

				try {
					pppd_.waitFor();
					alive_ = false;
				} catch (InterruptedException ex) {
					ex.printStackTrace();
					return;
				} finally {
					alive_ = false;
					cleanupRoutes();
					cleanup();
				}
			};
		}.start();

	}
	/**
	 * "/dev/tty0" becomes "tty0". The result is used only in the error message.
	 */
	private String tty(String localdev) {
		if (localdev == null)
			return "";
		if (localdev.trim().startsWith("/dev/"))
			return localdev.trim().substring(5);
		else
			return localdev.trim();
	}

	private String getTty() {
		return dial_.port;
	}
	// checks the state of the port with lsdev; 0 when it is Available
	private int checkTTY() {

		String results = null;
		try {
			errmsg_ = "";

			// lsdev output such as "tty0 Available ..." gives 0. The result is ERROR for null
			// output, 2 when it is empty, 3 with one token, 4 for Defined, 7 for any other state
			// and 6 when the command throws.
			results = ExecCommand.executeOutput("TTY", "lsdev -Cl " + getTty());
			if (results == null)
				return ERROR;

			errmsg_ = results.trim().equals("") ? tty(getTty()) + " Not Detected By the Command 'lsdev'." : results;

			StringTokenizer tokens = new StringTokenizer(results);
			if (!tokens.hasMoreTokens())
				return 2;

			tokens.nextToken();
			if (!tokens.hasMoreTokens())
				return 3;

			String state = tokens.nextToken();

			if (state.trim().equals("Defined"))
				return 4;
			if (state.trim().equals("Available"))
				errmsg_ = "";
			else
				return 7;

		} catch (Exception e) {
			errmsg_ = "Failed 'lsdev' ";
			return 6;
		}
		return 0;
	}

	/*
	 * remove all spaces
	 */
	private String trim(String str) {
		// Recursively drops every ' ' character, so "a b c" becomes "abc". Tabs and other
		// whitespace are kept.
		int i = str.indexOf(' ');
		if (i == -1) //didn't find it
			return str;

		return str.substring(0, i) + trim(str.substring(i + 1));
	}



} //end class
