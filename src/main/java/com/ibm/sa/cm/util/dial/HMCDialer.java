package com.ibm.sa.cm.util.dial;

import com.ibm.sa.cm.util.cfg.CMConf;
import com.ibm.sa.cm.util.cfg.CMDefConf;
import com.ibm.sa.cm.util.cfg.DownloadConf;
import com.ibm.sa.cm.util.log.Log;
import com.ibm.sa.cm.util.trans.ExecCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * HMCDialer implements PPPDialer by driving the SADialer helper program.
 */
public class HMCDialer implements PPPDialer {
	/**
	 * Returns the Dial instance.
	 */
	public Dial getDial() {
		return dial_;
	}

	/**
	 * Dialer configuration
	 */
	public Dial dial_;
	NetInfo net_;

	/**
	 * executeNoWait trims the trailing space; buildCmdString keeps it, giving two spaces before
	 * the first argument.
	 */
	public static String SUPERCAT = CMDefConf.BINDIR + "supercat ";
	public static String CREATELOCK = CMDefConf.BINDIR + "CreateTTYLock ";
	private static String DIALER = CMDefConf.BINDIR + "SADialer ";
	private static String CHECKBAUD = CMDefConf.BINDIR + "baud ";
	String[] routes = new String[6];
	private static final int ERROR = 1;
	private String errmsg_ = "";

	/**
	 * Static, so every HMCDialer instance shares one dialer process and one alive flag.
	 */
	static Process pppd_;
	static boolean alive_ = false;

	public HMCDialer() {
	}

	/**
	 * sets dialer configuration.
	 * 
	 * @param p_dial
	 *            - Dialer configuration.
	 * @throws DialException
	 *             if Dialer configuration is invalid.
	 */
	public void setDial(Dial p_dial) throws Exception {
		dial_ = p_dial;
		if ((dial_ == null) || !phoneGood(dial_.phone1)) {
			errmsg_ = "Invalid dialer configuration.";
			Log.error("LinuxDialer:setDial(): " + errmsg_);
			throw new DialException(DialException.INVALID_VALUES,
					errmsg_);
		}
	}

	/**
	 * Constructor
	 * 
	 * @param dial_
	 *            dialer configuration
	 */
	public HMCDialer(Dial dial_) {
		this.dial_ = dial_;
		Log.debug(SUPERCAT);
	}

	/**
	 * Constructor
	 * 
	 * @param hashtable
	 *            dialer configuration
	 */
	public HMCDialer(Hashtable hashtable) {
		dial_ = fillWith(hashtable);
	}

	private Dial fillWith(Hashtable hashtable) {
		return null;
	}

	private void initialize() {
		net_ = new NetInfo();
	}

	private String findBaud() {
		return null;
	}

	private void addPAPUser() {
	}

	private void startPPP() {
	}

	private NetInfo getNetworkInfo() {
		return net_;
	}

	private int createConfigs() {
		return execute(DIALER, new String[] {
				"CreateConfig",
				dial_.account,
				dial_.userid, dial_.passwd });
	}

	private int setRoutes(String ip, String pppinterface) {
		if ((ip != null) && !ip.trim().equals("")) {
			return execute(DIALER, new String[] { "AddRoute", ip,
					pppinterface });
		} else {
			// Returns 9 without running anything when ip is null or blank.
			return 9;
		}
	}

	/**
	 * Any exception while running the command is reported as ERROR (1), so callers only see a
	 * nonzero code.
	 */
	private int execute(String cmd, String[] args) {
		try {
			return ExecCommand.executeRC(buildCmdString(cmd, args));
		} catch (Exception e) {
			return ERROR;
		}
	}

	private Process executeNoWait(String cmd, String[] args) {
		try {
			String[] cmdarray = new String[args.length + 1];
			cmdarray[0] = cmd.trim();
			for (int i = 0; i < args.length; i++) {
				cmdarray[i + 1] = args[i].trim();
			}
			return ExecCommand.executeNoWait("igndialer", cmdarray);
		} catch (Exception e) {
			return null;
		}
	}

	private String buildCmdString(String cmd, String[] args) {
		StringBuffer sb = new StringBuffer(cmd);
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				sb.append(" ").append(quoteIfNecessary(args[i].trim()));
			}
		}
		return sb.toString();
	}

	private String quoteIfNecessary(String tocheck) {
		if (tocheck.indexOf(" ") != -1) {
			return "\"" + tocheck.trim() + "\"";
		} else {
			return tocheck.trim();
		}

	}

	public void dial() throws DialException {
		// If dialer is alive just return
		if (alive_) {
			return;
		}

		// alive_ is set before connecting so a repeated dial() returns at once; cleanup() clears
		// it.
		alive_ = true;
		// initialize
		initialize();

		// Connect to service
		connect();
		// get HMC ip address and
		// store interface connect created
		try {
			// Blocks reading the dialer output until a "remote" line or end of stream. On an I/O
			// error the dialer is disconnected, and the check below then throws.
			net_.pppif = getPPPInterface();
		} catch (IOException e1) {
			Log.error("HMCDialer:dial()", e1);
			try {
				disconnect();
			} catch (Exception e) {
				Log.error("HMCDialer:dial()", e);
			}
		}

		// If unsuccessful
		if ((net_.pppif == null) || (net_.gateway == null) || (pppd_ == null)) {
			try {
				disconnect();
			} catch (Exception e) {
			}
			throw new DialException(-1, errmsg_);
		} else {
			errmsg_ = "";
		}
	}

	public void setNetwork() throws Exception {
		// Routes are only added while a connection exists.
		if ((net_.pppif == null) || (net_.gateway == null) || (pppd_ == null)) {
			try {
				disconnect();
			} catch (Exception e) {
			}
			throw new DialException(-1,
					errmsg_);
		}
		Log.debug(" Interface = " + net_.pppif);
		// Fixed slots: unset or malformed URLs become null, and duplicates are nulled so each host
		// gets one route.
		routes = new String[6];
		routes[0] = parseHostFromURL(CMConf.SDRSERVER1);
		routes[1] = parseHostFromURL(CMConf.SDRSERVER2);
		routes[2] = parseHostFromURL(CMConf.SDRSERVERREDIRECT);
		routes[3] = parseHostFromURL(CMDefConf.DOWNLOADCFGURL);
		// We want to open a route to the AIXSAgateway and AIXSAcm
		routes[4] = parseHostFromURL(DownloadConf.AIXSAGATEWAYIMAGE);
		routes[5] = parseHostFromURL(DownloadConf.AIXSACMIMAGE);
		removeDupValues(routes);
		addRoutes();
	}

	/**
	 * Returns null for a null, blank or malformed URL.
	 */
	public String parseHostFromURL(String url_str) {
		if (url_str == null || url_str.trim().equals("")) {
			return null;
		}
		try {
			URL temp = new URL(url_str);
			return temp.getHost();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public void addRoutes() {
		for (int i = 0; i < routes.length; i++) {
			if (routes[i] != null) {
				int rc = setRoutes(routes[i], net_.pppif);
				Log.debug("Route add " + routes[i] + " - " + net_.pppif
						+ " rc = " + rc);
			}
		}
	}

	/**
	 * Keeps the first occurrence, using exact string comparison. Example: {"a","b","a",null}
	 * becomes {"a","b",null,null}.
	 */
	public void removeDupValues(String[] ips) {
		// remove duplicate values
		for (int i = 0; i < ips.length; i++) {
			if (ips[i] != null) {
				for (int k = i + 1; k < ips.length; k++) {
					if (ips[k] != null && ips[i].equals(ips[k])) {
						ips[k] = null;
					}
				}
			}
		}
	}

	public void disconnect() throws Exception {

		// The Disconnect return code is ignored; the process is destroyed and routes removed
		// regardless.
		execute(DIALER, new String[] { "Disconnect" });
		if (pppd_ != null) {
			pppd_.destroy();
		}
		cleanup();

	}

	/**
	 * Deletes the routes to dial_.routeip1 and, if set, routeip2, then clears alive_. Also run by
	 * the watcher thread when the dialer process exits.
	 */
	final void cleanup() {
		execute(DIALER, new String[] { "DelRoute", dial_.routeip1 });
		if (dial_.routeip2 != null) {
			execute(DIALER, new String[] { "DelRoute", dial_.routeip2 });
		}
		alive_ = false;
	}

	/**
	 * This method checks if the dialer is alive.
	 * 
	 * @return true if dialer is operational and false otherwise.
	 */
	public boolean isAlive() {
		return alive_;
	}

	/**
	 * Create a TTY Lock for the given port
	 * 
	 * @param port
	 */
	public int createTTYLockForHSC(String port) {
		// Translate port name
		if (port.indexOf("/") < 0) {
			// A bare name such as "ttyS0" becomes "/dev/ttyS0"; names containing a slash pass
			// unchanged.
			port = "/dev/" + port;
		}

		return execute(CREATELOCK, new String[] { port });
	}

	/**
	 * Create a TTY Lock based on the Dial configuration
	 * 
	 * @param dial
	 */
	public static int createTTYlockForHSC(Dial dial) {
		HMCDialer dev = new HMCDialer(dial);
		return dev.createTTYLockForHSC(dial.port);

	}

	/**
	 * Starts the dialer process; pppd_ will be null if it cannot be started.
	 * 
	 * @throws DialException
	 *             on initialization error
	 */
	private void connect() throws DialException {
		// Check TTY
		int rc = checkTTY();
		// A TTY error is only recorded; the connection attempt continues.
		if (rc != 0) {
			errmsg_ = " Error in accessing Port " + dial_.port;
		}

		// create new config file
		rc = createConfigs();
		if (rc != 0) {
			// Appends to any port error already recorded.
			errmsg_ += "Failed - Adding PAP User";
			return;
		}
		String phoneperport = dial_.phone1;
		if (dial_.phone2 != null && !dial_.phone2.trim().equals("")) {
			// With phone2 set, even attempts dial phone2 and odd ones phone1. Attempts 1, 2 and 3
			// dial phone1, phone2, phone1.
			if ((dial_.curAttempt % 2) == 0) {
				// Alternate Phone number
				phoneperport = dial_.phone2;
			} else {
				phoneperport = dial_.phone1;
			}
		}
		// reset, init and the phone number are passed wrapped in literal double-quote characters.
		pppd_ = executeNoWait(DIALER, new String[] { "Connect", dial_.port,
				dial_.baud, "\"" + dial_.reset + "\"", "\"" + dial_.init + "\"",
				dial_.dialType, "\"" + phoneperport + "\"" });
		if (pppd_ == null) {
			return;
		}
		// Watcher thread: when the dialer process ends, alive_ is cleared and routes are removed.
		// The finally block does this even if the wait is interrupted.
		new Thread() {
			public void run() {

				try {
					pppd_.waitFor();
					alive_ = false;
				} catch (InterruptedException e) {
					Log.error("HMCDialer:connect()", e);
				} finally {
					alive_ = false;
					cleanup();
				}
			}
		}.start();
	}

	/**
	 * Checks that the TTY port is available for access; currently always
	 * reports success.
	 */
	private int checkTTY() {
		return 0;
	}

	/**
	 * Reads the dialer output for the ppp interface name and the local and
	 * remote addresses.
	 */
	String getPPPInterface() throws IOException {
		String pppinterface = null;
		if (pppd_ == null) {
			return pppinterface;
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(pppd_
				.getInputStream()));
		String line = null;
		// Every output line is appended without a separator and later serves as the exception
		// message.
		errmsg_ = "";
		while ((line = reader.readLine()) != null) {
			System.err.println(" *** " + line);
			errmsg_ += line;

			// Interface name
			if (line.indexOf("Connect:") >= 0) {
				System.err.println("CONNECT " + line);
				StringTokenizer stkn = new StringTokenizer(line);
				if (stkn.hasMoreTokens()) {
					stkn.nextToken();
				}
				if (stkn.hasMoreTokens()) {
					pppinterface = stkn.nextToken();
				}
			}
			// Local address
			else if ((line.indexOf("local") >= 0)) {
				System.err.println("LOCAL " + line);
				StringTokenizer stkn = new StringTokenizer(line);
				if (stkn.hasMoreTokens()) {
					stkn.nextToken();
				}
				if (stkn.hasMoreTokens()) {
					stkn.nextToken();
				}
				if (stkn.hasMoreTokens()) {
					stkn.nextToken();
				}
				if (stkn.hasMoreTokens()) {
					net_.localip = stkn.nextToken();
				}
			}
			// Remote address, used as gateway; ends the reading
			else if ((line.indexOf("remote") >= 0)) {
				System.err.println("REMOTE " + line);
				StringTokenizer stkn = new StringTokenizer(line);
				if (stkn.hasMoreTokens()) {
					stkn.nextToken();
				}
				if (stkn.hasMoreTokens()) {
					stkn.nextToken();
				}
				if (stkn.hasMoreTokens()) {
					stkn.nextToken();
				}
				if (stkn.hasMoreTokens()) {
					net_.gateway = stkn.nextToken();
				}
				// Stops at the first remote line; later output is not read here.
				return pppinterface;
			}
		}
		return pppinterface;
	}

	/**
	 * This method is used to verify that the dial object has a good phone
	 * number.
	 * 
	 * @return true if phone is good and false otherwise.
	 */
	private boolean phoneGood(String phone) {
		if ((phone == null) || phone.trim().equals("")) {
			return false;
		}
		return true;
	}
}
