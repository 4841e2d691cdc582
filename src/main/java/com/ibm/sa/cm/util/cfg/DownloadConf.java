/*
 * Stores the names and values of download locations that can be changed remotely. getUrl maps a
 * key name to its location, and every version key resolves to CMDefConf.DOWNLOADCFGURL.
 */
package com.ibm.sa.cm.util.cfg;

public class DownloadConf {


	public static final String AIXSAVERSION_S = "AIXSAVERSION";
	public static final String HMCSAVERSION_S = "HMCSAVERSION";
	public static final String AIXSAGATEWAYIMAGE_S = "AIXSAGATEWAYIMAGE";
	public static final String HMCSACMIMAGE_S = "HMCSACMIMAGE";
	public static final String AIXSACMIMAGE_S = "AIXSACMIMAGE";
	public static final String AIXSACLIENTIMAGE_S = "AIXSACLIENTIMAGE";
	public static final String AIXSALCIMAGE_S = "AIXSALCIMAGE";
	public static final String LASTMODDATE_S = "LASTMODDATE";

	/** stored configurations - can be modified remotely */
	public static String AIXSAVERSION;
	public static String HMCSAVERSION;
	public static String AIXSAGATEWAYIMAGE;
	public static String HMCSACMIMAGE;
	public static String AIXSACMIMAGE;
	public static String AIXSACLIENTIMAGE;
	public static String AIXSALCIMAGE;
	public static String LASTMODDATE;






	/**
	 * Keys are matched without regard to case. Image keys return the matching field, which may
	 * still be null if it was never set. LASTMODDATE, unknown keys and a null key (whose exception
	 * is caught) all return "".
	 */
	public static String getUrl(String key) {
		String value = "";
		try {
			if (key.equalsIgnoreCase(AIXSAVERSION_S))
				return CMDefConf.DOWNLOADCFGURL;
			else if (key.equalsIgnoreCase(HMCSAVERSION_S))
				return CMDefConf.DOWNLOADCFGURL;
			else if (key.equalsIgnoreCase(AIXSAGATEWAYIMAGE_S))
				return AIXSAGATEWAYIMAGE;
			else if (key.equalsIgnoreCase(HMCSACMIMAGE_S))
				return HMCSACMIMAGE;
			else if (key.equalsIgnoreCase(AIXSACMIMAGE_S))
				return AIXSACMIMAGE;
			else if (key.equalsIgnoreCase(AIXSACLIENTIMAGE_S))
				return AIXSACLIENTIMAGE;
			else if (key.equalsIgnoreCase(AIXSALCIMAGE_S))
				return AIXSALCIMAGE;


		} catch (Exception e) {
		}
		return value;
	}
}
