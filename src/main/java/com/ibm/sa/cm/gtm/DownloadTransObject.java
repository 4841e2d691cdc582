package com.ibm.sa.cm.gtm;

import com.ibm.sa.cm.util.cfg.CMDefConf;
import com.ibm.sa.cm.util.cfg.DownloadConf;
import com.ibm.sa.cm.util.dial.DialerUtil;
import com.ibm.sa.cm.util.log.Log;
import com.ibm.sa.cm.util.trans.ConnectionToSdr;
import com.ibm.sa.cm.util.trans.SocketPipe;

import java.io.InputStream;
import java.net.Socket;
import java.util.Hashtable;

/**
 * TransObject that handles Download Client connections.
 */
public class DownloadTransObject extends TransObject {

	
	/**
	 * Constructor.
	 * @param socket connection to Client
	 * @param in input stream for reading data from the Client
	 * @param header request header (must be "POST")
	 * @throws Exception if invalid header
	 */
	public DownloadTransObject(Socket socket, InputStream in, Hashtable header) 
		throws Exception {
			
		super(socket,in,header);
		Log.debug("In DownloadTransObject..");
	}
	
	public boolean getKeepAlive() 
	{
		// Only a KeepAlive value of exactly 0 turns this off. A missing, non-numeric or nonzero
		// value keeps it on; a parse error is logged.
		boolean keepalive = true;
		try {
			//KEEPALIVE
			if (header!=null) {
				if (header.containsKey("KeepAlive")) {
					int keepAlive = Integer.parseInt(((String)this.header.get("KeepAlive")).trim());
					if (keepAlive == 0) {
						keepalive = false;
					}
				}
			}
		} catch (Exception e) {
			Log.error("DownloadTransObject:getKeepAlive():"+keepalive,e);
		}

		return keepalive;
	}

	private String getTransName() {
		String transName = "";
		try {
			// the name follows the "DOWNLOAD:" prefix of the TRANSTYPE
			if (header!=null) {
				if (header.containsKey("TRANSTYPE")) {
					String transType = (String)this.header.get("TRANSTYPE");
					transName = transType.trim();
					// Keeps everything after the first ':'; for example "DOWNLOAD:HMCSAVERSION"
					// gives "HMCSAVERSION". With no TRANSTYPE the result is "".
					transName = transName.substring(transName.indexOf(":")+1);
					Log.debug("Download..."+transName);
				}
			}
		} catch (Exception e) {
			Log.debug("DownloadTransObject:getTransName():", e);
		}
		return transName;
	}
	

	private String getUrl(String transName) {
		return DownloadConf.getUrl(transName);
	}

			
	
	/**
	 * Read request data from Client, download the requested item from SDR,
	 * send response to Client.
	 *
	 * @throws Exception if exceptions
	 */
	public void execute() throws Exception {
		ConnectionToSdr sdr = null;
		try {
			Log.debug("In  DownloadTransObject.. execute");
			Hashtable reply= new Hashtable();

			// The dialer must be up before connecting. On failure, reply holds RetCode 55.
			if (createPathToSdr(header, reply)) {
				String transName = getTransName();
				 sdr = new ConnectionToSdr(client,in, header, reply);
				// If connect fails, the reply sent is whatever connect placed in reply.
				if (sdr.connect(getUrl(transName))) {
					// These two names, in any case, are relayed with downloadcfg. Every other name
					// uses download.
					if (transName.equalsIgnoreCase("AIXSAVERSION") || transName.equalsIgnoreCase("HMCSAVERSION") ) {
						SocketPipe.downloadcfg(sdr);
					} else {
						SocketPipe.download(sdr);
					}	
				} else {
					replyToClient(reply);
				}
			} else {
				replyToClient(reply);
			} 
		} catch (Throwable e) {
			// Any Throwable is rethrown as a plain Exception holding only its toString text.
			throw new Exception(e.toString());
		} finally {
			sdr = null;
			Log.debug("Going out DownloadTransObject .. 1");
			// Runs even when dialing failed. The client's KeepAlive header decides whether the
			// dialer link is dropped.
			DialerUtil.sdrdialer.disconnect(getKeepAlive());
			Log.debug("Going out DownloadTransObject .. 2");
		}
	}
	
	
	/**
	 * Creates a connection path to SDR if not already available; else reuse 
	 * existing connection.
	 * @param header header from the Client
	 * @param reply a Hashtable for output
	 * @return true if successful; else false
	 */
	private boolean createPathToSdr(Hashtable header, Hashtable reply) {
		Log.debug("In  DownloadTransObject.. createPathToSdr");
		
		try {
			DialerUtil.sdrdialer.dial();
			return true;
		} catch (Throwable e) {
			reply.put("RetCode",CMDefConf.RETCODE55);
			if (e!=null) {
				reply.put("Details","Dialer Problem : "+e.getMessage());
			}
		}
		return false;
	}


}
