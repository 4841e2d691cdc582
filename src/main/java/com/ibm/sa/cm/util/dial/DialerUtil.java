package com.ibm.sa.cm.util.dial;

/**
 * <p> Description: Creator of the Sdr Dialer, the class is used to guarantee
 * awarding the right kind of Dialer object.</p>
 * 
 */
public class DialerUtil {
	public static Dialer sdrdialer;

	/**
	 * This method creates a shared Dialer object for all the Dispatch Threads
	 * to use.
	 */
	public static void createDialer() {
		// Replaces any earlier shared Dialer, and each call starts another DialerThread.
		sdrdialer = new Dialer(new DialerThread());
	}
}
