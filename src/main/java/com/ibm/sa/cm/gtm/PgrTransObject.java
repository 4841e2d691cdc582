package com.ibm.sa.cm.gtm;

import com.ibm.sa.cm.util.cfg.CMDefConf;
import com.ibm.sa.cm.util.log.Log;
import com.ibm.sa.cm.util.page.Pager;
import com.ibm.sa.cm.util.trans.IOUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Hashtable;

/**
 * TransObject that handles Pager Client connections.
 */
public class PgrTransObject extends TransObject {

	/** Pager tag */
	private static String PAGE ="PAGEDATA";

	/** pager data */
	private Hashtable pagedata;
	
	
	/**
	 * Constructor.
	 * @param socket connection to Client
	 * @param in input stream for reading data from the Client
	 * @param header request header (must be "POST")
	 * @throws Exception if invalid header
	 */
	public PgrTransObject(Socket socket, InputStream in, Hashtable header) 
		throws Exception {
			
		// PAGEDATA sections are parsed into this table.
		super(socket,in,header);
		Log.debug("In PgrTransObject..");
		pagedata = new Hashtable();
	}
			
	
	/**
	 * Read request data from Client, process request, page SAs, 
	 * send response to Client.
	 *
	 * @throws Exception if exceptions
	 */
	public void execute() throws Exception  
	{
		try {
			Log.debug("In  PgrTransObject.. execute");
			Hashtable reply= new Hashtable();

			//create a BufferedReader to make parsing easier

			if (createPathToPgr(header,reply) && parseTransaction(new BufferedReader(new InputStreamReader(in)), reply)) {
				Pager.page(pagedata, reply);
			}
			
			
			// This is sent whether or not paging ran. After a parse failure it carries RetCode
			// 2000.
			replyToClient(reply);
		}
		catch (Throwable e) {
			throw new Exception(e.toString());
		}
	}

	
	/**
	 * Path to the Pager; nothing needs to be set up, always succeeds.
	 * @param header header from the Client
	 * @param reply a Hashtable for output
	 * @return always true
	 */
	private boolean createPathToPgr(Hashtable header, Hashtable reply) {
		Log.debug("In  PgrTransObject.. createPathToPgr");
		// Nothing is checked or set up here, so this never adds to reply.
		return true;
	}
	

	/**
	 * Process request from Client
	 * @param br a BufferedReader to read from input stream
	 * @param reply a Hashtable for output
	 * @return true if reading was OK else false
	 */
	private boolean parseTransaction(BufferedReader br, Hashtable reply) {
		String line = null;
		try {
			while ((line = IOUtil.readLine(in, br)) != null) {
				String itemname = line.trim();
				Log.debug("Got From Client.1 :: "+itemname);
				// The tag may appear anywhere in the line. Every PAGEDATA section goes into the
				// same pagedata table.
				if (itemname.indexOf("<"+PAGE+">")>=0) {
					Log.debug("Got From Client.1.1 :: "+itemname);
					super.parseTransaction(br, PAGE, pagedata);
				}
			}
			return true;
		} catch (Throwable e) {
			Log.error("PgrTransObject:parseTransaction:"+client,e);
			reply.put("RetCode",CMDefConf.RETCODE2000);
			if (e != null)
				reply.put("Details",e.toString());
			return false;
		}
	}
	

}
