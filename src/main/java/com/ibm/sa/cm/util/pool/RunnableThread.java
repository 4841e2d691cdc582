package com.ibm.sa.cm.util.pool;

import com.ibm.sa.cm.server.ConnectionManager;
import com.ibm.sa.cm.util.log.Log;

//this object starts a thread in the ready state and implements the runnable interface

public class RunnableThread
                extends Thread
{
    private ThreadPool manager;

    /**
     * The thread starts at construction, so the pool must already be usable when the constructor
     * runs, because run() calls threadWaiting at once.
     */
    public RunnableThread( ThreadPool manager)
                    throws Exception
    {
        this.manager = manager;
        start();  // start a new thread in ready( and waiting) state
    }

    public void run()
    {
        try
        {
            // The loop ends only when an exception escapes, such as an interrupt during sleep or
            // wait, and that ends the thread.
            while (true)                      // the thread goes into an infinite while loop
            {
                Thread.sleep(50);
                manager.threadWaiting(this);  // wait in manager for a class that implements Runnable
            }
        }
        catch (Exception e)
        {
            Log.error("RunnableThread:run()",e);
        }
    }

    //used by the manager to start the thread running
    void startRunnable(Runnable runnableObject)
    {
        try
        {
            if(ConnectionManager.monitor != null)
            {
                ConnectionManager.monitor.add(runnableObject);
            }

            runnableObject.run();

            Log.debug("Ran runnable object "+runnableObject);
        }
        catch (Exception e)
        {
            Log.error("RunnableThread:startRunnable(Runnable)",e);
        }
        finally
        {
            // This runs on success and failure alike, so the monitor entry and the pool's running
            // count are always released.
            if(ConnectionManager.monitor != null)
            {
                ConnectionManager.monitor.remove(runnableObject);
            }
            manager.subCurrentRunnables();
        }
    }
}
