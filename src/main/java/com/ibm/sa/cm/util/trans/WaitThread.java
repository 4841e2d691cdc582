/*
 * Self-starting watchdog that waits up to timeout milliseconds per round. A notifyOk call starts a
 * fresh round; a round that ends without one stores an error message in rt.exp, closes the stream
 * if close is set, and stops.
 */
package com.ibm.sa.cm.util.trans;

import java.io.InputStream;

public class WaitThread extends Thread
{
	private ReadThread rt;
	private InputStream in;
	private long timeout = 10;
	private boolean close = true;

	volatile boolean ok = true;
	
	public WaitThread (ReadThread rt, InputStream in, long timeout, boolean close)
	{
		this.rt = rt;
		this.in = in;
		this.timeout = timeout;
		this.close = close;
		start();
	}
	public synchronized void run()
	{
		while (true)
		{
			ok = false;
			try
			{
				wait(timeout);
			}
			catch (InterruptedException e)
			{
				break;
			}
			catch (Exception e)
			{}
			if (ok)
				continue;
			if (rt != null)
				rt.exp= "Read Timed Out or Problem with Read";
			try
			{
				if (close)
					in.close();
			}
			catch (Exception e)
			{}
			break;
		}
// Runs after a timeout or an interrupt of this thread, so rt is interrupted in both cases.
try { if (rt != null) rt.interrupt(); }
		catch (Exception e)
		{}
	}
	public synchronized void notifyOk()
	{
		ok = true;
		try
		{
			notifyAll();
		}
		catch (Exception e)
		{}
	}
}
