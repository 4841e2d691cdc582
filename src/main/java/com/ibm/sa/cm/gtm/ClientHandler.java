package com.ibm.sa.cm.gtm;

import com.ibm.sa.cm.util.cfg.CMConf;
import com.ibm.sa.cm.util.cfg.CMDefConf;
import com.ibm.sa.cm.util.log.Log;
import com.ibm.sa.cm.util.trans.HttpHeader;
import com.ibm.sa.cm.util.trans.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Handles Client connections Gateway in general under various scenarios.
 * This is the main interface to the rest of the Client related processing.
 * Each request is treated as one of several possible transaction types.
 */
public class ClientHandler implements Runnable {


	/** Socket connection to the Client */
	private Socket socket;

	/** An InputStream for reading from the Client */
	private InputStream in;

	/** transaction object */
	private TransObject tobj;

	/** Connection start time */
	private long connectTime;
	
	/** Current processing status */
	private boolean inprocess;
	
	/** String to hold socket name */
	private String socketName;
	

	/**
	 * Constructor
	 * @param socket a Socket connection to the Client
	 */
	public ClientHandler(Socket socket) 
	{
		// connectTime starts at construction, so both the wait limit and the life limit count time
		// spent queued.
		this.socket = socket;
		this.socketName = IOUtil.getSocketName(socket);
		connectTime = System.currentTimeMillis();
	}


	/**
	 * Check whether the Client's request has spent too much time on waiting for
	 * other pending Client's requests to finish.  If the waiting limit has
	 * exceeded, the request should time out and be removed from the waiting list.
	 * Otherwise, this request will have to continue to wait until another pending
	 * request finishes execution.
	 * @return true if Client has waited too long; false otherwise
	 */
	public synchronized boolean checkWaitExceed() 
	{
		try {
			Log.debug("ClientHandler:checkWaitExceed() "+socket);
			// True means "drop from the waiting list". A handler that has started running
			// (inprocess) leaves the list without a timeout reply.
			if (isSocketClosed()) {
				return true;
			}
			else if (inprocess) {
				return true;
			} 
			else{
				Log.debug(""+((System.currentTimeMillis()-connectTime)+" : "+(CMConf.GATEWAYQUEUETIMEOUT*1000)));
				// GATEWAYQUEUETIMEOUT is in seconds; for example 30 gives 30000 ms. Reaching it
				// exactly counts as exceeded.
				if ((System.currentTimeMillis()-connectTime) >= (CMConf.GATEWAYQUEUETIMEOUT*1000)) {
					Log.error("Gateway exceeded wait time..."+socketName);
					// This holds the handler's lock through the reply's 2 s pause and cleanUp.
					this.replyToClient(CMDefConf.RETCODE2000,"ConnectionManager No available connections");
					inprocess = false;
					return true;
				}
			}
		} catch (Throwable e) {
			Log.debug("ClientHandler:checkWaitExceed(): "+socketName,e);
			cleanUp();
			inprocess=false;
			return true;
		}
		return false;
	}
	
	/**
	 * Sets the current processing status.
	 * @param b process status
	 */
	private synchronized void setInProcess(boolean b) {
		inprocess = b;
	}

	/**
	 * Gets the current processing status.
	 * @return process status
	 */
	private synchronized boolean getInProcess() {
		return inprocess;
	}
	


	/**
	 * Sends a response to the Client if there is a problem.
	 * @param retcode Return Code
	 * @param details details text for the reply
	 * @throws Exception if exceptions
	 */
	private void replyToClient(String retcode, String details) throws Exception {
	
		Log.debug("ClientHandler:replyToClient:"+socketName);
		String lastline=details;
		
		// The write timeout is GATEWAYREADTIMEOUT seconds, converted to milliseconds.
		OutputStream out = IOUtil.getOutputStream(socket, null, false, true, CMConf.GATEWAYREADTIMEOUT*1000);
	
		// A null details value is passed to getXml unchanged, without a line ending.
		if (details!=null) {
			lastline = details+"\r\n";
		}
		out.write("HTTP/1.0 200 OK\r\n".getBytes());
		out.flush();
		out.write("x-xml-character-encoding:UTF8\r\n".getBytes());
		out.flush();
		out.write("accept-ranges:bytes\r\n".getBytes());
		out.flush();
		out.write("Content-Type:application/octet-stream\r\n".getBytes());
		out.flush();
		out.write("Content-Language:en\r\n".getBytes());
		out.flush();
		out.write("\r\n".getBytes());
		out.flush();
		out.write(IOUtil.getXml(lastline,retcode).getBytes());
		out.flush();
		// The socket is closed 2 s after the last write, and every caller blocks for that time.
		Thread.sleep(2000);
		cleanUp();
	}


	/**
	 * Check whether the Client's request has spent too much time in processing. 
	 * If the processing time limit has exceeded, the request should time out and be removed
	 * from the working list.
	 * @return true if Client has processed too long; false otherwise
	 */
	public boolean checkLifeExceed() 
	{
		try {
			Log.debug("ClientHandler:checkLifeExceed() "+socketName);
			Log.debug("current="+System.currentTimeMillis()+" start="+connectTime);
			if (isSocketClosed()) {
				return true;
			}
			// GATEWAYLIFELIMIT is in minutes; for example 5 gives 300000 ms. The throw routes to
			// the catch, which closes the socket and reports exceeded.
			if (System.currentTimeMillis()-connectTime >= (CMConf.GATEWAYLIFELIMIT*60*1000)) {
				throw new Exception("Gateway life time limit exceeded");
			}
		} catch (Throwable e) {
			Log.error("ClientHandler:checkLifeExceed(): "+socketName,e);
			cleanUp();
			return true;
		}
		return false;
	}

	/**
	 * Clean up the resources that has been used by the Client related threads when
	 * handling any request.
	 */
	private void cleanUp() {
		try {
			if(socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			Log.debug("ClientHandler:cleanUp()"+socketName,e);
	    }
		finally {
			in = null;
			socket = null;
		        tobj = null;
		}
	}
	

	/**
	 * Checks whether the socket connection has been closed or not.
	 * @return true if closed; false otherwise
	 */
	private boolean isSocketClosed() {
		try {
			// the socket reference is cleared by cleanUp() once closed
			if (socket != null) {
				return false;
			}
		} catch (Exception e) {
		}
		return true;
	}
	
	/**
	 * Maps the TRANSTYPE header value to a transaction type.
	 * @param header request header
	 * @return 0 for SDR, 1 for CFG, 2 for PGR, 3 for DOWNLOAD:, -1 otherwise
	 * @throws Exception if exceptions
	 */
	private int getTransType(Hashtable header) throws Exception{
		// A missing TRANSTYPE gives -1. SDR, CFG and PGR ignore case and surrounding spaces. The
		// "DOWNLOAD:" prefix is matched case-sensitively.
		if (header.containsKey("TRANSTYPE")) {
			String transtype = (String)header.get("TRANSTYPE");
			if (transtype.trim().equalsIgnoreCase("SDR"))
				return 0;
			else if (transtype.trim().equalsIgnoreCase("CFG"))
				return 1;
			else if (transtype.trim().equalsIgnoreCase("PGR"))
				return 2;
			else if (transtype.trim().startsWith("DOWNLOAD:"))
				return 3;
		}
		return -1;	
	}
	
	/**
	 * Read the HTTP header from the Client.
	 * @return a HttpHeader object containing the header sent by the Client
	 * @param in InputStream that could contain data
	 * @throws IOException if exceptions
	 */
	public HttpHeader getHeader(InputStream in) throws IOException
	{
		HttpHeader ret = new HttpHeader();

		// Browsers send this terminated by 2 CR/LF's. This means we need
		// to read until we get two CR/LF's in a row - an empty line.
		for (;;) {

			String s = IOUtil.readLine(in);
			Log.debug("ClientHandler:getHeader()"+s);
			// An empty line ends the header, and the body is left unread in the stream.
			if (s.length() <= 0) {
				break;
			}
			ret.addLine(s);
		}
		return ret;
	}

	public void run(){
		try	{
			// Once this is set, checkWaitExceed returns true without sending its timeout reply.
			setInProcess(true);
			if(!getInProcess())
				return;
			if (!isSocketClosed()) {
				in = IOUtil.getInputStream(socket, null, true, false, CMConf.GATEWAYREADTIMEOUT*1000);
				HttpHeader header = getHeader(in);
				if (header.isPostRequest()) {
					// PGR is answered as unsupported and never builds a transaction object.
					// replyToClient also closes the socket.
					switch (this.getTransType(header.header)) {
						case 0:
							tobj = new SdrTransObject(socket,in,header.header);
							break;
						case 1:
							tobj = new CfgTransObject(socket,in,header.header);
							break;
						case 2:
							Log.message("Pager not supported "+socket);
							replyToClient(CMDefConf.RETCODE5000,"ConnectionManager Pager not supported");
							break;
						case 3:
							tobj = new DownloadTransObject(socket,in,header.header);
							break;
						default:
							Log.message("Unsupported transaction type from "+socket);
							replyToClient(CMDefConf.RETCODE5000,"ConnectionManager Unsupported transaction type");
							break;
					}
				} else {
					Log.message("Unsupported request type from "+socketName);
				}
				// tobj stays null for PGR, unknown types and non-POST requests. A non-POST request
				// gets no reply and is only closed below.
				if (tobj != null) {
					tobj.execute();
				}
			}
		} catch (Exception e) {
			// Exceptions whose text contains "``" are not logged.
			if (e != null && e.toString().indexOf("``")<0)
				Log.error("ClientHandler:run(): "+socketName,e);
		} finally {
			Log.message("Completed service for gateway : ",socketName);
			// Always runs. cleanUp may already have run from replyToClient; the null check on
			// socket makes repeat calls harmless.
			cleanUp();
		}
	}


	


}
