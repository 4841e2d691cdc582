package com.ibm.sa.cm.gtm;

import com.ibm.sa.cm.util.cfg.CMDefConf;
import com.ibm.sa.cm.util.dial.DialerUtil;
import com.ibm.sa.cm.util.log.Log;
import com.ibm.sa.cm.util.trans.ConnectionToSdr;
import com.ibm.sa.cm.util.trans.SocketPipe;

import java.io.InputStream;
import java.net.Socket;
import java.util.Hashtable;

/**
 * TransObject that handles SDR connection requests. This class will do the
 * following: 
 *<ul> 
 * <li> Checks for available access from the Dialer cache - open & reopen connection if necessary (closed).
 * <li> Forwards each incoming request to SDR when the connection path has been created.
 * <li> Forwards the response from SDR back to the Client.
 *</ul>
 */
public class SdrTransObject extends TransObject {
	
	/**
	 * Constructor.
	 * @param socket connection to Client
	 * @param in input stream for reading data from the Client
	 * @param header request header (must be "POST")
	 * @throws Exception if invalid header
	 */
        public SdrTransObject(Socket socket, InputStream in, Hashtable header) 
                throws Exception {
                        
                super(socket,in,header);
		Log.debug("In SdrTransObject..");
        }


	/**
	 * Get the KeepAlive flag from the header.
	 * Default is "true"
	 * @return false if set to 0; else true
	 */
	public boolean getKeepAlive() 
	{
		// Only a KeepAlive value of exactly 0 turns this off. A missing, non-numeric or nonzero
		// value keeps it on; a parse error is only logged.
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
			Log.error("SdrTransObject:getKeepAlive():"+keepalive,e);
		}


		return keepalive;
	}


	/**
	 * Read request data from Client, forward to SDR, 
	 * send response to Client.
	 *
	 * @throws Exception if exceptions
	 */
	public void execute() throws Exception {
		ConnectionToSdr sdr = null;
		try {
			Log.debug("In  SdrTransObject.. execute");
	
			Hashtable reply= new Hashtable();

			// The dialer must be up before connecting to SDR. On failure, reply holds RetCode 55
			// and the dialer error text.
			if (createPathToSdr(header,reply)) {
				 sdr = new ConnectionToSdr(client,in, header, reply);
				// Unlike the download path, no URL is given, so connect uses its own target.
				if (sdr.connect()) {
					// On success the response is relayed by SocketPipe, and replyToClient is not
					// called here.
					SocketPipe.execute(sdr);
				} else {
					replyToClient(reply);
				}
			}
			else {
				replyToClient(reply);
			}
		}
		catch (Throwable e) {
			// Any Throwable is rethrown as a plain Exception holding only its toString text.
			throw new Exception(e.toString());
		} finally {
			sdr = null;
			Log.debug("Going out SdrTransObject .. 1");
			// Runs on every path, even when dialing failed. Only KeepAlive 0 asks the dialer to
			// drop the link.
			DialerUtil.sdrdialer.disconnect(getKeepAlive());
			Log.debug("Going out SdrTransObject .. 2");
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
		Log.debug("In  SdrTransObject.. createPathToSdr");
		
		try {
			DialerUtil.sdrdialer.dial();
			return true;
		} catch (Throwable e) {
			reply.put("RetCode",CMDefConf.RETCODE55);
			if (e!=null) {
				reply.put("Details","Dialer problem : "+e.getMessage());
			}
		}
		return false;
	}

		
	
	
}
