package com.ibm.sa.cm.server;

import com.ibm.sa.cm.gtm.ClientHandler;
import com.ibm.sa.cm.util.cfg.CMConf;
import com.ibm.sa.cm.util.cfg.CMDefConf;
import com.ibm.sa.cm.util.cfg.ConfigManager;
import com.ibm.sa.cm.util.dial.DialerUtil;
import com.ibm.sa.cm.util.log.Log;
import com.ibm.sa.cm.util.pool.ThreadPool;
import com.ibm.sa.cm.util.trans.EnvUtils;
import com.ibm.sa.cm.util.trans.IOUtil;
import com.ibm.sa.cm.util.trans.MonitorThread;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

/**
 * This class is the main java program for Connection Manager.
 * It is responsible for accepting socket connections from agent gateway(s).
 *
 */
public class ConnectionManager{

	protected static com.ibm.sa.cm.util.log.Log log;


	/**
	 * Config Manager : this object loads configuration settings <br/> 
	 * into cache. The cache is available for use within connection manager objects <br/>
	 * through ConfigManager.getString(key,deflt) method. <br/>
	 * It runs in its own low priority thread.
	 * 
	 * @see com.ibm.sa.cm.util.cfg.ConfigManager
	 */
	protected static ConfigManager cm;

	/** 
	 * Monitor Thread : triggered when a gateway connection 
	 * cannot be handed over to the thread pool.
	 * 
	 * @see com.ibm.sa.cm.util.trans.MonitorThread
	 */
	public static MonitorThread monitor;

	/** 
	 * Thread Pool : This common ThreadPool object is shared across all connections 
	 * 
	 * @see com.ibm.sa.cm.util.pool.ThreadPool
	 */
	public static ThreadPool tpm;

	/**
	 * Listening Server Socket : CM server listens on this socket for incoming 
	 * connections from gateways
	 * 
	 */
	protected ServerSocket ssoc;

	/**
	 * System Properties : This Hashtable contains the jvm properties
	 * 
	 */	
	protected Properties sysProps;

    /**
     * 1000*60*60*24 = 86,400,000 ms, which fits in an int before widening to long.
     */
    protected static final long DAY2MS=1000*60*60*24;

	/**
	 * Constructor : CM server gets initialized. <br/>
	 * This initialization involves <br/>
	 * Loading up configuration data (directory from -DconfigDir, default "tmp") <br/>
	 * Starting up a log file for CM (directory from -DlogDir, default "tmp") <br/>	
	 * Creating a common  Thread Pool for all connections <br/>	
	 * Initializing a Dialer (SDR Dialer) to connect to sdr nodes <br/>	
	 * Starting an SDR Monitor Thread <br/>	
	 * Setting the secure options <br/>	
	 * Creating the main listening socket at the specified port <br/>	
	 * Starting the restart cron thread <br/>	
	 * <br/>
	 * @param port the port value
	 * @exception Exception
	 */
	public ConnectionManager(int port)throws Exception{

        System.out.println("\nStarting ServiceAgent ConnectionManager on port "+port+"\n");

        // The steps below run in order. SecureConnectionManager overrides createServerSocket, and
        // that override runs here, during super construction.
        sysProps=System.getProperties();

		loadConfig();

		startLog(port);

		createThreadPool();

		setDialer();

		startMonitor();

		setSecure();


		createServerSocket(port);
        
        
        startCron();
	}
		

	/**
	 * Method to check if port already in use 
     * @param The port value
	 */
	protected static boolean checkIfExists(int port){

		// Returns true whenever the bind fails for any reason, including an unresolvable cmhost,
		// not only when the port is taken.
		boolean result=false;

		try{
			ServerSocket temp=getServerSocket(port);
			temp.close();		
		}catch(Exception ex){
			result=true;
		}

		return(result);
	}

    /**
    * Method to get host from -Dcmhost=value and
	* create server socket with it
     * @param the port value
     * @return the server socket
     * @throws Exception
    */
    protected static ServerSocket getServerSocket(int port)throws Exception{

		try{
			String cmhost=(String)System.getProperties().get("cmhost");
			if(cmhost!=null && cmhost.trim().length()>0){
				// Binds only to the cmhost address, with a backlog of 50. A bad cmhost fails here
				// rather than falling back to all interfaces.
				return(new ServerSocket(port,50,InetAddress.getByName(cmhost.trim())));
			}
		}catch(Throwable t){
			throw new Exception("Cannot listen on cmhost : "+t);
		}

        return(new ServerSocket(port));
    }
	
	/**
	 * Method to load the configuration settings and start the ConfigManager thread.
	 * Waits until the configuration is loaded.
	 * @exception Exception
	 */
	protected void loadConfig()throws Exception{

        // A relative "tmp" is resolved against the working directory.
        ConfigManager.configDir=sysProps.containsKey("configDir")?(String)sysProps.get("configDir"):"tmp";
        ConfigManager.updateInterval=30;
		cm=new ConfigManager();
		cm.loadConfigs();

		Thread t=new Thread(cm,"Cfg");
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();

		// Polls once a second with no timeout, so construction blocks until the first load
		// completes.
		while(cm.getLoaded()==false){
			try{Thread.sleep(1000);}catch(Exception e){}
		}
			
	}
    
    /**
    * Starts a thread that wakes up every 30 minutes and, once 
    * CMConf.CRONTIME days have passed since start, calls 
    * exitClean() only if the number of active runnables drops 
    * down to zero.
    *
    */
    protected void startCron(){
        try{
            Log.debug("Starting cron..");
            
            final long currentTimeMillis=System.currentTimeMillis();
            Log.debug("starttime..."+currentTimeMillis);
            

            Thread t=new Thread(){
                // run is synchronized so that wait() on the thread's own monitor is legal; the
                // wait acts as a 30-minute (1,800,000 ms) sleep.
                public synchronized void run(){
                    while(true){
                        try{
                            Log.debug("cron sleep...");
                            wait(1000*60*30);
                            Log.debug("cron wakeup...");
                            Log.debug((System.currentTimeMillis()-currentTimeMillis)+" : "+(CMConf.CRONTIME*DAY2MS));
                            // For example, a CRONTIME of 7 means 604,800,000 ms. The exit happens
                            // at a 30-minute wakeup after that point, and only when no runnables
                            // are active; otherwise it is retried at the next wakeup.
                            if((System.currentTimeMillis()-currentTimeMillis)>=(CMConf.CRONTIME*DAY2MS)){
                                Log.debug("cron..runnables.."+tpm.getCurrentRunnables());
                                if(tpm.getCurrentRunnables()<=0){
                    				Log.message("Restarting ConnectionManager");
                                    exitClean();
                                }
                            }
                        }catch(Throwable t){
                           Log.debug("ConnectionManager:startCron",t); 
                        }
                    }
                }
            };
            t.start();
        }catch(Throwable t){
           Log.debug("ConnectionManager:startCron",t); 
        }
    }

	/**
	 * Method starts log
	 * @exception Exception
	 */
	protected void startLog(int port)throws Exception{
        // PORT is set before the Log object is created.
        CMDefConf.PORT=port;
        Log.debug("Port : "+CMDefConf.PORT);
        Log.logDir=sysProps.containsKey("logDir")?(String)sysProps.get("logDir"):"tmp";
        log=new Log();
        Log.setDebug(sysProps.containsKey("logDebug")?(String)sysProps.get("logDebug"):null,CMConf.DEBUG);
	}


	/**
	 * Method to initialize the thread pool
	 * @exception Exception
	 */
	protected void createThreadPool()throws Exception{
    Log.message("Creating thread pool for handling gateway connections...");
		tpm=new ThreadPool(CMConf.TPMINPOOL,CMConf.TPMAXPOOL,CMConf.TPQUEUESIZE);
	}

	/**
	 * Method to initialize the sdr dialer
	 */
	protected void setDialer(){
    Log.debug("Setting dialer...");
		DialerUtil.createDialer();
	}

	/**
	 * Method to initialize the starter sdr monitor thread
	 */
	protected void startMonitor(){
		try{
			monitor=new MonitorThread();
		}catch(Throwable e){
			Log.error("ConnectionManager:startMonitor()",e);
		}
	}


	/**
	 * Method to initialize the default server socket
	 * @exception Exception
	 */
	protected void createServerSocket(int port)throws Exception{
    Log.message("ConnectionManager completing initialization.Please wait...");
    Log.message("Creating server socket...");
        ssoc=getServerSocket(port);

        // The port actually bound is logged; with port 0 this is the ephemeral port chosen.
        int finalport=ssoc.getLocalPort();

    Log.message("Listening on port "+finalport);
	}

	/**
	 * Method to listen for socket requests
	 * @see com.ibm.sa.cm.gtm.ClientHandler
	 */
	public void handleConnections()throws Exception{

      Socket asoc=null;
      ClientHandler cc=null;

      Log.message("Connection Manager is waiting for connections from gateway(s)...");
	  // The loop never ends normally; an exception from accept() leaves the method.
	  while(true){
          //hand them over to the thread pool
          asoc=ssoc.accept();
          Log.message("Accepted gateway connection from : "+IOUtil.getSocketName(asoc));
	      try{
			try{
              // A failure setting options is ignored so the connection still reaches the pool. The
              // read timeout is the configured seconds times 1000.
              asoc.setSoTimeout(CMConf.GATEWAYREADTIMEOUT*1000);
              asoc.setTcpNoDelay(true);
              asoc.setSoLinger(false,0);
              asoc.setKeepAlive(false);
            }catch(Throwable t){}
  	        cc=new ClientHandler(asoc);
  	        tpm.start(cc);
  		 }catch(Exception e){
            Log.error("ConnectionManager:handleConnections():"+IOUtil.getSocketName(asoc),e);
  			cleanSocket(asoc);
            // Only an Exception from handing over the connection triggers the monitor; Errors and
            // other Throwables only close the socket.
            monitor.go();
        }catch(Error r){
            Log.error("ConnectionManager:handleConnections():"+IOUtil.getSocketName(asoc),r);
  			cleanSocket(asoc);
  		}catch(Throwable t){
            Log.error("ConnectionManager:handleConnections():"+IOUtil.getSocketName(asoc),t);
  			cleanSocket(asoc);
  		}finally{
			// cleanUp runs after every accepted connection, whatever the outcome.
			cleanUp();
  		}
	  }//end while
	}//end method
	
	/**
	 * Method to exit the connection manager safely
	 */
	public void exitClean(){
		try{
      if(ssoc!=null)
  		  ssoc.close();
      // If closing ssoc throws, System.exit is not reached here; the callers in SACM call
      // System.exit afterwards.
      System.exit(0);
		}catch(Exception e){
      Log.debug("ConnectionManager:exitClean()",e);
		}
	}

	private void setSecure(){
	  EnvUtils.setSecure();
      EnvUtils.setSecureSdr();
	}

    /**
     * Hook for subclasses; does nothing here
     */
    public void cleanUp(){};

    /**
     * Method to close the socket
     */
    public void cleanSocket(Socket sock){
		try{
      // End the session
      if(sock!=null)
  		  sock.close();
      sock=null;

		}catch(Exception e){
      Log.debug("ConnectionManager:cleanSocket() "+IOUtil.getSocketName(sock),e);
		}
	}
	
}
