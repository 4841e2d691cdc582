package com.ibm.sa.cm.util.dial;

import com.ibm.sa.cm.util.log.Log;

/**
 * <p>Description: Worker thread implementing a wait -- notify callback
 * functionality used by the Dialer to smoothly disconnect the
 * connection manager upon CONN MGR command from the agent</p>
 */
public class DialerThread extends Thread {

	/**
	 * Object responsible for notification and wait
	 */
	private Object lock = new Object();
	/**
	 * Flag indicating that the thread has already been notified
	 */
	private boolean notified;
	/**
	 * Flag indicating that the dialer thread still has the job to do.
	 */
	private boolean keepalive = true;

	/**
	 * Default constructor.
	 */
	public DialerThread() {
		// The worker starts at construction and blocks in run() until the first go() call wakes
		// it.
		start();
	}

	/**
	 * Method called by external classes to notify associated dialer about
	 * current dialer state.
	 * 
	 * @param b
	 *            Flag indicating that the thread is still in use.
	 */
	public void go(boolean b) {
		Log.debug("DialerThread..go..1");
		synchronized (lock) {
			keepalive = b;
			Log.debug("DialerThread..go..2");
			// Notify only while the worker is waiting. Once it is woken, later go() calls just
			// update keepalive, which the disconnectWait loop reads on each pass.
			if (!notified) {
				Log.debug("DialerThread..go..3");
				lock.notify();
			}
		}
	}

	/**
	 * Default implementation of Thread.run() method.
	 */
	public void run() {
		while (true) {
			Log.debug("DialerThread..run..1");
			try {
				synchronized (lock) {
					Log.debug("DialerThread..run..2");

					// we initialize flags as if we were just started
					notified = false;
					// Each cycle starts with keepalive true, so only a go() made after this point
					// affects the next disconnect loop.
					keepalive = true;

					lock.wait();
					Log.debug("DialerThread..run..3");
					notified = true;
				}
				Log.debug("After wait from DialerThread");
				// disconnectWait is repeated with the latest keepalive until it returns false; the
				// worker then goes back to waiting.
				while (DialerUtil.sdrdialer.disconnectWait(keepalive)) {
					Log.debug(".");
				}
			} catch (Exception e) {
				Log.error("DialerThread:run()" + this, e);
			}
		}
	}
}
