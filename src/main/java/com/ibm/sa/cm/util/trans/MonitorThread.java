/*
 * Runs as a low-priority thread started by its constructor; every CMConf.MONITORTIME minutes it
 * asks ConnectionManager.tpm to check sockets and calls checkLifeExceed on each registered
 * handler. It also touches a heartbeat file periodically. add, remove and the scan share one
 * static Vector under the instance lock, and each new instance replaces that Vector. go() wakes
 * the loop early.
 */
package com.ibm.sa.cm.util.trans;

import com.ibm.sa.cm.gtm.ClientHandler;
import com.ibm.sa.cm.server.ConnectionManager;
import com.ibm.sa.cm.util.cfg.CMConf;
import com.ibm.sa.cm.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class MonitorThread extends Thread{
	
	
	private static Vector gateways = null;

	public MonitorThread(){
		
		gateways = new Vector();

		setPriority(Thread.MIN_PRIORITY);
		start();
	}

	public synchronized void add(Object v){
		Log.debug("Add to Monitor");
		if(gateways != null){
			gateways.addElement(v);
		}
	}

	public synchronized void remove(Object v){
		Log.debug("Remove from Monitor");
		if(gateways != null){
			gateways.removeElement(v);
		}
	}
	
	public synchronized void checkLifeExceed(){
		Log.debug("Check Life Exceed");
		Enumeration en = gateways.elements();
		
		while(en.hasMoreElements()){
			try{
				// An element that is not a ClientHandler throws ClassCastException, which is
				// logged, and the scan continues. Setting ch to null only drops the local
				// reference.
				ClientHandler ch = (ClientHandler)en.nextElement();
				if(ch == null){
					System.gc();
					continue;
				}
				boolean life = false;
				if(ch!= null)life = ch.checkLifeExceed();
				if(life){
					ch = null;
					System.gc();	
				}	
			}catch(Exception e){
				Log.debug("MonitorThread:checkLifeExceed()", e);	
			}
		}
	}
	
	public void go(){
		try{
			synchronized(this){
				notify();
			}
		}catch(Exception e){}
	}
	
	public void run(){
		
		int count = 0;
		while(true){
			// count grows by MONITORTIME each pass, and the heartbeat is written once count
			// exceeds 58. With MONITORTIME 5, count reaches 60 after twelve passes, so the
			// thirteenth pass writes it, about every 65 minutes.
			if(count >58){
				makeHB();
				count = 0;
			}else{
				count = count + CMConf.MONITORTIME;		
			}
			ConnectionManager.tpm.checkSockets();
			Log.debug("MonitorThread:run().."+gateways.size());
			checkLifeExceed();
			try{
				synchronized(this){			
					// The wait sits inside synchronized(this) so that notify in go() can wake it
					// before the interval ends.
					wait(CMConf.MONITORTIME*60*1000);
				}
			}catch(Exception e){
				Log.error("MonitorThread:run()"+this,e);
			}
		}
	}
	
	/**
	 * Updates the heartbeat's modification time, or creates the file if it is absent; on Java 1.1
	 * makeHBJ11 is used instead.
	 */
	public static void makeHB() {
		File heartbeat = new File("/var/svcagent/locks/sacm.hb");
		
		if(EnvUtils.isJavaVersion(EnvUtils.JAVA_1_1)){
			makeHBJ11(heartbeat);
		}else if (heartbeat.exists()) {
			boolean suc = heartbeat.setLastModified(System.currentTimeMillis());
			if(!suc)Log.message("Failed to update HeartBeat "+heartbeat);
		} else {
			try {
				heartbeat.createNewFile();
			} catch(IOException ie) {
				Log.message("Failed to start the HB file ", ie);
			}
		}
	}

	public static void makeHBJ11(File heartbeat){
		FileInputStream fs = null;
		FileOutputStream os = null;
		try {
			// Rewrites the file with its own bytes so that its modification time changes; a
			// missing file is created holding six marker bytes.
			if (heartbeat.exists()) {
				byte[] buf = new byte[(int)heartbeat.length()];
				fs = new FileInputStream(heartbeat);
				fs.read(buf);
				os = new FileOutputStream(heartbeat);
				os.write(buf);
				buf = null;	
				fs.close();
			}else{
				byte[] buf = {'h','b','i','n','i','t'};
				os = new FileOutputStream(heartbeat);
				os.write(buf);
				buf = null;	
			}
		} catch(IOException ie) {
			Log.message("J11 - Failed to start the HB file ", ie);
		}finally{	
			try{	
				os.close();
			}catch(Exception e){}
			try{
				fs.close();
			}catch(Exception e){}
			fs = null;
			os = null;
		}
	}
}
