package com.ibm.sa.cm.util.pool;

import com.ibm.sa.cm.gtm.ClientHandler;
import com.ibm.sa.cm.util.log.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A set of worker threads fed from a first-in, first-out vector. It grows up to maxPoolSize and
 * rejects work once queued plus running reaches maxPoolSize plus waitQueue.
 */
public class ThreadPool
{
    // stores objects which implement Runnable
    private Vector runnableVector = new Vector(1,10);

    private int waitQueue;
    private int minPoolSize;
    private int maxPoolSize;
    private int noofthreads;
    private int currentRunnables;   // number of runnables running at any one time

    public ThreadPool( int minPoolSize, int maxPoolSize, int waitQueue)
                    throws Exception
    {
        this.waitQueue = waitQueue;
        this.minPoolSize = minPoolSize;
        this.maxPoolSize = maxPoolSize;

        for (int i = 0; i < minPoolSize; i++)
        {
            new RunnableThread(this);
            noofthreads ++;
        }

        Log.debug("Created "+minPoolSize+" RunnableThreads");
    }


    //called from RunnableThread.run()
    public void threadWaiting(RunnableThread rt)
                    throws InterruptedException
    {
        Runnable r = null;

        //wait for a runnable object
        synchronized(this)
        {
            Log.debug( "Waiting for Runnable object "+ runnableVector.size());

            // The loop guards against spurious wakeups and against another worker taking the item
            // after notifyAll.
            while (runnableVector.size() == 0)
            {
                wait();
            }

            // remove runnable from vector
            r = (Runnable) runnableVector.elementAt(0);
            runnableVector.removeElementAt(0);

            // Counted inside the lock so that start() sees it consistently with the vector size.
            currentRunnables ++;
        }

        // start runnable
        Log.debug("Starting the Runnable object "+r);
        // currentRunnables is read outside the lock here, so the logged number may already be out
        // of date.
        Log.message("Number of gateways being serviced : " + currentRunnables);

        if (r!=null)
            rt.startRunnable(r);
    }

    //called from RunnableThread once runnable has completed
    public synchronized void subCurrentRunnables()
    {
        currentRunnables --;
    }


    /**
     * This read is unsynchronized, so the value may lag updates made by other threads.
     */
    public int getCurrentRunnables()
    {
        return currentRunnables;
    }

    //called to start a new runnable object
    public synchronized void start(Runnable r)
                    throws Exception
    {
        try
        {
            // if number of runnables in vector + number of running threads has exceeded
            // the minimum limit and the threadcount is still less than the amount of allocatable threads
            // create another thread
            if( (runnableVector.size()+currentRunnables) >= minPoolSize && noofthreads < maxPoolSize)
            {
                // A thread is added only when outstanding work has reached minPoolSize and fewer
                // than maxPoolSize threads exist.
                Log.debug("Creating new Runnable Thread");
                new RunnableThread(this);
                noofthreads ++;
            }

            // if number of runnables in vector + number of running threads has exceeded the
            // max pool size + the wait queue (socket queue) then reject the runnable
            if( (runnableVector.size()+currentRunnables)>= (this.maxPoolSize+this.waitQueue) )
            {
                // For example, with maxPoolSize 10 and waitQueue 5, once 15 items are queued or
                // running, the next one is rejected without being queued.
                throw new Exception("Limit Reached");
            }

            Log.debug("Adding Runnable object "+r+" to runnable vector");

            runnableVector.addElement(r);

            // Reports 0 while threads can still be added, and the queue length only once the pool
            // is at maxPoolSize.
            Log.message("Number of gateways waiting for service : " + ((noofthreads<maxPoolSize) ? 0 : runnableVector.size()));
            // Every idle worker wakes; one takes the item and the rest go back to waiting.
            notifyAll();

        }
        catch(Exception e)
        {
            throw e;
        }

    }

     public synchronized void checkSockets()
    {
        Log.debug("ThreadPool:checkSockets()..1");
        // Iterates over a clone so that removing from runnableVector does not disturb the
        // enumeration.
        for (Enumeration myEnum = ((Vector)runnableVector.clone()).elements(); myEnum.hasMoreElements();)
        {
            try
            {
                Log.debug("ThreadPool:checkSockets()..2");
                Runnable inrun  = (Runnable) myEnum.nextElement();
                // Each queued item is cast to ClientHandler; anything else throws
                // ClassCastException, which is logged before moving on to the next item.
                ClientHandler ch = (ClientHandler) inrun;
                if(ch.checkWaitExceed())
                {
                    try
                    {
                        // A handler removed here is never run and is never counted in
                        // currentRunnables.
                        runnableVector.removeElement(inrun);
                    }
                    catch(Exception e){}

                    Log.debug("ThreadPool:checkSockets()..3");
                }
            }
            catch(Throwable e)
            {
                 Log.debug("ThreadPool: checkSockets() ",e);
            }
        }
     }

}
