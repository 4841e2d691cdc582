package com.ibm.sa.cm.util.dial;

import com.ibm.sa.cm.util.cfg.CMConf;
import com.ibm.sa.cm.util.cfg.DialerConf;
import com.ibm.sa.cm.util.log.Log;
import com.ibm.sa.cm.util.trans.EnvUtils;

/**
 * This is the class called by DialerThread.
 *
 * It keeps a count of the active connections and uses the dialer for the OS
 * of sacmdef.cfg (AIXDialer, LinuxDialer, else HMCDialer), configured from
 * DialerConf, to dial and disconnect.
 *
 * everything dialer related should be done through this class. 
 *
 *
 */
public class Dialer
{

    private PPPDialer dialer;
    private DialerThread dialermon;
    /**
     * activecon counts the callers sharing the link. lock guards disconnect decisions, and
     * activeconlock guards the counter.
     */
    private int activecon;
    private long lasttime;

    private Object lock;
    private Object activeconlock;  // for incrementing and decrementing active connect

    public Dialer(DialerThread obj)
    {
       this.dialermon = obj;
       lock = new Object();
       activeconlock = new Object();

       // The platform dialer is chosen once, from the OS.
       if (EnvUtils.AIX.equals(EnvUtils.os))
       dialer = new AIXDialer( DialerConf.get() );
       else if (EnvUtils.LINUX.equals(EnvUtils.os))
       dialer = new LinuxDialer( DialerConf.get() );
       else
       dialer = new HMCDialer( DialerConf.get() );  
   }

   /**
    * Re-reads DialerConf before every doDial. On AIX with a second phone, attempts double, e.g.
    * maxAttempt 3 becomes 6.
    */
   private void setDialer() throws Exception
   {
       if ( (EnvUtils.isOS("AIX") || EnvUtils.isOS("Linux") )
         && dialer != null)
       dialer.setDial(DialerConf.get()); 

       if (EnvUtils.isOS("AIX"))
       {
           Dial dDial =dialer.getDial();
  
           if (dDial.phone2 != null && ! dDial.phone2.trim().equals("") )
           {
     
              dDial.maxAttempt *= 2 ;
              dialer.setDial(dDial);

              Log.debug("Setting the max attempt to " + dDial.maxAttempt);
           }
       }

   }

   private void addActiveCon()
   {
      synchronized (activeconlock)
      {
          activecon ++;
      }
   }

   private void subActiveCon()
   {
      synchronized (activeconlock)
      {
          activecon --;
      }
   }

   private int getActiveCon()
   {
      synchronized (activeconlock)
      {
         return  activecon ;
      }
   }

   private void setActiveCon(int value )
   {
      synchronized (activeconlock)
      {
           activecon = value ;
      }
   }

   private boolean toDial () throws Exception
   {
       int retry = 0;

       // An already live link is shared: the count is taken here, and false stops dial() from
       // adding it again.
       if ( isDialerOn() ) // dialed already
       {
           Log.debug("dialer is already alive..");
           addActiveCon();
           return false;
       }
       else
       {
           Log.debug("dialer is not active ");

           // Connect type 0 never dials.
           if ( CMConf.getConnectType() == 0) return false;
           else return true;
       }
  }

 /**
  * This method is called when the program wants to do a 
  * dial opertion.IReferenece counting is maintianed for multiple attempts
  * @exception Exception
  */

 public synchronized void dial() throws Exception
 {
     try
     {
        if ( toDial () )
        {
           // The count grows only when doDial reports success.
           if ( doDial() ) addActiveCon();
        }
        else 
           Log.debug(" Dialer will notdial ...");
     }
     catch (Throwable e)
     {
        // Any Throwable is rethrown as an Exception with a "Dialer problem" prefix.
        if (e != null && e.getMessage() != null )
           throw new Exception("Dialer problem " + e.getMessage() );
        else 
           throw new Exception("Dialer problem ");
     }

  }

 /**
  * Releases one active connection; when none remain, the dialer
  * thread is notified.
  *
  */ 

  public void disconnect(boolean toForce)
  {
      try
      {
         synchronized(lock)
         {
           // Never decrements below 0. lasttime marks the release that the keep-alive period is
           // measured from.
           if ( getActiveCon() > 0 )
           {
             subActiveCon();
             lasttime = System.currentTimeMillis();
  
             if ( getActiveCon() > 0 ) return;
             else
             {  
                   setActiveCon(0); 
  
                   // The dialer thread is told only when the last connection is released.
                   if (dialermon != null) dialermon.go(toForce);
             }
         }
       }
    } 
    catch (Throwable e)
    {
      Log.error("Dialer:disconnect()",e);
    }
  }  

 /**
   * Disconnects once no active connections remain. When waiting, the
   * connection is kept until the keep-alive period since the last
   * release has passed.
   *
   * @return true if the connection is kept
   */  

   public boolean disconnectWait(boolean toWait)
   {
       boolean val = true;

       try
       {
          synchronized(lock)
          {
             // Connect type 0 drops the link at once, whatever the counter.
             if ( CMConf.getConnectType() == 0) 
             {
                 doDisconnect();    
                 val = false;
             }
             else 
             {
                 // Waits up to 5 seconds. wait() releases lock meanwhile, so disconnect() can run.
                 if (toWait) lock.wait(5000);

                 if ( getActiveCon() > 0 ) return val;
                 else
                 {

                     setActiveCon(0);

                     // DIALERKEEPALIVE is in seconds, e.g. 60 keeps the link until 60000 ms after
                     // the last release.
                     if ( toWait && 
                          System.currentTimeMillis() - lasttime < (CMConf.DIALERKEEPALIVE * 1000) ) 
                          return val;

                     doDisconnect();
                    
                     val = false;
                     return val;

                  }
            }
          }
       } 
       catch (Throwable e)
       { 
         Log.error("Dialer:disconnectWait()",e); 
         val = false;
       }

       return val;
  }  


 private boolean isDialerOn()
 {
    boolean val = false;

    try
    {
        if (dialer == null ) return false;

        boolean alive = dialer.isAlive();

        // Under connect type 0, a live link is dropped and reported as off.
        if ( CMConf.getConnectType() == 0 && alive ) 
        {
           doDisconnect();
           return false;
        } 
        else if (alive) 
        {
           return true;
        }
    }catch (Throwable e)
    {
       Log.error("Dialer:isDialerOn()",e);
    }

    return val;
 }

 /**
  * Do the dial.invoked dialer by itself
  * @exception Exception
  */

 public boolean doDial() throws Exception
 {
    setDialer();

    // Tries up to maxAttempt times, sleeping retryInterval seconds between tries, e.g. 3 attempts
    // at 30 s wait up to 60 s. The last failure is rethrown.
    for (int ct = 1; ct <= dialer.getDial().maxAttempt; ct++)
    {
        Log.debug("doDial.." + ct);

        try
        {
           dialer.getDial().curAttempt = ct;
           dialer.dial();
           dialer.setNetwork();
           break;
        }catch (Exception pppe)
        {  
           Log.debug("doDial.." + ct , pppe);

           // Connect type 0 gives up after the first failure without retrying.
           if ( CMConf.getConnectType() == 0)
           {
              return false;
           }

           if (ct >= dialer.getDial().maxAttempt ) // cannot attempt dialing again...
           {
              throw pppe;
           }

           try { Thread.sleep( dialer.getDial().retryInterval * 1000); } catch (Exception ille){}

           continue;
        }
     }

     return true;
  }


 /**
  * Do the disconnect from the dial. invoked from dialer controller thread 
  *
  */

  public void doDisconnect()
  {
     try
     {
        Log.debug("doDisconnect");

        // isDialerOn() may itself disconnect under connect type 0, in which case this call is
        // skipped.
        if ( isDialerOn() ) 
        {
            dialer.disconnect();
        }

     }catch (Throwable e) 
      {
         Log.error ("Dialer:doDisconnect()", e);
      }
  }


}  // end of class Dialer
