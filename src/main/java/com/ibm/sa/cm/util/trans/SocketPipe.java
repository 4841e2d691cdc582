/*
 * Relays one gateway request to an SDR server over an HTTP connection and returns the answer to
 * the gateway socket. execute runs two pipes in turn: the first copies the gateway's request into
 * the SDR connection on its own thread, and the second sends the gateway a 200 header built from
 * the SDR response and then copies the SDR body back. download and downloadcfg skip the upload
 * half and answer with generated XML, which download follows with the raw SDR body. Both pipes of
 * one call share a lock object: the caller holds it while starting a pipe thread and waits on it,
 * and run() notifies it when copying ends, leaving any error text in err for the caller.
 */
package com.ibm.sa.cm.util.trans;

import com.ibm.sa.cm.util.cfg.CMConf;
import com.ibm.sa.cm.util.cfg.CMDefConf;
import com.ibm.sa.cm.util.cfg.ConfigManager;
import com.ibm.sa.cm.util.cfg.DownloadConf;
import com.ibm.sa.cm.util.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URLConnection;
import java.util.Hashtable;

public class SocketPipe implements Runnable {

	/**
	 * Partner pipe set by join; run() copies only while it is non-null, so a pipe must be joined
	 * before it moves any data, and close() unjoins it.
	 */
	private SocketPipe reverse = null;
	private InputStream from;
	public OutputStream to;
	private byte buffer[];
	private int blockDelay;
	/**
	 * Read timeout in milliseconds handed to ReadThread; setDownload leaves it at 0, in which case
	 * run() falls back to SDRREADTIMEOUT scaled by 1000.
	 */
	private int timeout = 0;
	/**
	 * Monitor shared by both pipes of one transfer; the static drivers wait on it and run() calls
	 * notifyAll on it when copying stops.
	 */
	private Object lock;
	/**
	 * Passed to ReadThread; only the gateway-to-SDR set clears it.
	 */
	private boolean close = true;
	private int blockSize;
	/**
	 * Error text from run(), read by the static drivers after lock.wait() returns; a non-null
	 * value is turned into an exception there.
	 */
	public String err;
	private String fromstr;
	private String tostr;
	
	/**
	 * How long, in milliseconds, the SDR input stream is given to respond; 600000 is the
	 * ten-minute default, recomputed by setSdrResponseTime before any set that reads the SDR body.
	 */
	private int SDRRESPONSETIME = 600000;

	/**
	 * Create a new socketpipe, but do not join it to any other. You can join the socket
	 * pipe with another one to complete its work once it has been created.
	 */
	public SocketPipe(Object lock, int blockSize, int blockDelay) {
		this.lock = lock;
		this.blockDelay = blockDelay;
		this.blockSize = blockSize;
	}

	/**
	 * Create a new sdrpipe.
	 */
	public void set(Socket Sock, InputStream gatewayIn, URLConnection sdr)
			throws Exception {
		Log.debug("Creating SocketPipe..." + "between " + Sock + "  and  " + sdr);

		// Upload direction: reads come from the gateway, so the gateway timeout applies, scaled by
		// 1000 like every CMConf timeout in this class.
		this.timeout = CMConf.GATEWAYREADTIMEOUT * 1000;
		this.close = false;

		try {
			this.fromstr = "Gateway " + IOUtil.getSocketName(Sock);
			this.tostr = "SDR";

			// Setup the from and to streams of the pipe
			this.from = new BufferedInputStream(new DataInputStream(gatewayIn));
			// The SDR request body stream; execute closes it after run() finishes, which ends the
			// upload.
			this.to = new BufferedOutputStream(new DataOutputStream(IOUtil
					.getOutputStream(null, sdr, false, true,
							CMConf.SDRCONNECTTIMEOUT * 1000)));
		} catch (Exception e) {
			Log.error("SocketPipe: cannot get streams " + this, e);
			throw e;
		}
	}

	/**
	 * Create a new sdrpipe.
	 */
	public void set(URLConnection sdr, Socket Sock)
			throws Throwable {
		Log.debug("Creating SocketPipe..." + "between " + sdr + "  and  "
				+ Sock);

		this.timeout = CMConf.SDRREADTIMEOUT * 1000;
		
		try {
			this.fromstr = "SDR";
			this.tostr = "Gateway " + IOUtil.getSocketName(Sock);
			// Setup the from and to streams of the pipe
			this.to = new BufferedOutputStream(new DataOutputStream(IOUtil
					.getOutputStream(Sock, null, false, true,
							CMConf.GATEWAYREADTIMEOUT * 1000)));
			
			// The response code is checked before getInputStream, so a redirect or 503 is answered
			// from its headers alone; on true, from stays null and the later run() copies nothing.
			if(to !=null && checkFailed((HttpURLConnection)sdr,this.to)){
				return;
			}
			
			// SDRRESPONSETIME must already be set here, which is why the drivers call
			// setSdrResponseTime first.
			this.from = new BufferedInputStream(new DataInputStream(IOUtil
					.getInputStream(null, sdr, true, false,SDRRESPONSETIME )));
			if (from != null && to != null) {
				// Only the headers are sent here; the body follows once join starts run().
				sendHeader((HttpURLConnection)sdr, this.to);
			}
		} catch (Throwable e) {
			Log.error("SocketPipe: set " + this, e);		
			// The failure is reported to the gateway through the pipe's own stream when it exists,
			// otherwise through a fresh stream on the socket; errors from this report are only
			// logged, so the original Throwable is the one rethrown.
			try{
				if(to!=null){
					sendHeader(to,CMDefConf.RETCODE2000,"SDR Problem : "+e.getMessage());
				}else if(Sock!=null){
					sendHeader(Sock,CMDefConf.RETCODE2000,"SDR Problem : "+e.getMessage());
				}
			}catch(Exception ex){
				Log.debug("SocketPipe:set:sdr",ex);
			}
			throw e;
		}
	}
	
	/**
	 * Like the response half of set, but instead of relaying SDR headers it sends a generated XML
	 * status carrying the content length, after which run() appends the raw SDR body. timeout is
	 * never set here, so run() uses SDRREADTIMEOUT.
	 */
	public void setDownload(URLConnection sdr, Socket Sock) throws Throwable {
		Log.debug("Creating download SocketPipe..." + "between " + sdr + "  and  "
				+ Sock);

		try {
			this.fromstr = "SDR";
			this.tostr = "Gateway " + IOUtil.getSocketName(Sock);

			this.to = new BufferedOutputStream(new DataOutputStream(IOUtil
					.getOutputStream(Sock, null, false, true,
							CMConf.GATEWAYREADTIMEOUT * 1000)));
			if(to !=null && checkFailed((HttpURLConnection)sdr,this.to)){
				return;
			}
			this.from = new BufferedInputStream(new DataInputStream(IOUtil
					.getInputStream(null, sdr, true, false,SDRRESPONSETIME)));
			if (from != null && to != null) {
				sendData((HttpURLConnection)sdr, this.to);
			}
		} catch (Throwable e) {
			Log.error("SocketPipe: setDownload " + this, e);
			try{
				if(to!=null){
					sendHeader(to,CMDefConf.RETCODE2000,"SDR Problem : "+e.getMessage());
				}else if(Sock!=null){
					sendHeader(Sock,CMDefConf.RETCODE2000,"SDR Problem : "+e.getMessage());
				}
			}catch(Exception ex){
				Log.debug("SocketPipe:set:sdr",ex);
			}
			throw e;
		}
		
	}

	/**
	 * Handles the whole configuration download on the calling thread: the SDR body is parsed into
	 * tr, stored with the connection's last-modified time through ConfigManager.updateCfg under
	 * DOWNLOAD, and summarised to the gateway as XML; no pipe thread runs.
	 */
	public void setDownloadCfg(URLConnection sdr,
			Socket Sock) throws Throwable {

		Log.debug("Creating download cfg SocketPipe..." + "between " + sdr
				+ "  and  " + Sock);
		this.timeout = CMConf.SDRREADTIMEOUT * 1000;		

		try {
			Hashtable tr = new Hashtable();
			this.fromstr = "SDR";
			this.tostr = "Gateway " + IOUtil.getSocketName(Sock);

			this.to = new BufferedOutputStream(new DataOutputStream(IOUtil
					.getOutputStream(Sock, null, false, true,
							CMConf.GATEWAYREADTIMEOUT * 1000)));
			if(to !=null && checkFailed((HttpURLConnection)sdr,this.to)){
				return;
			}
			
			this.from = new BufferedInputStream(new DataInputStream(IOUtil
					.getInputStream(null, sdr, true, false,SDRRESPONSETIME)));
			if (from != null && to != null) {
				IOUtil.parseTransaction(this.from, new BufferedReader(
						new InputStreamReader(this.from)), tr);
				ConfigManager.updateCfg("DOWNLOAD", tr, tr, sdr
						.getLastModified());
				sendDataCfg((HttpURLConnection)sdr, this.to, tr);
			}
		} catch (Throwable e) {
			Log.error("SocketPipe: setDownloadCfg " + this, e);
			try{
				if(to!=null){
					sendHeader(to,CMDefConf.RETCODE2000,"SDR Problem : "+e.getMessage());
				}else if(Sock!=null){
					sendHeader(Sock,CMDefConf.RETCODE2000,"SDR Problem : "+e.getMessage());
				}
			}catch(Exception ex){
				Log.debug("SocketPipe:set:sdr",ex);
			}
			throw e;
		}
	}
	
	/**
	 * Returns true when it has already answered the gateway: 301 also stores Location under
	 * SdrServerRedirect in the SACM configuration, 301 and 302 pass Location into the XML, and 503
	 * passes Retry-After in the same slot. Any other code, or any exception including one from
	 * getResponseCode, yields false, so the caller goes on to read the body.
	 */
	public boolean checkFailed(HttpURLConnection sdr,OutputStream ht){
		try{
			Log.debug("SocketPipe:checkFailed");
	
			int code = sdr.getResponseCode();
			Log.debug("Code="+code);
	
			if(code==HttpURLConnection.HTTP_MOVED_PERM
			 ||code==HttpURLConnection.HTTP_MOVED_TEMP){
			String location = sdr.getHeaderField("Location");
			Log.debug("Location="+location);
	           
			if(code==HttpURLConnection.HTTP_MOVED_PERM){
				try{
					Hashtable tr = new Hashtable();
					tr.put("SdrServerRedirect",location);
					// A failure to save the redirect is only logged, and the gateway is still
					// answered.
					ConfigManager.updateCfg("SACM", tr,new Hashtable());
				}catch(Exception ex){
					Log.debug("SocketPipe:checkFailed:"+location,ex);
				}
				sendHeader(ht,String.valueOf(HttpURLConnection.HTTP_MOVED_PERM),"SDR Problem : Redirected "+location,location);
				return true;
			}
			sendHeader(ht,String.valueOf(HttpURLConnection.HTTP_MOVED_TEMP),"SDR Problem : Redirected "+location,location);
			return true;
			}else if(code==HttpURLConnection.HTTP_UNAVAILABLE){
			 String retry = sdr.getHeaderField("Retry-After");
			 sendHeader(ht,String.valueOf(HttpURLConnection.HTTP_UNAVAILABLE),"SDR Problem : RetryAfter "+retry,retry);
			 return true;
			}
		  return false;
	  }catch(Exception ex){
    	Log.debug("SocketPipe:checkFailed ",ex);
          return false;
	  }
	}
	
	/**
	 * The status line is always 200, whatever the SDR returned. Header fields are read by index
	 * from 1 upward, since in the JDK implementation index 0 holds the status line with a null
	 * key, and the first null key or value ends the list.
	 */
	public void sendHeader(HttpURLConnection sdr, OutputStream ht)
			throws IOException {

		ht.write("HTTP/1.0 200 OK\r\n".getBytes());
		ht.flush();

		for (int i = 1; true; i++) {
			String inkey = sdr.getHeaderFieldKey(i);
			String inval = sdr.getHeaderField(i);
			if (inkey == null || inval == null)
				break;
			
        	Log.debug("KEY: "+inkey);
        	Log.debug("VALUE: "+inval);
			// Transfer-Encoding is dropped because run() writes the bytes of the connection's
			// input stream as they are, without any transfer coding of its own.
			if (inkey == null || inval == null || inkey.trim().equalsIgnoreCase("Transfer-Encoding"))
				continue;	
	
				String line = inkey.trim() + ": " + inval.trim() + "\r\n";
				ht.write(line.getBytes());
				ht.flush();
		}
		// A blank line ends the header block.
		ht.write("\r\n".getBytes());
		ht.flush();
	}

	/**
	 * The body is an XML status built from OK, RETCODE100, the trimmed URL path and the SDR
	 * content length, written after a 200 status line and fixed headers.
	 */
	public void sendData(HttpURLConnection sdr, OutputStream ht) throws Exception {
		String msg = null;

		try {

			Log.debug("sendData..."+sdr.getContentLength());
			msg = IOUtil.getXml("OK", CMDefConf.RETCODE100, sdr.getURL().getFile().trim(),sdr.getContentLength());
			ht.write("HTTP/1.0 200 OK\r\n".getBytes());
			ht.flush();
			ht.write("x-xml-character-encoding:UTF8\r\n".getBytes());
			ht.flush();
			ht.write("accept-ranges:bytes\r\n".getBytes());
			ht.flush();
			ht.write("Content-Type:application/octet-stream\r\n".getBytes());
			ht.flush();
			ht.write("Content-Language:en\r\n".getBytes());
			ht.flush();
			ht.write("\r\n".getBytes());
			ht.flush();
			ht.write(msg.getBytes());
			ht.flush();
			
			try{
				// Pauses half a second after the last write before returning; an interrupt is
				// swallowed.
				Thread.sleep(500);
			}catch(Exception ex){}
		} catch (Exception e) {
			Log.error("SocketPipe: sendData " + msg + this, e);
			throw e;
		}
	}

	/**
	 * Writes nothing when ht or tr is null. RetCode and Details come from the parsed transaction
	 * and the two version fields from DownloadConf; each missing value becomes an empty string
	 * before IOUtil.getXml builds the body.
	 */
	public void sendDataCfg(HttpURLConnection sdr, OutputStream ht,Hashtable tr)
			throws Exception {
		String msg = null;

		try {
			Log.debug("sendDataCfg...");
			if(ht!=null && tr!=null){
				String code = null;
				String msgdesp = null;
				String hmcVersion = null;
				String aixVersion = null;
	    			if(tr.containsKey("RetCode") && tr.get("RetCode")!=null){
				code = (String) tr.get("RetCode");
			}
			    	if(tr.containsKey("Details") && tr.get("Details")!=null){
				msgdesp = (String) tr.get("Details");
			}
	
				hmcVersion = DownloadConf.HMCSAVERSION;
				aixVersion = DownloadConf.AIXSAVERSION;
	
				if(code==null)
					code="";
				if(msgdesp==null)
					msgdesp="";
					
				if(hmcVersion==null){
					hmcVersion = "";		
				}
				if(aixVersion==null){
					aixVersion = "";
				}
	
				msg = IOUtil.getXml(msgdesp, code, aixVersion, hmcVersion);
				ht.write("HTTP/1.0 200 OK\r\n".getBytes());
				ht.flush();
				ht.write("x-xml-character-encoding:UTF8\r\n".getBytes());
				ht.flush();
				ht.write("accept-ranges:bytes\r\n".getBytes());
				ht.flush();
				ht.write("Content-Type:application/octet-stream\r\n".getBytes());
				ht.flush();
				ht.write("Content-Language:en\r\n".getBytes());
				ht.flush();
				ht.write("\r\n".getBytes());
				ht.flush();
				ht.write(msg.getBytes());
				ht.flush();
				
				try{
					Thread.sleep(500);
				}catch(Exception ex){}
			}
		} catch (Exception e) {
			Log.error("SocketPipe: sendDataCfg " + msg + this, e);
			throw e;
		}
	}

	/**
	 * reverse is set before the thread starts, because run() stops at once while it is null.
	 */
	public void join(SocketPipe with) throws Exception {
		Log.debug("Joining " + with + " with " + this);
		this.reverse = with;
		new Thread(this).start();
	}

	/**
	 * Closes only this pipe's input stream; its output stream is left alone, and the partner's
	 * close() is what calls this.
	 */
	public void unjoin() {
		Log.debug("Unjoining " + this.reverse + " from " + this);

		try {
			try {
				if (from != null)
					from.close();
			} catch (Throwable e) {
			}

		} catch (Throwable e) {
			Log.error("SocketPipe: error unjoining streams and sockets " + this
					+ " and  " + this.reverse, e);
		}
	}

	/**
	 * Runs on the thread started by join. A ReadThread built from from, the timeout, close and
	 * blockSize hands back one buffer per read(), and each buffer is written and flushed to the
	 * other end, with a blockDelay pause when positive, until the reader returns null or is no
	 * longer alive.
	 */
	public void run() {
		Log.debug("SocketPipe ... run..." + this.timeout);
		// A timeout of 0 means none was set, as after setDownload, so SDRREADTIMEOUT scaled by
		// 1000 is used.
		ReadThread reader = new ReadThread(from, (this.timeout > 0) ? this.timeout
				: CMConf.SDRREADTIMEOUT * 1000, this.close, this.blockSize);
		try {
			while ((this.reverse != null && from != null && to != null)) {
				try {
					if (reader != null) {
						this.buffer = reader.read();
					}

					if (this.buffer == null || reader == null
							|| reader.isAlive() == false
							|| reader.isInterrupted()) {
						break;
					}
					Log.debug("data length=" + this.buffer.length);
					to.write(this.buffer, 0, this.buffer.length);
					to.flush();
					Log.debug("after writing to sdr");
					
					if(blockDelay > 0 ){
						IOUtil.sleep(blockDelay);
					}
					
				} catch (Throwable e) {
					if (e != null) {						
						// Errors are kept with a `` prefix rather than thrown, so the waiting
						// driver turns them into an exception.
						this.err = "``" + e.getMessage();
						break;
					} else {
						this.err = "``SocketPipe: connection lost between "
								+ this + " and " + this.reverse;
						break;
					}
				}
			}
		} catch (Throwable e) {			
			if (reader != null && reader.exp != null) {
				this.err = reader.exp;
			}
			try {			
				if (reader != null) {
					reader.interrupt();
					reader = null;
				}
			} catch (Exception ex) {
			}
			reader = null;
			
			try{
				// Same cleanup as the normal exit below, then the Throwable is rethrown on this
				// pipe's thread after the waiting driver has been woken.
				synchronized (lock) {
					if (lock != null) {
						lock.notifyAll();
					}				
				}
			}catch(Throwable ex){
				Log.error("SocketPipe:run()",ex);
			}
			throw new RuntimeException(e);
		}
		// An error recorded by the reader replaces any error from the loop.
		if (reader != null && reader.exp != null) {
			this.err = reader.exp;
		}
		
		try {				
			if (reader != null) {
				reader.interrupt();
				reader = null;
			}
		} catch (Exception ex) {
		}
		reader = null;
		
		try{
			// notifyAll comes last because it wakes the driver in lock.wait(), which then reads
			// err, so err must be final by now. The driver holds lock from before join until wait
			// releases it, so this block cannot run before the driver waits.
			synchronized (lock) {
				if (lock != null) {
					lock.notifyAll();
				}
			}
			
		}catch(Throwable ex){
			Log.error("SocketPipe:run()",ex);
		}
	}

	/**
	 * Closes both streams of this pipe and the input stream of its partner; an error from each
	 * close is ignored so that the rest still runs.
	 */
	public void close() {
		try {
			try {
				if (from != null)
					from.close();
			} catch (Throwable e) {
			}
			try {
				if (to != null)
					to.close();
			} catch (Throwable e) {
			}

			if (this.reverse != null)
				this.reverse.unjoin();

		} catch (Throwable e) {
			Log.error("SocketPipe: error closing streams and sockets " + this
					+ " and  " + this.reverse, e);
		}
	}

	/**
	 * Used in the log lines to name both ends.
	 */
	public String toString() {
		return "local " + this.fromstr + " remote " + this.tostr;
	}
	
	/**
	 * Error report with no location; any failure is logged at debug level only.
	 */
	private static void sendHeader(OutputStream ht,String sCode, String msg){
		try{
			sendHeader(ht,sCode,msg,null);
		}catch(Throwable e){
			Log.debug("SocketPipe:sendHeader:"+msg);
		}
	}
	
	/**
	 * Opens a stream on the socket itself, for when the pipe never got its own output stream.
	 */
	private static void sendHeader(Socket Sock,String sCode, String msg){
		try{
			sendHeader(IOUtil.getOutputStream(Sock, null, false, true,CMConf.GATEWAYREADTIMEOUT * 1000),sCode,msg,null);
		}catch(Throwable e){
			Log.debug("SocketPipe:sendHeader:"+msg);
		}
	}

	/**
	 * Every report carries a 200 status line and the same fixed headers; the real code travels in
	 * the XML body, with getNewXml used when a location or Retry-After value is given. Nothing is
	 * written when ht is null.
	 */
	private static void sendHeader(OutputStream ht,String sCode, String msg,String loc){
		try{
			Log.debug("SocketPipe:sendHeader :"+sCode+":"+msg+":"+loc);
			if(ht!=null){
				String sendmsg = null;
	       
				
				ht.write("HTTP/1.0 200 OK\r\n".getBytes());
				ht.flush();
				ht.write("x-xml-character-encoding:UTF8\r\n".getBytes());
				ht.flush();
				ht.write("accept-ranges:bytes\r\n".getBytes());
				ht.flush();
				ht.write("Content-Type:application/octet-stream\r\n".getBytes());
				ht.flush();
				ht.write("Content-Language:en\r\n".getBytes());
				ht.flush();
				ht.write("\r\n".getBytes());
				ht.flush();
				
				if(loc==null){
					sendmsg = IOUtil.getXml(msg, sCode);
				}else{
					sendmsg = IOUtil.getNewXml(msg, sCode,loc);
				}
				ht.write(sendmsg.getBytes());
				ht.flush();
				try{
					Thread.sleep(500);
				}catch(Exception ex){}	
			}
		}catch(Throwable e){
			Log.debug("SocketPipe:sendHeader:"+msg);
		}
		
	}
	
	/**
	 * Turns a header value into minutes: the parsed number is divided by KBYTEPERMIN * 1000 and
	 * raised to at least 10. A missing key, or a value that does not parse as an int, gives 0,
	 * which the caller reads as not found.
	 */
	private int getValue(Hashtable header,String key){
		try{
			if(header.containsKey(key)){
				String value = (String)header.get(key);
				int time = Integer.parseInt(value);
				time = time/(CMDefConf.KBYTEPERMIN * 1000);
				if(time<=10){
					time = 10;
				}
				return time;
			}
			return 0;
		}catch(Exception e){
			return 0;
		}
	}
	
	/**
	 * Hashtable keys are case-sensitive, so four spellings of Content-Length are tried in turn.
	 * With no length header every lookup returns 0, time becomes 10, and SDRRESPONSETIME is 10 *
	 * 60 * 1000 = 600000; a length of 30 * KBYTEPERMIN * 1000 gives 30 minutes, or 1800000.
	 * Without a connection or its headers, the default 600000 is used.
	 */
	public void setSdrResponseTime(ConnectionToSdr cs){
     int time = 0;
     if(cs!=null && cs.gathead!=null){
     time = getValue(cs.gathead,"Content-Length");
     if(time<1){
	  time = getValue(cs.gathead,"content-length");
     }
     if(time<1){
	time = getValue(cs.gathead,"Content-length");	
    }
    if(time<1){
	time = getValue(cs.gathead,"CONTENT-LENGTH");
	}
    if(time<1){
	time = 10;//10min
    }
    time = time*60*1000;
    this.SDRRESPONSETIME = time;
  }else{
     this.SDRRESPONSETIME = 600000;
  }
  Log.debug("SDRRESPONSETIME="+this.SDRRESPONSETIME);
 }

	

	/**
	 * Drives a full request: the gateway pipe uploads cs.gatin into the SDR connection on its own
	 * thread while this thread waits on lock. The SDR pipe then sends the response headers, and
	 * its thread copies the SDR body to the gateway socket while this thread waits again. Holding
	 * lock across join and wait means run()'s notifyAll cannot fire before the wait begins.
	 */
	public static void execute(ConnectionToSdr cs) throws Throwable {
		Object lock = new Object();
		Throwable failure = null;

		SocketPipe gw = new SocketPipe(lock, CMConf.BLOCKFROMGATEWAY,
				CMConf.BLOCKDELAYTOSDR);
		SocketPipe sdr = new SocketPipe(lock, CMConf.BLOCKTOSDR, 0);
		try {
			synchronized (lock) {
				try {
					Log.debug("GATEWAY");
					gw.set(cs.gatc, cs.gatin, cs.urlc);
					gw.join(sdr);
					lock.wait();
					if (gw.err != null) {
						throw new Exception(gw.err);
					}
				} catch (Exception e) {
					// Upload failures are reported to the gateway socket before the exception
					// leaves.
					if(cs!=null && cs.gatc!=null){
						sendHeader(cs.gatc,CMDefConf.RETCODE2000,"SDR Problem : "+e.getMessage());
					}
					throw e;
				}finally {
					Log.debug("in finally...");
					try {						
						// Closing the SDR request stream ends the upload before sdr.set asks for
						// the response; it runs on both success and failure.
						if (gw!=null && gw.to != null) {
							gw.to.close();							
						}
					} catch (Throwable ex) {						
					}
				}
				Log.debug("SDR");
				// Must come before set, which reads SDRRESPONSETIME when opening the SDR input
				// stream.
				sdr.setSdrResponseTime(cs);
				sdr.set(cs.urlc, cs.gatc);
				try {
					sdr.join(gw);
					lock.wait();
					if (sdr.err != null) {
						throw new Exception(sdr.err);
					}
				} catch (Exception e) {
					if (sdr != null && sdr.to != null) {
						sendHeader(sdr.to,CMDefConf.RETCODE2000,"SDR Problem : "+e.getMessage());
					}
					throw e;
				}
			}
		} catch (Throwable e) {
			failure = e;
			Log.debug("SocketPipe : execute ", failure);
			if (failure == null) {
				failure = new Exception("");
			}
			throw failure;
		} finally {
			// Closing sdr also unjoins gw, closing its gateway input stream; cs is closed last,
			// whatever the outcome.
			if (sdr != null) {
				sdr.close();
				sdr = null;
			}

			if (cs != null) {
				cs.close();
				cs = null;
			}
			lock = null;
		}
	}

	/**
	 * Skips the upload: gw is only the partner that lets run() copy, so the gateway gets the
	 * generated XML from setDownload and then the raw SDR body.
	 */
	public static void download(ConnectionToSdr cs) throws Throwable {
		Object lock = new Object();

		Throwable failure = null;
		SocketPipe gw = new SocketPipe(lock, CMConf.BLOCKFROMGATEWAY,
				CMConf.BLOCKDELAYTOSDR);
		SocketPipe sdr = new SocketPipe(lock, CMConf.BLOCKTOSDR, 0);
		try {
			synchronized (lock) {				
				Log.debug("GATEWAY");
				Log.debug("SDR");
				sdr.setSdrResponseTime(cs);
				sdr.setDownload(cs.urlc, cs.gatc);
				try {
					sdr.join(gw);
					lock.wait();
					if (sdr.err != null) {
						throw new Exception(sdr.err);
					}
				}catch (Exception e) {
					if (sdr != null && sdr.to != null) {
						sendHeader(sdr.to,CMDefConf.RETCODE2000,"SDR Problem : "+e.getMessage());
					}
					throw e;
				}
			}
		} catch (Throwable e) {
			failure = e;
			if (failure == null) {
				failure = new Exception("");
			}
			Log.debug("SocketPipe:download()", failure);
			throw failure;
		} finally {
			if (sdr != null) {
				sdr.close();
				sdr = null;
			}
			if (cs != null) {
				cs.close();
				cs = null;
			}
			lock = null;
		}
	}

	/**
	 * Everything happens in setDownloadCfg on this thread; no pipe is joined and nothing waits on
	 * lock.
	 */
	public static void downloadcfg(ConnectionToSdr cs) throws Throwable {
		Object lock = new Object();
		Throwable failure = null;

		SocketPipe gw = new SocketPipe(lock, CMConf.BLOCKFROMGATEWAY,
				CMConf.BLOCKDELAYTOSDR);
		SocketPipe sdr = new SocketPipe(lock, CMConf.BLOCKTOSDR, 0);
		try {
			synchronized (lock) {
				Log.debug("GATEWAY");
				Log.debug("SDR");
				sdr.setSdrResponseTime(cs);
				sdr.setDownloadCfg(cs.urlc, cs.gatc);
				try {
					if (sdr.err != null) {
						throw new Exception(sdr.err);
					}
				}catch (Exception e) {
					if (sdr != null && sdr.to != null) {
						sendHeader(sdr.to,CMDefConf.RETCODE2000,"SDR Problem : "+e.getMessage());
					}
					throw e;
				}
			}
		} catch (Throwable e) {
			failure = e;
			if (failure == null) {
				failure = new Exception("");
			}
			Log.debug("SocketPipe:downloadCfg()", failure);
			throw failure;
		} finally {
			if (sdr != null) {
				sdr.close();
				sdr = null;
			}

			if (cs != null) {
				cs.close();
				cs = null;
			}
			lock = null;
		}
	}
}
