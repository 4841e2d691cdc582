/*
 * Reads an InputStream on its own thread, one chunk per read() call, with caller and reader
 * handing off through the request flag under this object's monitor. A WaitThread built on the same
 * stream and timeout gets notifyOk after each chunk and is interrupted when reading stops. The
 * loop stops after any empty, failed or end-of-stream read.
 */
package com.ibm.sa.cm.util.trans;

import java.io.InputStream;

public class ReadThread extends Thread {
	private InputStream in;
	private byte[] buffer;
	private int count = -1;
	private int bufsize = -1;
	public String exp = null;
	private WaitThread wt = null;
	private byte[] tmp;
	private boolean close;
	private boolean request;

	public ReadThread(InputStream in, long timeout, boolean close, int buffersize) {
		this.in = in;
		buffer = new byte[buffersize];
		this.close = close;

		wt = new WaitThread(this, in, timeout, close);

		try {
			Thread.sleep(10);
		} catch (Exception e) {
		}

		start();

		try {
			Thread.sleep(10);
		} catch (Exception e) {
		}
	}

	public synchronized void run() {
		while (true) {
			try {
				count = -1;
				int k = 0;

				try {
					while (!request)
						wait();
				} catch (InterruptedException e) {
					break;
				} catch (Exception e) {
				}

				// Without close, polls available() up to 150 times at 10 ms each, about 1.5 s, and
				// then leaves count at -1. With close it reads directly and blocks.
				for (k = 0; k < 150; k++) {
					if (!close && in.available() <= 0) {
						try {
							Thread.sleep(10);
						} catch (Exception e) {
						}
						continue;
					}
					count = in.read(buffer);
					if (count != 0)
						break;
				}
			} catch (Throwable t) {
				exp = "Problem with Read";
				break;
			} finally {
				// Publishing bufsize and clearing request before notifyAll is what releases the
				// waiting read().
				bufsize = count;
				count = -1;
				request = false;
				if (wt != null) {
					wt.notifyOk();
				}
				try {
					notifyAll();
				} catch (Exception e) {
				}
			}
			if (bufsize <= 0) {
				break;
			}
		}
		try {
			if (wt != null) {
				wt.interrupt();
			}
		} catch (Exception e) {
		}
		wt = null;
	}

	/**
	 * Returns a fresh copy of the bytes read, returns null at end of stream or after a polling
	 * timeout, and throws if the reader failed.
	 */
	public synchronized byte[] read() throws Exception {
		try {
			request = true;
			notifyAll();
			while (request)
				wait();
		} catch (Exception e) {
			throw e;
		}
		if (exp != null) {
			throw new Exception(exp);
		}
		if (bufsize < 0) {
			return null;
		}
		tmp = new byte[bufsize];
		System.arraycopy(buffer, 0, tmp, 0, bufsize);
		return tmp;
	}
}
