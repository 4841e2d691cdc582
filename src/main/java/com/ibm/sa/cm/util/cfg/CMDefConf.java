/*
 * Static settings shared across the client: keystore and truststore locations and passwords, the
 * helper binary directory, the OS name, the config download URL, a listen port, fixed return-code
 * strings and the IP version flag. The values can be reassigned at run time.
 */
package com.ibm.sa.cm.util.cfg;

import java.io.File;

public class CMDefConf {
	public static String KEYSTORE;

	public static String KEYSTOREPW = "changeit";
	public static String KEYPW = "changeit";
	public static String SDRTRUSTSTORE;
	public static String TRUSTSTOREPW = "changeit";
	/**
	 * AIXDialer builds its command paths from this value when that class is first loaded. It must
	 * be set before then, or the paths will begin with "null".
	 */
	public static String BINDIR;	

	public static String OS = "";
	public static String DOWNLOADCFGURL;

	public static final char SEPARATOR = File.separatorChar;

	public static int PORT;

	public static final String RETCODE55 = "55";
	public static final String RETCODE56 = "56";
	public static final String RETCODE100 = "100";
	public static final String RETCODE2000 = "2000";
	public static final String RETCODE5000 = "5000";
	public static final String RETCODE301 = "301";
	public static final String RETCODE302 = "302";
	public static final String RETCODE503 = "503";

	public static int KBYTEPERMIN = 10;
	public static String IPV = "ip";
}
