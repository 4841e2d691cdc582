package com.ibm.sa.cm.util.dial;

import com.ibm.sa.cm.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

/**
 * <p>Description: Keeps the wvdial configuration that LinuxDialer dials with
 * (wvdial SALABEL), in wvdial's own file /etc/wvdial.conf.</p>
 */
public class WVDialConf {

	private static final String WVPROP = "/usr/svcagent/cm/cfg/wvdialconf.cfg";
	private static final String WVDIALCONF = "/etc/wvdial.conf";
	/**
	 * Set by initialize(); update() builds its section header from it, so initialize() must run
	 * first.
	 */
	private String SALABEL = "";

	/**
	 * Reads the label of the dialer section from wvdialconf.cfg
	 * @throws DialException if the file cannot be read
	 */
	public void initialize() throws DialException {
		Properties wvdialprp = new Properties();
		try {
			FileInputStream wvin = new FileInputStream(WVPROP);
			try {
				wvdialprp.load(wvin);
			} finally {
				wvin.close();
			}
		} catch (Exception e) {
			Log.error("WVDialConf:initialize()", e);
			throw new DialException(DialException.ERROR, "Initialization failed; couldn't find or open file " + WVPROP);
		}
		// A missing SALABEL key gives an empty label rather than an error.
		SALABEL = wvdialprp.getProperty("SALABEL", "");
	}

	/**
	 * Makes sure /etc/wvdial.conf is there to be written
	 * @throws DialException if the file cannot be created
	 */
	public void enable() throws DialException {
		try {
			// createNewFile only creates a missing file and leaves an existing one untouched, so
			// enabling twice keeps the current sections.
			new File(WVDIALCONF).createNewFile();
		} catch (Exception e) {
			Log.error("WVDialConf:enable()", e);
			throw new DialException(DialException.ERROR, "Problem creating " + WVDIALCONF);
		}
	}

	/**
	 * Writes the [Dialer SALABEL] section from the dialer configuration,
	 * keeping the other sections of /etc/wvdial.conf.
	 * @param dial dialer configuration
	 * @param phone the number to dial
	 * @throws DialException if the file cannot be written
	 */
	public void update(Dial dial, String phone) throws DialException {
		// The header must match exactly after trimming, so a header that differs in case or inner
		// spaces is kept as another section.
		String section = "[Dialer " + SALABEL + "]";
		Vector lines = new Vector();
		try {
			BufferedReader in = new BufferedReader(new FileReader(WVDIALCONF));
			String line;
			boolean ours = false;
			while ((line = in.readLine()) != null) {
				// Each header line switches the state. Lines from our header up to the next header
				// of any name are dropped. All other lines, including those before the first
				// header, are kept in order.
				if (line.trim().startsWith("["))
					ours = line.trim().equals(section);
				if (!ours)
					lines.addElement(line);
			}
			in.close();

			// A bare device name gets /dev/ in front, so "ttyS1" becomes "/dev/ttyS1", while
			// "/dev/ttyS1" is kept as it is.
			String port = (dial.port.indexOf("/") < 0) ? "/dev/" + dial.port : dial.port;
			// The file is reopened only after the whole read, since FileWriter truncates it. Our
			// section always goes last, wherever it stood before.
			PrintWriter out = new PrintWriter(new FileWriter(WVDIALCONF));
			for (int i = 0; i < lines.size(); i++)
				out.println(lines.elementAt(i));
			out.println(section);
			out.println("Modem = " + port);
			out.println("Baud = " + dial.baud);
			out.println("Init1 = " + dial.init);
			out.println("Phone = " + phone);
			out.println("Username = " + dial.userid);
			out.println("Password = " + dial.passwd);
			out.close();
		} catch (Exception e) {
			Log.error("WVDialConf:update()", e);
			throw new DialException(DialException.ERROR, "Problem writing " + WVDIALCONF);
		}
	}
}
