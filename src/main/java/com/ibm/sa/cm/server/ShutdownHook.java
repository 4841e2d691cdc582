package com.ibm.sa.cm.server;

import com.ibm.sa.cm.util.dial.DialerUtil;

/**
 * This class disconnects the dialer sockets when the jvm encounters a shutdown.
 *
 */
public class ShutdownHook extends Thread{

    /**
     * Runs on JVM shutdown, including the System.exit calls in SACM. Failures are swallowed so
     * shutdown continues.
     */
    public void run(){
        try{
            System.err.println("The JVM is shutting down...");
            if(DialerUtil.sdrdialer!=null)
            DialerUtil.sdrdialer.doDisconnect();
        }catch(Throwable ex){
        }
    }
}
