package com.ibm.sa.cm.gtm;

import com.ibm.sa.cm.util.cfg.CMConf;
import com.ibm.sa.cm.util.cfg.CMDefConf;
import com.ibm.sa.cm.util.cfg.ConfigManager;
import com.ibm.sa.cm.util.log.Log;
import com.ibm.sa.cm.util.trans.IOUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Hashtable;

/**
 * TransObject that handles Config Client connections.
 */
public class CfgTransObject extends TransObject {
	/** Tag for start of SACM config */
	private static String SACM ="SACM";
	
	/** Tag for start of DIALER config */
	private static String DIALER ="DIALER";
	
	/** keep SACM server info for downloaded config */
	private Hashtable sacmcfg;
	
	/** keep DIALER info for downloaded config */
	private Hashtable dialercfg;
	
	/** denotes whether config has been downloaded or uploaded */
	private boolean downloadconfig;
	
	
	/**
	 * Constructor.
	 * @param socket connection to Client
	 * @param in input stream for reading data from the Client
	 * @param header request header (must be "POST")
	 * @throws Exception if invalid header
	 */
	public CfgTransObject(Socket socket, InputStream in, Hashtable header) 
		throws Exception {
			
		super(socket,in,header);
		Log.debug("In CfgTransObject..");
		sacmcfg = new Hashtable();
		dialercfg = new Hashtable();
		// Stays true unless the body has a SACM or DIALER tag, so a request with no tagged section
		// is treated as a download.
		downloadconfig = true;
	}
			
	
	/**
	 * Read request data from Client, process request, update or download config,
	 * send response to Client.
	 *
	 * @throws Exception if exceptions
	 */
	public void execute() throws Exception {
		try {
			Log.debug("In  CfgTransObject.. execute");

			Hashtable reply= new Hashtable();

			//create a BufferedReader to make parsing easier
			BufferedReader br = new BufferedReader(new InputStreamReader(in));

			// On a parse failure, reply already holds RetCode 2000 and Details. Download and
			// update are both skipped, but a reply is still sent.
			if (parseTransaction(br, reply)) {
				if (downloadconfig) {
					Log.debug("In  CfgTransObject.. before downloadconfig");
					sacmcfg = ConfigManager.downloadCfg(SACM, reply);
					dialercfg = ConfigManager.downloadCfg(DIALER,reply);
				} else if (validClient(reply)){
					Log.debug("In  CfgTransObject.. before updateCfg.."+sacmcfg.keySet());
					ConfigManager.updateCfg(SACM, sacmcfg, reply);
					ConfigManager.updateCfg(DIALER,dialercfg, reply);
				} else {
					Log.debug("In  CfgTransObject.. invalid");
				}
			}
			
			Log.debug("In  CfgTransObject.. replyToClient");

			// This runs on every path, including parse failure and invalid password. On an upload
			// it sends back the tables the client itself sent.
			replyToClient(reply,getCfg(sacmcfg), getCfg(dialercfg));
		} catch (Throwable e) {
			// Any Throwable is rethrown as a plain Exception holding only its toString text, so
			// the original stack trace is lost.
			if (e!=null)
				throw new Exception(e.toString());
		}
	}

	/**
	 * Determine whether Client is valid to send config or not.
	 * Get valid password from {@link com.ibm.sa.cm.util.cfg.CMConf}.
	 *
	 * @param reply a Hashtable for output
	 * @return true if valid, else false
	 */
	private boolean validClient(Hashtable reply) {
		try {
			if (sacmcfg.containsKey("Password")) {
				Object obj = sacmcfg.get("Password");
				if (obj != null) {
					String password = (String) obj;
					// The client's value is trimmed and compared ignoring case, for example "
					// secret " matches "SECRET". CFGPASSWORD itself is not trimmed.
					if (CMConf.CFGPASSWORD.equalsIgnoreCase(password.trim())) {
						return true;
					}
				}
			} 
			// This is caught just below. A missing, null or wrong password, or a non-String value,
			// all end as RetCode 5000.
			throw new Exception("Invalid Gateway");
		} catch (Throwable e) {
			reply.put("RetCode",CMDefConf.RETCODE5000);
			if (e!=null)
				reply.put("Details",e.getMessage());
			return false;
		}
	}
	

	/**
	 * Process request from Client
	 * @param br a BufferedReader to read from input stream
	 * @param reply A Hashtable for reply
	 * @return true if OK, else false
	 */
	private boolean parseTransaction(BufferedReader br, Hashtable reply) {
		String line = null;
		try {
			while ((line = IOUtil.readLine(in, br)) != null) {
				Log.debug("Got From Client.1 :: "+line);
				String itemname = line.trim();
				// The tag may appear anywhere in the line. If a line holds both tags, only SACM is
				// parsed, because it is tested first.
				if (itemname.indexOf("<"+SACM+">")>=0) {
					downloadconfig=false;
					super.parseTransaction(br, SACM, sacmcfg);
					
				} else if (itemname.indexOf("<"+DIALER+">")>=0) {
					downloadconfig=false;
					super.parseTransaction(br, DIALER, dialercfg);
				}
			}
			return true;
		} catch (Throwable e) {
			Log.error("CfgTransObject:parseTransaction:"+client,e);
			reply.put("RetCode",CMDefConf.RETCODE2000);
			if (e != null)
				reply.put("Details",e.getMessage());
			return false;
		}
	}
	

}
