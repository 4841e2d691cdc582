package com.ibm.sa.cm.util.dial;

/**
 * Outcome of a baud search: the port, the rate tried first, the working rate (or null) and the
 * Baud status code, which toString prints as port, rate and code.
 */
public class BaudResult
{
  public String baud;
  public int    result;
  public String initialBaud;
  public String port;

  public BaudResult(String port, String initialBaud , String baud, int result) {
    this.baud = baud;
    this.initialBaud = initialBaud;
    this.port = port;
    this.result = result;
  }

  public String toString() {
   return
   new String (port + " " + baud + " ( rc = " + result + " )");
  }
}
