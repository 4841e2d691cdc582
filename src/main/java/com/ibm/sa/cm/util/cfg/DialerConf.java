/*
 * Holds one shared Dial object and fills it from a Properties set. set() copies each dialer key
 * into the existing object, applying a default when a key is missing. It then passes the filled
 * object to HMCDialer.createTTYlockForHSC. get() hands back that same object, so callers holding
 * it see later updates.
 */
package com.ibm.sa.cm.util.cfg;

import com.ibm.sa.cm.util.dial.Dial;
import com.ibm.sa.cm.util.dial.HMCDialer;

import java.util.Properties;

public class DialerConf {
	public static Dial dialercfg = new Dial();

	/**
	 * A new Dial is made only if the field is null. Otherwise the fields of the current object are
	 * overwritten in place.
	 */
	public static synchronized void set(Properties config) {
		if (dialercfg == null)
			dialercfg = new Dial();
		
		
		final String defStr = ""; 

		dialercfg.dialertype = config.getProperty("DialerType", defStr);
		dialercfg.pagertype = config.getProperty("PagerType", defStr);
		dialercfg.init = config.getProperty("Init", defStr);
		dialercfg.reset = config.getProperty("Reset", defStr);
		dialercfg.port = config.getProperty("Port", defStr);
		dialercfg.baud = config.getProperty("Baud", defStr);
		dialercfg.dialType = config.getProperty("DialType", "T");
		dialercfg.phone1 = config.getProperty("Phone1", defStr);
		dialercfg.phone2 = config.getProperty("Phone2", defStr);
		dialercfg.account = config.getProperty("Account", defStr);
		dialercfg.userid = config.getProperty("Userid", defStr);
		dialercfg.passwd = config.getProperty("Passwd", defStr);
		dialercfg.routeip1 = config.getProperty("Routeip1", defStr);
		dialercfg.routeip2 = config.getProperty("Routeip2", defStr);
		dialercfg.dns1 = config.getProperty("Dns1", defStr);
		dialercfg.dns2 = config.getProperty("Dns2", defStr);
		dialercfg.subject = config.getProperty("Subject", defStr);
		dialercfg.header = config.getProperty("Header", defStr);
		dialercfg.pin = config.getProperty("Pin", defStr);
		dialercfg.cps = config.getProperty("Cps", defStr);
		dialercfg.parity = config.getProperty("Parity", defStr);
		
		// getBoolean gives the default only for a missing or blank value. For example, "yes" still
		// gives false even though useDNS defaults to true.
		dialercfg.detectBaud = getBoolean(config.getProperty("DetectBaud"), false);
		dialercfg.usedns = getBoolean(config.getProperty("useDNS"), true);
		
		// A missing or unparsable MaxAttempt gives 3. Zero or a negative value is raised to 1, so
		// there is always at least one attempt.
		dialercfg.maxAttempt = getInt(config.getProperty("MaxAttempt"), 3);
		if (dialercfg.maxAttempt <= 0)
			dialercfg.maxAttempt = 1;
				 
		// A missing, unparsable, zero or negative RetryInterval all become 60.
		dialercfg.retryInterval = getInt(config.getProperty("RetryInterval"), 60);
		if (dialercfg.retryInterval <= 0)
			dialercfg.retryInterval = 60;
		
		// This runs only after every field has been set, so the call sees the complete
		// configuration.
		HMCDialer.createTTYlockForHSC(dialercfg);

	}
	
	public synchronized static Dial get() {
		return dialercfg;
	}
  
	public static boolean getBoolean(String booleanValString,
			boolean defaultVal) {
		if (booleanValString == null || booleanValString.trim().equals(""))
			return defaultVal;
		try {
			return (booleanValString.trim().equalsIgnoreCase("true")) ? true
					: false;
		} catch (Exception e) {
		}
		return defaultVal;

	}
	
	/**
	 * The string is not trimmed before parsing. A value with spaces around it, such as " 5", fails
	 * to parse and gives the default.
	 */
	public static int getInt(String integerValString, int defaultVal) {
		if (integerValString == null || integerValString.trim().equals(""))
			return defaultVal;
		try {
			return Integer.parseInt(integerValString);
		} catch (Exception e) {
		}
		return defaultVal;
	}
}
