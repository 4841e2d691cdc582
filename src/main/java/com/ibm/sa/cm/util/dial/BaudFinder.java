/*
 * Tries baud rates on one port from a fixed list of ten rates, fastest first, starting at a chosen
 * rate and wrapping around. setInitialBaud rotates the list so the chosen rate comes first.
 * findBaud then probes each rate in turn through one shared Baud and stops at the first good or
 * warning result.
 */
package com.ibm.sa.cm.util.dial;

import java.util.Vector;

public class BaudFinder {
  Vector bauds;
  Vector curbaud;
  Baud b_ = new Baud();

  public BaudFinder()
    {
    }

  public BaudFinder(String initialbaud, String port, String reset, String init) {
    b_    = new Baud(initialbaud, port, reset, init);
    initialize();
    setInitialBaud(initialbaud);
  }

  public BaudFinder(String port, String reset, String init) {
    initialize();
    // The first and fastest listed rate, 57600, becomes the starting rate.
    b_    = new Baud(((String)curbaud.elementAt(0)), port, reset, init);
    setInitialBaud((String)curbaud.elementAt(0));
  }

  public BaudFinder(Vector bauds){
    this.bauds = bauds;
    fill(bauds,curbaud);
  }

  private void initialize() {
    String []  b = { "57600", "38400", "33600", "28800", "19200", "14400", "9600", "4800", "2400", "1200" };
    bauds = new Vector(b.length);
    curbaud = new Vector(b.length);
    fill(bauds, b);
    fill(curbaud, b);
  }

  private void fill(Vector v, String [] b) {
    for(int b1=0;  b1 < b.length; b1++){
      v.addElement(b[b1]);
    }
  }

  private void fill(Vector v1, Vector v2) {
    Vector t = (Vector)v1.clone();
  }

  public void setInitialBaud(String initbaudrate) {
    // Example: starting at 19200 gives 19200, 14400, 9600, 4800, 2400, 1200, then 57600, 38400,
    // 33600, 28800; a rate not in the list only prints a message and keeps the current order.
    if (bauds.indexOf(initbaudrate) >= 0 ) {
      int id = bauds.indexOf(initbaudrate);
      int max = bauds.size();
      int p = 0;

      for(int p1 = id; p1 < max; p1++) {
        curbaud.setElementAt((String)bauds.elementAt(p1),p);
        p++;
      }
      for ( int p2 = 0; p2 < id; p2++) {
        curbaud.setElementAt((String)bauds.elementAt(p2),p);
        p++;
      }
    }
    else
      System.out.println("Wrong Baud " + initbaudrate + ". Not present in available bauds ");
  }

  public BaudResult findBaud() {
    // initialBaud records the first rate to be tried, whatever the outcome.
    BaudResult br = new BaudResult(b_.getPort(), (String)curbaud.firstElement(), null, -1);
    int rc = -1;

    for(int p = 0; p < curbaud.size(); p++) {
      String ba = (String)curbaud.elementAt(p);
      b_.setBaudRate(ba);
      rc = b_.checkModem();
      if ( rc == Baud.STATUS_GOOD || rc == Baud.STATUS_WARNING ) {

        br.baud   = ba;
        br.result = rc;
        return br;
      }
    }

    // When no rate works, baud is null and result holds the status of the last probe.
    br.baud = null;
    br.result = rc ;
    return br;
  }
}
