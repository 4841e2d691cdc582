/*
 * Plain holder for one dial setup: modem settings, phone numbers, login, routes, DNS, paging
 * fields and retry counts, held in public fields that the dialers read and write directly.
 * dialType defaults to T, DNS use is on, and baud detection is off.
 */
package com.ibm.sa.cm.util.dial;

/**
 * Holds the dialer informaiton
 */
public class Dial
{
  
    public String dialertype;

    public String pagertype;
    public String init;
    public String reset;

    public String port;
    public String baud;

    public String dialType = "T";
 
    public String phone1 ;
    public String phone2 ; 
    
    public String account  ; 
    public String userid   ;
    public String passwd   ;
    
    public String routeip1 ;
    public String routeip2 ;
 
    public String dns1     ;
    public String dns2     ;
 
    public String subject  ;
    public String header   ;

    public String pin      ;

    public String cps      ;

    public String parity;

    public boolean detectBaud = false;

    /**
     * Dialer's retry loop runs curAttempt from 1 up to maxAttempt and waits retryInterval seconds
     * between tries.
     */
    public int maxAttempt;
    public int curAttempt;
    public int retryInterval;

    public boolean usedns = true;
}
