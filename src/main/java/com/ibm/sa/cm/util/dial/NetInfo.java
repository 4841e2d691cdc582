/*
 * Plain holder for PPP link details; HMCDialer fills pppif, localip and gateway from dialer
 * output.
 */
package com.ibm.sa.cm.util.dial;

public class NetInfo {
	public String localip;
	public String remoteip;
	public String gateway;
	public String dns;
	public String pppif;
}
