/*
 * Provides static helpers for stream, socket and URL-connection I/O, builders for the
 * sessionless-sdr-return-v2 XML replies, and a parser for requests sent as one tag per line. Steps
 * that may block are each run on a helper thread: getting a stream, opening a URL connection and
 * disconnecting. The caller joins that thread with a timeout and accepts the result only if the
 * helper recorded no error text and the step finished within the timeout. The polling
 * read(InputStream) feeds readLine(InputStream), while readLine(InputStream, BufferedReader) first
 * waits briefly through isAvailable. parseTransaction turns lines into table entries through
 * getKey, getVal and remXml.
 */
package com.ibm.sa.cm.util.trans;

import com.ibm.sa.cm.util.cfg.CMConf;
import com.ibm.sa.cm.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class IOUtil{
	
	/**
	 * Reads up to len bytes one at a time and returns -1 only if the very first read hits end of
	 * stream; otherwise it returns the count read before end of stream or len. For example, len 5
	 * with three bytes left returns 3. A null b still consumes the bytes.
	 */
	public static int read(InputStream in, byte[] b, int off, int len) throws IOException{
		if(len<=0) return 0;
		int c=in.read();
		if(c==-1) return -1;
		if(b!=null)b[off]=(byte)c;

		int i=1;
		for(; i<len ; i++){
			c=in.read();
			if(c==-1) break;
			if(b!=null)b[off+i]=(byte)c;
		}
		return i;
	}

	// polls the stream, giving up after about ten empty checks
	public static int read(InputStream in) {
		byte[] bu = new byte[1];
		int n = 0;
		int wait = 10;
		try{
			for(;;) {
				if( (in == null) || (wait <= 0) || (in.available() < 0) ) return -1;
				if(wait == 10){
					// The mask turns the signed byte into 0–255, so a 0xFF byte is not confused
					// with the -1 end marker.
					if( (n = read(in, bu, 0, 1)) > 0 ) return(bu[0] & 0xFF);
					else if( n < 0) return -1;
				}
				if(in.available() == 0){
					if(wait-- > 0){
						IOUtil.sleep(10);
						continue;
					}
				}
				if( in.available() > 0 ) wait = 10; //There is stream
			}
		}catch(Exception e) {
		}
		return -1;
	}

	/**
	 * Each byte becomes the char with the same code and is collected until a CR is directly
	 * followed by an LF. A lone LF stays in the text, and end of stream returns whatever was
	 * collected, possibly an empty string. For example, the bytes a, b, CR, LF give "ab".
	 */
	public static String readLine (InputStream is) throws IOException
	{
		StringBuffer sb =  new StringBuffer();
		int chr;
		boolean start = false;

		for (;;){
			if((chr = read(is)) == -1){
				break;
			}else{
				sb.append((char)chr);
				// start records that the previous byte was CR, so only the two-byte pair ends the
				// line, and setLength removes both of its characters.
				if(start && (chr == '\n')){
					sb.setLength(sb.length()-2);
					break;
				}
				if((chr == '\r')){
					start = true;
				}else{
					start = false;
				}
			}
		}
		
		return sb.toString();
	}

	/**
	 * Checks up to ten times, sleeping 10 ms after each check, so it reports false after roughly
	 * 100 ms with no data; any exception also gives false.
	 */
	public static boolean isAvailable(InputStream in,Reader rd){

		try{
			int i = 10;
			for( ;;){
				// The reader is checked as well because a BufferedReader may already hold buffered
				// text while the underlying stream reports nothing available.
				if( (in.available() > 0) || rd.ready() || i<0 ) return true;
				IOUtil.sleep(10);
				if( (--i) > 0 ) continue;
				else break;
			}
		}catch(Exception e){
			Log.debug("isAvailable..",e);
		}
		return false;
	}

	/**
	 * Returns null if nothing arrives during the short wait; once data is seen, rd.readLine() may
	 * still block until a full line arrives.
	 */
	public static String readLine(InputStream in,BufferedReader rd)throws IOException{
		if( IOUtil.isAvailable(in,rd) ){
			return rd.readLine();
		}else return null;
		
	}

	/**
	 * A null or non-String argument makes the cast or the trim throw, which is logged, and null is
	 * returned.
	 */
	private static String getVal(Object val)
	{
		try{
			return ((String)val).trim();
		}catch(Exception e){
			Log.debug("TransObject:getVal",e);
		}
		return null;
	}

	/**
	 * Thread.sleep clears the interrupted status when it throws, and the exception is swallowed,
	 * so the caller simply carries on.
	 */
	public static void sleep(int time){
		try{ Thread.sleep(time); }catch(Exception e){}
	}

	/**
	 * A non-empty log is renamed into archiveDir with twelve digits of year, month, day, hour and
	 * minute appended to its name; an empty or missing file is deleted instead.
	 */
	public static void archiveFile(String reqDir, String archiveDir, String logName) {

		try{
			File tmp = new File(reqDir, logName);
			Date dat = new Date();
			SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMddHHmm");
			if( tmp.exists() && tmp.length() > 0 ){
				tmp.renameTo(new File(archiveDir,logName+formatDate.format(dat)));
			}else{
				tmp.delete();
			}
		} catch( Exception ie ){
			Log.error("IOUtil:archiveFile:"+reqDir+":"+archiveDir+":"+logName);
		}

	}

	// creates an input stream
	static public InputStream getInputStream(Socket ps, URLConnection urlc,
			boolean disGetInStream, boolean disGetURLCnStream, int timeout) throws IOException{
		InputStream in = null;
		ConnectStream cs = null;
		long startTime = System.currentTimeMillis();
		String exp = null;

		try{
			Log.debug("IOUtil:getInputStream "+timeout);
			// A socket takes precedence over the URL connection when both are given.
			if(ps != null){
				cs = new ConnectStream(ps,disGetInStream,disGetURLCnStream);
			}else if(urlc != null){
				cs = new ConnectStream(urlc,disGetInStream,disGetURLCnStream);
			}
			cs.start();
			if (cs.isAlive()) {
				try {
					// join waits at most timeout ms. An interrupted wait just goes on to read
					// whatever stream the helper has set so far.
					cs.join(timeout);
				} catch (InterruptedException e) {
				// Do nothing.
				}
			}
			in = cs.in;
		}catch(Exception e){
			Log.debug("IOUtil:getInputStream");
		}finally {
			if(cs != null && cs.exp != null){
				exp = cs.exp;
			}
			cs = null;
		}
		// Success needs no error text from the helper, a non-null stream and an elapsed time under
		// timeout. For example, with timeout 5000, a stream obtained after 5200 ms still ends in
		// IOException.
		if( (exp == null || exp.trim().length()<=0) && in != null
				&& System.currentTimeMillis()-startTime < timeout ) return in;
		Log.error("Unable to get InputStream:"+exp);
		throw new IOException("Unable to get InputStream:"+exp);
	}
	
	//creates an output stream
	static public OutputStream getOutputStream(Socket ps, URLConnection urlc,
			boolean disGetOutStream, boolean disGetURLCnStream, int timeout) throws IOException{
		OutputStream out = null;
		ConnectStream cs = null;
		long startTime = System.currentTimeMillis();
		String exp = null;
		
		try{
			Log.debug("IOUtil:getOutputStream");
			if(ps != null){
				cs = new ConnectStream(ps,disGetOutStream,disGetURLCnStream);
			}else if(urlc != null){
				cs = new ConnectStream(urlc,disGetOutStream,disGetURLCnStream);
			}
			cs.start();
			if (cs.isAlive()) {
				try {
					cs.join(timeout);
				} catch (InterruptedException e) {
					// Do nothing.
				}
			}
			// Same join-and-check sequence as getInputStream, but the helper's out field is taken.
			out = cs.out;
		}catch(Exception e){
			Log.debug("IOUtil:getOutputStream");
		}finally {
			if(cs != null && cs.exp != null){
				exp = cs.exp;
			}
			cs = null;
		}
		if( (exp == null || exp.trim().length() <= 0) && out != null
				&& System.currentTimeMillis()-startTime < timeout ) return out;
		Log.error("Unable to get OutputStream:"+exp);
		throw new IOException("Unable to get OutputStream:"+exp);
	}

	//creates a URLConnection
	static public URLConnection openURLConnection(URL url, int timeout, String requestType, String version) throws IOException{
		Connect c = null;
		long startTime = System.currentTimeMillis();
		String exp = null;
		URLConnection con = null;

		try{
			Log.debug("IOUtil:openURLConnection"+url+".");
			// Connect opens the connection on its own thread with the given request type and
			// version; the result is accepted under the same error-text and elapsed-time rules as
			// the stream getters.
			c = new Connect(url,requestType);
			c.setVersion(version);
			c.start();
			if (c.isAlive()) {
				try {
					c.join(timeout);
				} catch (InterruptedException e) {
					// Do nothing.
				}
			}
			con = c.urlConnection;
		}catch(Exception e){
			Log.debug("IOUtil:openURLConnection"+url+timeout+e);
		}finally {
			if(c != null && c.exp != null){
				exp = c.exp;
			}
			c = null;
		}
		if( (exp == null || exp.trim().length() <= 0) && con != null &&
				System.currentTimeMillis()-startTime < timeout ) return con;

		Log.error("URLConnection problem : "+url+":"+timeout+":"+exp);
		throw new IOException("URLConnection problem : "+url+":"+timeout+":"+exp);
	}

	/**
	 * Builds a log label from the remote address, remote port and local port; a null socket or any
	 * exception gives an empty string.
	 */
	static public String getSocketName(Socket si){
		try{
			if (si == null){
				return "";
			}else{
				return  "H: "+si.getInetAddress()+" P: "+
					si.getPort()+" LP: "+si.getLocalPort();
			}
		}catch(Exception e){}
		return "";
	}
    /**
     * Runs the command line through /bin/sh and returns what it wrote to standard output.
     */
    public static String executeOutput(String commandLine) throws Exception
    {
    	String output = "";
        Process child = null;
        Runtime runtime = null;
        StreamGobbler errorGobbler = null;
        StreamGobbler outputGobbler = null;
		try{
			runtime = Runtime.getRuntime();
			String[] cms = new String[3];
			cms[0] = "/bin/sh";
			cms[1] = "-c";
			cms[2] = commandLine;
			child = runtime.exec(cms);
			// stdout and stderr are drained on separate threads, so the child cannot stall on a
			// full pipe before waitFor returns.
			errorGobbler = new StreamGobbler(child.getErrorStream());
			outputGobbler = new StreamGobbler(child.getInputStream());
			errorGobbler.start();
			outputGobbler.start();
			child.waitFor();
	
			// After the process exits, each reader is polled every 100 ms until it finishes, so
			// result holds the complete output; stderr is read but not returned.
			while(errorGobbler.isAlive())
			{
				Thread.sleep(100);			    
			}
	
			while(outputGobbler.isAlive())
			{
				Thread.sleep(100);			    			    
			}
	
			output = outputGobbler.result;
		}catch(Throwable th){
			if(th != null){
		    	throw new Exception("Error in executing command "+commandLine+" "+th.getMessage());
		    }else{
		    	throw new Exception("Error in executing command "+commandLine);
		    }
		}finally{
			child = null;
			runtime = null;
			errorGobbler = null;
			outputGobbler = null;
		}
        return output;
    }
	
	
	/**
	 * Uses CRLF line endings, the given return code and a fixed reason code of 0; val is inserted
	 * without escaping, so it must already be valid XML text.
	 */
	public static String getXml(String val, String rc){
		String xml =
"<?xml version=\"1.0\" ?>\r\n"+
"<!DOCTYPE sessionless-sdr-return-v2 SYSTEM \"sessionless-sdr-return-v2.dtd\"\r\n"+
"[\r\n"+
"]\r\n"+
">\r\n"+
"<sessionless-sdr-return-v2\r\n"+
" return-code=\""+rc+"\"\r\n"+
" reason-code=\"0\"\r\n"+
">\r\n"+
"<reason-qualifier>\r\n"+
"UNSPECIFIED\r\n"+
"</reason-qualifier>\r\n"+
"<return-text>\r\n"+
val+"</return-text>\r\n"+
"</sessionless-sdr-return-v2>\r\n";
		return xml;
	}
	
	/**
	 * sacmCfg and dialerCfg are spliced inside the opening SACM and DIALER tags, so they must be
	 * attribute text such as a leading space followed by name="value" pairs.
	 */
	public static String getCfgXml(String val, String rc, String sacmCfg, String dialerCfg){
		String xml =
"<?xml version=\"1.0\" ?>\r\n"+
"<!DOCTYPE sessionless-sdr-return-v2 SYSTEM \"sessionless-sdr-return-v2.dtd\"\r\n"+
"[\r\n"+
"]\r\n"+
">\r\n"+
"<sessionless-sdr-return-v2\r\n"+
" return-code=\""+rc+"\"\r\n"+
" reason-code=\"0\"\r\n"+
">\r\n"+
"<reason-qualifier>\r\n"+
"UNSPECIFIED\r\n"+
"</reason-qualifier>\r\n"+
"<return-text>\r\n"+
val+"</return-text>\r\n"+
"<SACM"+sacmCfg+">\r\n</SACM>\r\n"+
"<DIALER"+dialerCfg+">\r\n</DIALER>\r\n"+
"</sessionless-sdr-return-v2>\r\n";
		return xml;
	}

	/**
	 * Same reply as the two-argument getXml, except that the reason code comes from the caller.
	 */
	public static String getNewXml(String val, String rc,String reason){
		String xml = 
"<?xml version=\"1.0\" ?>\r\n"+
"<!DOCTYPE sessionless-sdr-return-v2 SYSTEM \"sessionless-sdr-return-v2.dtd\"\r\n"+
"[\r\n"+
"]\r\n"+
">\r\n"+
"<sessionless-sdr-return-v2\r\n"+
" return-code=\""+rc+"\"\r\n"+
"  reason-code=\""+reason+"\"\r\n"+
">\r\n"+
"<reason-qualifier>\r\n"+
"UNSPECIFIED\r\n"+
"</reason-qualifier>\r\n"+
"<return-text>\r\n"+
val+"</return-text>\r\n"+
"</sessionless-sdr-return-v2>\r\n";
		return xml;
	}
		

	/**
	 * Keeps only the part of fileName after its last slash, e.g. /tmp/out.zip becomes out.zip, and
	 * reports it with length in a generic-data element; val is followed by CRLF here.
	 */
	public static String getXml(String val, String rc,String fileName,int length){
		
		if( fileName != null && fileName.indexOf("/") >= 0 ) {
			try{
				fileName = fileName.substring(fileName.lastIndexOf("/")+1);
			} catch(Exception e){}
		}

		String xml = 
"<?xml version=\"1.0\" ?>\r\n"+
"<!DOCTYPE sessionless-sdr-return-v2 SYSTEM \"sessionless-sdr-return-v2.dtd\"\r\n"+
"[\r\n"+
"]\r\n"+
">\r\n"+
"<sessionless-sdr-return-v2\r\n"+
" return-code=\""+rc+"\"\r\n"+
" reason-code=\"0\"\r\n"+
">\r\n"+
"<reason-qualifier>\r\n"+
"UNSPECIFIED\r\n"+
"</reason-qualifier>\r\n"+
"<return-text>\r\n"+
val+"\r\n"+
"</return-text>\r\n"+
"<generic-data    name=\""+fileName+"\"    length=\""+length+"\"/>\r\n"+
"</sessionless-sdr-return-v2>\r\n";
		return xml;
		
	}

	/**
	 * Reports the two version strings as generic-data attributes after val.
	 */
	public static String getXml(String val, String rc,String aixversion,String hscversion){
		
		String xml = 
"<?xml version=\"1.0\" ?>\r\n"+
"<!DOCTYPE sessionless-sdr-return-v2 SYSTEM \"sessionless-sdr-return-v2.dtd\"\r\n"+
"[\r\n"+
"]\r\n"+
">\r\n"+
"<sessionless-sdr-return-v2\r\n"+
" return-code=\""+rc+"\"\r\n"+
" reason-code=\"0\"\r\n"+
">\r\n"+
"<reason-qualifier>\r\n"+
"UNSPECIFIED\r\n"+
"</reason-qualifier>\r\n"+
"<return-text>\r\n"+
val+"\r\n"+
"</return-text>\r\n"+
"<generic-data    aixversion=\""+aixversion+"\"    hscversion=\""+hscversion+"\"/>\r\n"+
"</sessionless-sdr-return-v2>\r\n";
		return xml;
		
	}


	/**
	 * Reads lines until end of stream and parses each as <key>value</key>. Each pair is stored
	 * when the next line is read, and the final pair after the loop. A line without a usable
	 * closing tag has a null key and is not stored, and a missing value becomes "". A later
	 * duplicate key overwrites the earlier one. For example, <name>a &amp; b</name> stores name
	 * with value a & b.
	 */
	static public void parseTransaction(InputStream in, BufferedReader brin,
			Hashtable transData) throws Exception {
		String line = null;
		String k = null;
		String val = null;
		while( (line = brin.readLine()) != null){
			line = line.trim();
			Log.debug("From Client..2.."+line);
			if( (k!= null) && (val!=null)){
				transData.put(k,val);
			}
			k = null;
			val = null;
			k = getKey(line);
			val = getVal(line);
			if(k != null) k = k.trim();
			if(val!=null) val = val.trim();
			else val="";
			val = IOUtil.remXml(val).trim();
			Log.debug("k="+k+" val="+val);
		}
		line = null;
		if( (k!= null) && (val!=null)){
			transData.put(k,val);
		}
		k = null;
		val = null;
	}

	/**
	 * Takes the text between the first "</" and the last ">". For "<a>x</a>", i is 4 and j is 7,
	 * giving "a"; a line starting with "</" gives i 0 and returns null.
	 */
	private static String getKey(String val)
	{
		try{
			int i = val.indexOf("</");
			int j = val.lastIndexOf(">");
			if( ((i <= 0) || (j <= 0)) || j <= i+2 ) return null;
			return val.substring(i+2,j);
		}catch(Exception e){
			Log.debug("TransObject:getKey",e);
		}
		return null;
	}

	/**
	 * Takes the text between the first ">" and the first "</". For "<a></a>", i is 2 and j is 3,
	 * which is not greater than i+1, so null is returned and parseTransaction stores "".
	 */
	private static String getVal(String val)
	{
		try{
			int i = val.indexOf(">");
			int j = val.indexOf("</");
			if( ((i <= 0) || (j <= 0)) || j <= i+1 ) return null;
			return val.substring(i+1,j);
		}catch(Exception e){
			Log.debug("TransObject:getVal",e);
		}
		return null;
	}

	/**
	 * Entities are decoded only if both & and ; occur. &amp; is replaced last so that, for
	 * example, &amp;lt; becomes &lt; rather than <.
	 */
	private static String remXml(String st) {
		try{
			int i = st.indexOf("&");
			int j = st.indexOf(";");
			
			if(( (i < 0) || (j < 0) )) return st;	
			
			st = repChars(st,"&gt;",'>');
			st = repChars(st,"&lt;",'<');
			st = repChars(st,"&apos;",'\'');
			st = repChars(st,"&quot;",'\"');
			st = repChars(st,"&amp;",'&');
		}catch(Exception e){
			Log.debug("TransObject:getVal",e);
		}
		return st;
	}
	
	/**
	 * After each replacement the search resumes just past the inserted character, so that
	 * character is never rescanned.
	 */
	private static String repChars(String org, String tmp,char newChar){
		int i=-1;
		while ((i = org.indexOf(tmp,i+1))>=0){
			try{
				org = org.substring(0,i) + newChar +
					(((org.length()>(tmp.length())) ? org.substring(i+tmp.length()) : ""));
			}catch(Exception e){}
		}
		return org;
	}
	
	public static void readAndDiscard(InputStream in){		
		Log.debug("In readAndDiscard..");
		ReadThread rt = null;
		try{
			while(in != null){
				// The timeout is CMConf.GATEWAYREADTIMEOUT multiplied by 1000. A new reader is
				// created only while the previous one is still alive and not interrupted;
				// otherwise the loop stops, and finally the last reader's error text is logged and
				// the reader is interrupted.
				rt = new ReadThread(in,(CMConf.GATEWAYREADTIMEOUT*1000),false,CMConf.BLOCKFROMGATEWAY);
				if(rt !=null)rt.read();
				if(rt != null && rt.isAlive() && !rt.isInterrupted()){
					continue;
				}else{
					break;
				}				
			}
		}catch(Throwable th){
			Log.debug("IOUtil:readAndDiscard",th);
		}finally{
			try{
				
				if(rt != null&&rt.exp != null){
					Log.debug("IOUtil:readAndDiscard "+rt.exp);
				}
				if(rt != null)rt.interrupt();
			}catch(Exception e){}
			rt = null;
		}
	}
	public static void close(final URLConnection urlcon){
		
		Thread t = null;
		try{
			if(urlcon != null){
					// Disconnecting runs on its own thread and the caller waits at most 30 seconds
					// for it. The cast assumes an HttpURLConnection, and any failure is swallowed
					// inside the thread.
					t = new Thread(){
						public void run(){
							try{
								((HttpURLConnection)urlcon).disconnect();
							}catch(Throwable th){}
						}	
					};
					if(t != null){
						t.start();
						t.join(30*1000);
					}
				}
		}catch(Throwable th){
		}finally{
			 try{t.interrupt();}catch(Exception e){}
			 t = null;
		}
		
		
	}
}
