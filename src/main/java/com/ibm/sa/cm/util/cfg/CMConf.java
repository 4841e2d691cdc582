package com.ibm.sa.cm.util.cfg;

public class CMConf {
	/** config data variable that can get modified. **/
	public static String DEBUG = "OFF"; //No debug messages unless the
	// config file says otherwise
	public static int TPMINPOOL; // Thread pool
	public static int TPMAXPOOL; // Thread pool
	public static int TPQUEUESIZE; // Thread pool

	public static int GATEWAYREADTIMEOUT; //milliseconds
	public static int GATEWAYQUEUETIMEOUT; //mins

	public static int SDRREADTIMEOUT;
	public static int SDRCONNECTTIMEOUT;

	public static int GATEWAYLIFELIMIT = 60;

	public static int MONITORTIME; //mins

	public static int BLOCKFROMGATEWAY; //sizes in lines
	public static int BLOCKTOSDR;
	public static int BLOCKDELAYTOSDR; //delay in seconds

	public static String PROXYHOST;
	public static String PROXYPORT;
	public static String PROXYUSERNAME;
	public static String PROXYPASSWORD;
	public static String PROXYTYPE = "NONE";

	public static String USESOCKS = "false";
	public static String NONPROXYHOSTS;

	public static String SDRSERVER1;
	public static String SDRSERVER2;
	public static String SDRSERVERREDIRECT;

	//limits for sacm.log - in kb
	public static int SACMLOGLIMIT = 2048; //default to 2Mb

	//specifies the time that the client will wait to see if there's a change in the
	//configuration file before sending it
	public static int CFGUPDATEINTERVAL = 30; //default to 30 mins

	public static int DIALERKEEPALIVE = 240;

	public static int CONNECTTYPE = 0;

	public static int CRONTIME = 30;

	// alternates between SDRSERVER1 and SDRSERVER2
	private static int NEXT_URL_TO_TRY = 1;
	//Default password
	public static String CFGPASSWORD = "cfgupdatepw";

	public synchronized static int getConnectType() {
		return CONNECTTYPE;
	}

	/**
	 * Only 1 is kept; any other value is stored as 0.
	 */
	public synchronized static void setConnectType(int i) {
		// Two comparisons amount to i != 1, so 2 and -1 both become 0.
		if (i > 1 || i < 1)
			i = 0;
		CONNECTTYPE = i;
	}
	
	/**
	 * A non-blank redirect always wins and does not advance the alternation. Otherwise each call
	 * returns server 1 or server 2 in turn, or an empty string when that server is unset.
	 */
	public static synchronized String getSdrServer() {
		if(CMConf.SDRSERVERREDIRECT != null)  {
			if(CMConf.SDRSERVERREDIRECT.trim().length() > 0)
				return CMConf.SDRSERVERREDIRECT.trim();
		}
		
		// The flag flips before returning, so the next call gets the other server even when this
		// one is null and yields an empty string.
		if(NEXT_URL_TO_TRY == 1) {
			NEXT_URL_TO_TRY = 2;
			return (SDRSERVER1 == null) ? "" : SDRSERVER1.trim();
		}

		if(NEXT_URL_TO_TRY == 2) {
			NEXT_URL_TO_TRY = 1;
			return (SDRSERVER2 == null) ? "" : SDRSERVER2.trim();
		}
		
		System.out.println("===> getSdrServer() unsupported condition");
		return null;
	}

}
