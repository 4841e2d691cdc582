/*
 * Probes a modem by running the baud program with an init string, a reset string, a baud rate and
 * a port, and maps its exit code to a STATUS_ value. checkModem starts the program, lets a helper
 * thread wait for it, and sleeps up to getWaitResponse seconds. If the helper is still waiting
 * after that, the process is destroyed and the probe counts as bad. BaudFinder reuses one instance
 * and changes only the rate between probes.
 */
package com.ibm.sa.cm.util.dial;

import java.io.IOException;

public class Baud {
  private String baud;
  private String port;
  private String reset, init;

  public static String RESP_OK       = "OK";
  public static String RESP_ERR      = "ERR";
  public static String RESP_BAD      = "";

  public static int    STATUS_GOOD   = 0;
  public static int    STATUS_WARNING= 1;
  public static int    STATUS_BAD    = 2;
  public static int    STATUS_PORT_LOCKED     = 3;
  public static int    STATUS_UNKNOWN = 4;

  public static String BAUD_EXE      = "/usr/svcagent/cm/sbin/baud";

  /**
   * Seconds to wait for the program; setWaitResponse raises any value below 10 to 10, so 5 becomes
   * 10.
   */
  private int wait_resp              = 10; // 10 seconds to wait for a response..

  /**
   * Written by the waiting thread; baudrc is set to -1 before the program starts and keeps that
   * value until the program exits.
   */
  transient Process baudP_;
  transient int baudrc;

  public Baud() {
  }

  public Baud(String baud, String port, String reset, String init) {
    this.baud  =baud;
    this.port  = port;
    this.reset = reset;
    this.init  = init;
  }

  public void setWaitResponse(int waiting) { wait_resp = ( waiting >= 10 ? waiting : 10 ); }
  public int  getWaitResponse() {  return wait_resp; }

  public void setBaudRate(String baud) { this.baud = baud; }
  public String getPort() { return port;}

  public int checkModem() {
    String cmdline = BAUD_EXE + " -I " + init + " -R " + reset
                              + " -b " + baud + " -p " + port;

    try {
      final Process baudP = Runtime.getRuntime().exec(cmdline);
      baudP_ = baudP;
      baudrc = -1;
      Thread t = new Thread ()
        {
          public void run ()
            {
              try
                {
                  baudP.waitFor ();
                  baudrc = baudP.exitValue();
                }
              catch (InterruptedException ie)
                {
                  ie.printStackTrace();
                  baudrc = 224;
                }
            }
        };

      t.start ();

      int w = 0;

      // Sleeps one second per pass, up to getWaitResponse passes.
      while (w < getWaitResponse()) {
        Thread.sleep (1000);
        w++;
        if (baudP_ == null) break;
      }

      // A helper that is still alive means no exit code arrived: the process is destroyed, the
      // helper is joined, and the result is forced to -1, which maps to STATUS_BAD.
      if(t.isAlive ())
        {
          baudP.destroy ();
          t.join ();
          baudrc = -1;
          System.out.println ("Failed to get a response from " + port);
          baudP_ = null;
        }
    }
    catch(IOException ioe) {
      ioe.printStackTrace ();
      // 224, 225 and 226 are local codes for an interrupted helper, a failed exec and an
      // interrupted wait; process maps each of them to STATUS_BAD.
      baudrc = 225;
    } catch (InterruptedException ie) {
      ie.printStackTrace();
      baudrc = 226;
    }

    return process(baudrc);
  }

  private int process(int rc) {
    int res = STATUS_BAD;

    // Exit 0 is good, 1 and 7 are warnings, 6 is a locked port, -1 and the local codes are bad,
    // and any other code is unknown.
    switch(rc) {
      case 0 :  res = STATUS_GOOD;    break;
      case 7 :
      case 1 :  res = STATUS_WARNING; break;
      case -1:  res = STATUS_BAD;     break;
      case 6 :  res = STATUS_PORT_LOCKED; break;
      case 224 :
      case 225 :
      case 226 :  res = STATUS_BAD;     break;
      default:  res = STATUS_UNKNOWN; break;
   }
   return res;
  }
}
