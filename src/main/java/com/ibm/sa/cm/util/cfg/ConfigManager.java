/*
 * Loads four configuration files into the static settings of CMConf, CMDefConf, DialerConf and
 * DownloadConf, and lets external requests rewrite or read those files. The constructor must run
 * before any static method, because it builds the file paths that every load, update and download
 * step reads; until then those paths are null. run() loops forever, reloading files whose
 * modification time is later than the last load, archiving logs and sleeping for the configured
 * interval. updateCfg rewrites a file through a ".t" temporary file, renames it over the original,
 * and then reloads every file with forceLoadConfigs.
 */
package com.ibm.sa.cm.util.cfg;

import com.ibm.sa.cm.util.dial.AIXDialer;
import com.ibm.sa.cm.util.dial.CaptureBean;
import com.ibm.sa.cm.util.log.Log;
import com.ibm.sa.cm.util.trans.EnvUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/*
 * This class is the main class for the initialization and updation of the CMConf, DialerConf and DownloadConf
 * configuration parameters. It intializes the locations of the conf files. It runs as threaded process and updates
 * the config parameters. There are methods for downloading and updating configuration files from external clients.
 * 
 * @see CMConf
 * @see DialerConf
 * @see DownloadConf
 * 
 */
public class ConfigManager  implements Runnable {
	
    /**
     * Relative directory joined to each file name in initialize(); changing it later has no effect
     * on the paths until another ConfigManager is constructed.
     */
    public static String configDir             = "cfg";
    /**
     * Minutes between reload passes; it starts at 15 and is replaced by CfgUpdateInterval only on
     * reload passes after the first.
     */
    public static int   updateInterval         = 15; // in minutes
    /**
     * Each constant is a file name with a leading separator, and the matching static field holds
     * configDir joined to it, e.g. "cfg" + SEPARATOR + "sacm.cfg".
     */
    private static final String SACMCFG              = CMDefConf.SEPARATOR+"sacm.cfg";
    private static String       sacmCfg;
    private static final String SACMDEFCFG        = CMDefConf.SEPARATOR+"sacmdef.cfg";
    private static String       sacmdefCfg;
    private static final String DIALERCFG     = CMDefConf.SEPARATOR+"dialer.cfg";
    private static String       dialerCfg;
    private static final String DOWNLOADCFG   = CMDefConf.SEPARATOR+"download.cfg";
    private static String       downloadCfg;
    /**
     * Wall-clock milliseconds of the last load pass; 0 means nothing has been loaded yet, which
     * loadConfigs treats as the first pass.
     */
    private static long         cfgFileUpdateTime  = 0;
    /**
     * Set to true after the first pass of run() and never reset there, so other threads can poll
     * getLoaded() to wait for the first load.
     */
    private  boolean       loaded=false;
    /**
     * Lazily built default entries, written out when dialer.cfg or download.cfg has to be created.
     */
    private static Hashtable	dummydialer;
    private static Hashtable	dummydownload;
    

    /**
     * Clears the loaded flag and fixes the file paths; run() or loadConfigs() must be called
     * separately to actually read the files.
     */
    public ConfigManager() {
        setLoaded(false);
        initialize();
    }
    
    /**
     * Synchronized with getLoaded so a flag set by the config thread is seen by other threads.
     */
    public synchronized void setLoaded(boolean b){
    	this.loaded=b;
    } 

    public synchronized boolean getLoaded(){
        return this.loaded;
    }
    
    /**
     * Falls back to defvalue for null or blank input, text that Integer.parseInt rejects, or a
     * negative result; 0 is accepted, so "-5" gives defvalue while "0" gives 0.
     */
    public static int getInt(String value, int defvalue) {
        int out = defvalue;
        if(value == null || value.trim().equals("")) return(defvalue);
        try {
            out = Integer.parseInt(value);
        } catch(Exception e) {
            Log.error( "ConfigManager::getInt", e);
            return(defvalue);
        }
        if(out < 0) out = defvalue;
        return(out);
    }

    public static long getLastModTime() { return(cfgFileUpdateTime); }

    /**
     * Same rules as getInt for long values: blank, unparseable or negative input yields defvalue.
     */
    public static long getlong(String value, long defvalue) {
        long out = defvalue;
        if(value == null || value.trim().equals("")) return(defvalue);
        try {
            out = Long.parseLong(value);
        } catch(Exception e) {
            Log.error( "ConfigManager::getLong", e);
            return(defvalue);
        }
        if(out < 0) out = defvalue;
        return(out);
    }

    /**
     * Only blank or null input is replaced; a non-blank value is returned untrimmed.
     */
    public static String getString(String value, String defvalue) {
        if(value == null || value.trim().equals("")) return(defvalue);
        return(value);
    }

    /**
     * Converts minutes to milliseconds after widening to long, e.g. 15 gives 15*60*1000 = 900000
     * ms for Thread.sleep.
     */
    public static long getUpdateInterval() { return((long)updateInterval*60*1000); }

    /**
     * Builds all four paths from the current configDir and prebuilds the dialer defaults table.
     */
    private void initialize() {
    	sacmCfg          = configDir+SACMCFG;
        sacmdefCfg          = configDir + SACMDEFCFG;
    	dialerCfg    	= configDir + DIALERCFG;
    	downloadCfg       = configDir + DOWNLOADCFG;
    	getDummyDialer();
    }
    
    /**
     * Every key maps to a single space, except MaxAttempt (3) and RetryInterval (60);
     * checkCreateFile trims the values, so most keys are written with an empty value.
     */
    private static Hashtable getDummyDialer() {
		if(dummydialer==null) {
			dummydialer = new Hashtable();
			dummydialer.put("Account"," ");
			dummydialer.put("Userid"," ");
			dummydialer.put("Phone1"," ");
			dummydialer.put("Phone2"," ");
			dummydialer.put("Init"," ");
			dummydialer.put("Reset"," ");
			dummydialer.put("Routeip1"," ");
			dummydialer.put("Routeip2"," ");
			dummydialer.put("Port"," ");
			dummydialer.put("DetectBaud"," ");
			dummydialer.put("Baud"," ");
			dummydialer.put("DialType"," ");
			dummydialer.put("Passwd"," ");
			dummydialer.put("Dns1"," ");
			dummydialer.put("Dns2"," ");
			dummydialer.put("MaxAttempt", "3");
			dummydialer.put("RetryInterval", "60");
			dummydialer.put("useDNS", " ");
		}
		return(dummydialer);
	}

	/**
	 * Download defaults; all values are blank, so a created download.cfg has an empty LASTMODDATE
	 * and updateCfg then always proceeds.
	 */
	private static Hashtable getDummyDownload() {
		if(dummydownload==null) {
			dummydownload = new Hashtable();

			dummydownload.put("AIXSAVERSION"," ");
			dummydownload.put("HMCSAVERSION"," ");
			dummydownload.put("AIXSAGATEWAYIMAGE"," ");
			dummydownload.put("AIXSACMIMAGE"," ");
			dummydownload.put("HMCSACMIMAGE"," ");
			dummydownload.put("AIXSACLIENTIMAGE"," ");
			dummydownload.put("AIXSALCIMAGE"," ");
			dummydownload.put("LASTMODDATE", " ");
		}
		return(dummydownload);
	}

    private static boolean isCMCfgChanged() { return(isNewer(sacmCfg)); }
    private static boolean isCMDefCfgChanged() { return(isNewer(sacmdefCfg)); }
    private static boolean isDialerCfgChanged() { return(isNewer(dialerCfg)); }
    private static boolean isDownloadCfgChanged() { return(isNewer(downloadCfg)); }
    /**
     * A missing file counts as unchanged; otherwise the file's modification time is compared with
     * the time of the last load pass.
     */
    private static boolean isNewer(String filename) {
        File tmpFile = new File(filename);
        if(! tmpFile.exists()) return(false);
        if(tmpFile.lastModified() > getLastModTime() ) {
            Log.debug("File "+filename+" changed."+"fileMod="+tmpFile.lastModified()+" lastMod="+getLastModTime());
            return(true);
        }
        return(false);
    }

    /**
     * A missing dialer.cfg is not an error; DialerConf is then left as it was.
     */
    private static void loadDialerCfg() {
        File tmpFile = new File(dialerCfg);
        if(tmpFile.exists()) {
            Properties dialerProps = readPropertiesFromFile(dialerCfg);
            if(dialerProps==null){
                Log.message(dialerCfg,"Failed  to load Dialer Config ");
                return;
            }
            Log.debug(dialerCfg,"Loading ServiceAgent ConnectionManager Dialer configuration... ");

            // update Dialer conf
            DialerConf.set(dialerProps);
        } else {
            Log.debug(dialerCfg+" - does not exist. Might be configured for network connection ");
        }
    }

    /**
     * Hand-rolled parser used for dialer.cfg and download.cfg instead of Properties.load: it
     * splits each line at the first '=' and trims both sides, so "Port = 5" yields key "Port" and
     * value "5".
     */
    private static Properties readPropertiesFromFile(String fileName) {
        BufferedReader p_in = null;
        Properties props = null;
        try {
            props = new Properties();
            p_in = new BufferedReader(new FileReader(fileName));
            String line = null;
            while((line = p_in.readLine()) != null) {
                String key = null;
                String value = null;
                try {
                    int ind = 0;
                    // A line without '=' (including blank or '#' lines) becomes a key with an
                    // empty value, and a repeated key keeps the value from its last occurrence.
                    if((ind = line.indexOf("=")) >= 0) {
                        key = line.substring(0,ind);
                        // A line ending right after '=' gets an empty value instead of a substring
                        // past the end.
                        value = line.length() > (key.length()+1) ? line.substring(key.length()+1) : ""; // 1 for '=' sign.
                    } else {
                        key = line;
                    }
                } catch(Exception e) {
                    Log.error("ConfigManager::readPropertiesFromFile(1)",e);
                }
                if(key  != null)  key = key.trim();
                if(value == null) value = ""; else value = value.trim();
                // value is never null at this point, so every line with a key is stored.
                if(key != null && value != null) props.put(key,value);
            }
        } catch(Exception e) {
            Log.error("ConfigManager::readPropertiesFromFile(2)",e);
            props = null;
        } finally {
            try { if(p_in != null) p_in.close(); p_in = null; } catch(Exception tt) { Log.error("ConfigManager::readPropertiesFromFile(3)",tt); }
        }
        return(props);
    }

    /**
     * A missing or unreadable file leaves DownloadConf unchanged; otherwise every listed field is
     * overwritten, with an absent or blank entry becoming "".
     */
    private static void loadDownloadCfg() {
        Properties downloadProps = readPropertiesFromFile(downloadCfg);
        if(downloadProps==null){
            Log.message(downloadCfg,"Failed  to load Download Config ");
            return;
        }
        Log.debug(downloadCfg,"Loading ServiceAgent ConnectionManager Download configuration... ");

        // update Download Conf
        final String defaultEmptyValue = "";
        DownloadConf.AIXSAVERSION=getString(downloadProps.getProperty("AIXSAVERSION", defaultEmptyValue), defaultEmptyValue);
        DownloadConf.HMCSAVERSION=getString(downloadProps.getProperty("HMCSAVERSION", defaultEmptyValue), defaultEmptyValue);
        DownloadConf.AIXSAGATEWAYIMAGE=getString(downloadProps.getProperty("AIXSAGATEWAYIMAGE", defaultEmptyValue), defaultEmptyValue);
        DownloadConf.HMCSACMIMAGE=getString(downloadProps.getProperty("HMCSACMIMAGE", defaultEmptyValue), defaultEmptyValue);
        DownloadConf.AIXSACMIMAGE=getString(downloadProps.getProperty("AIXSACMIMAGE", defaultEmptyValue), defaultEmptyValue);
        DownloadConf.AIXSACLIENTIMAGE=getString(downloadProps.getProperty("AIXSACLIENTIMAGE", defaultEmptyValue), defaultEmptyValue);
        DownloadConf.AIXSALCIMAGE=getString(downloadProps.getProperty("AIXSALCIMAGE", defaultEmptyValue), defaultEmptyValue);
        DownloadConf.LASTMODDATE = getString(downloadProps.getProperty("LASTMODDATE", defaultEmptyValue), defaultEmptyValue);
    }

    /**
     * Reads sacmdef.cfg via getProperties, and on failure leaves CMDefConf unchanged.
     */
    private static void loadCMDefCfg() {
        Properties props = getProperties(sacmdefCfg);
        if(props==null){
            Log.message(sacmCfg,"Failed  to load Default CM Config ");
            return;
        }
        Log.debug(sacmdefCfg,"Loading ServiceAgent ConnectionManager default configuration... ");
        final String defaultEmptyValue = "";
        CMDefConf.KEYSTORE = configDir + CMDefConf.SEPARATOR + props.getProperty("KeyStore", defaultEmptyValue);
        // The keystore and truststore names come from the Pkcs entries unless EnvUtils reports
        // Java 1.4, in which case the Jks entries are used; both are prefixed with configDir.
        if ( !EnvUtils.isJavaVersion(EnvUtils.JAVA_1_4) ) {
        	CMDefConf.KEYSTORE = configDir + CMDefConf.SEPARATOR + props.getProperty("KeyStorePkcs", defaultEmptyValue);
        	CMDefConf.SDRTRUSTSTORE = configDir + CMDefConf.SEPARATOR + props.getProperty("SdrTrustStorePkcs", defaultEmptyValue);
        } else {
        	CMDefConf.KEYSTORE = configDir + CMDefConf.SEPARATOR + props.getProperty("KeyStoreJks", defaultEmptyValue);
        	CMDefConf.SDRTRUSTSTORE = configDir + CMDefConf.SEPARATOR + props.getProperty("SdrTrustStoreJks", defaultEmptyValue);
        }
        // BinDir always gets a trailing separator, so an absent entry gives just the separator.
        CMDefConf.BINDIR = props.getProperty("BinDir", defaultEmptyValue) + CMDefConf.SEPARATOR;
        CMDefConf.DOWNLOADCFGURL = getString(props.getProperty("DownloadCfgUrl", ""), "");
        CMDefConf.OS=props.getProperty("OS", defaultEmptyValue);
        EnvUtils.os=CMDefConf.OS;
        CMDefConf.KBYTEPERMIN=getInt(props.getProperty("KBytesPerMin", "10"), 10);
        Log.debug("KBYTEPERMIN="+CMDefConf.KBYTEPERMIN+"  "+props.getProperty("KBytesPerMin"));
        Log.debug("OS="+EnvUtils.os);
        Log.debug(CMDefConf.BINDIR);
        // An absent IPV entry keeps the current CMDefConf.IPV value.
        CMDefConf.IPV=props.getProperty("IPV",CMDefConf.IPV);
        if(System.getProperty("os.name","").trim().equalsIgnoreCase("AIX")){
            String lppLevel=System.getProperty("os.version");
            if(lppLevel==null || lppLevel.trim().equals("")){
                try{
                    lppLevel=CaptureBean.captureOutput(AIXDialer.DIALER+"PPPLevel");
                }catch(IOException e){
                    Log.error("Failed to find the right level of ppp ",e);
                    lppLevel="5.3.99.99";
                }
                Log.debug("bos.net.pp level = > "+lppLevel);
            }
            if(compareLppLevels("5.3",lppLevel)<0){
                CMDefConf.IPV="";
                Log.debug("IPV = "+CMDefConf.IPV+" Since the OS level = "+lppLevel);
            }
        }
    }

    /**
     * Reads sacm.cfg via getProperties; each setting is replaced by its default when absent,
     * blank, or (for numbers) negative or unparseable.
     */
    private static void loadCMCfg() {
        Properties props = getProperties(sacmCfg);
        if(props==null){
            Log.message(sacmCfg,"Failed  to load CM Config ");
            return;
        }
        Log.debug(sacmCfg,"Loading ServiceAgent ConnectionManager configuration... ");
        final String defaultEmptyValue = "";
        CMConf.CFGPASSWORD = getString(props.getProperty("CfgUpdatePassword", defaultEmptyValue), defaultEmptyValue);
        CMConf.TPMINPOOL=getInt(props.getProperty("MinGatewayAllowed", "1"), 1);
        CMConf.TPMAXPOOL=getInt(props.getProperty("MaxGatewayAllowed", "5"), 5);
        CMConf.TPQUEUESIZE=getInt(props.getProperty("GatewayQueueSize", "5"), 5);
        CMConf.DEBUG = getString(props.getProperty("Debug", "OFF"), "OFF");
        // Log debug is driven both by the logDebug system property and by the Debug entry of the
        // file.
        Log.setDebug(System.getProperty("logDebug", "OFF"), CMConf.DEBUG); // use -DlogDebug=ON/OFF at launch time.
        CMConf.SDRREADTIMEOUT = getInt(props.getProperty("SdrReadTimeout", "1800"), 1800);
        CMConf.SDRCONNECTTIMEOUT = getInt(props.getProperty("SdrConnectTimeout", "120"), 120);
        CMConf.GATEWAYREADTIMEOUT = getInt(props.getProperty("GatewayReadTimeout", "120"), 120);
        CMConf.GATEWAYQUEUETIMEOUT = getInt(props.getProperty("GatewayQueueTimeout", "120"), 120);
        CMConf.GATEWAYLIFELIMIT = getInt(props.getProperty("GatewayLifeLimit", "300"), 300);
        CMConf.MONITORTIME = getInt(props.getProperty("MonitorInterval", "2"), 2);
        CMConf.BLOCKFROMGATEWAY = getInt(props.getProperty("ChunkFromGateway", "4096"), 4096);
        CMConf.BLOCKTOSDR = getInt(props.getProperty("ChunkToSdr", "4096"), 4096);
        CMConf.BLOCKDELAYTOSDR = getInt(props.getProperty("ChunkDelayToSdr", "0"), 0);
        CMConf.PROXYHOST = getString(props.getProperty("ProxyHost", defaultEmptyValue), defaultEmptyValue);
        CMConf.PROXYPORT = getString(props.getProperty("ProxyPort", defaultEmptyValue), defaultEmptyValue);
        CMConf.PROXYUSERNAME = getString(props.getProperty("ProxyUsername", defaultEmptyValue), defaultEmptyValue);
        CMConf.PROXYPASSWORD = getString(props.getProperty("ProxyPassword", defaultEmptyValue), defaultEmptyValue);
        CMConf.NONPROXYHOSTS = getString(props.getProperty("NonProxyHosts", defaultEmptyValue), defaultEmptyValue);
        // The property lookup defaults to "" so that getString turns an absent or blank ProxyType
        // into "NONE"; UseSocks likewise becomes "false".
        CMConf.PROXYTYPE = getString(props.getProperty("ProxyType", defaultEmptyValue), "NONE");
        CMConf.USESOCKS = getString(props.getProperty("UseSocks", defaultEmptyValue), "false");
        CMConf.SDRSERVER1 = getString(props.getProperty("SdrServer1", ""), "");
        CMConf.SDRSERVER2 = getString(props.getProperty("SdrServer2", ""), "");
        CMConf.SDRSERVERREDIRECT = getString(props.getProperty("SdrServerRedirect", ""), "");
        CMConf.SACMLOGLIMIT = getInt(props.getProperty("SacmLogLimit", "2048"), 2048);
        CMConf.CFGUPDATEINTERVAL = getInt(props.getProperty("CfgUpdateInterval", "30"), 30);
        CMConf.DIALERKEEPALIVE = getInt(props.getProperty("DialerKeepAliveTime", "240"), 240);
        // Connect type goes through a setter rather than a field assignment.
        CMConf.setConnectType(getInt(props.getProperty("SdrConnectType", "1"), 1));
        CMConf.CRONTIME = getInt(props.getProperty("SacmRestart", "30"), 30);
    }

    /**
     * Called once per pass of run(); the first pass loads all four files, and later passes reload
     * only files changed since the previous pass.
     */
    public void loadConfigs() {
        long now = System.currentTimeMillis();
        Log.debug("LoadConfigs() "+getLastModTime());
        // cfgFileUpdateTime starts at 0, so the first call takes this branch.
        if(getLastModTime() <= 1) {
            // first time;
            Log.debug("LoadConfigs()","Starting First time ...");
            loadCMCfg();
            loadCMDefCfg();
            loadDialerCfg();
            loadDownloadCfg();
            setLastModTime(now);
        } else {
            // The new CfgUpdateInterval takes effect from the second pass on; the first sleep uses
            // the default of 15 minutes.
            Log.debug("LoadConfigs()","Not first time ...");
            if(isCMCfgChanged()) loadCMCfg();
            if(isCMDefCfgChanged()) loadCMDefCfg();
            if(isDialerCfgChanged()) loadDialerCfg();
            if(isDownloadCfgChanged()) loadDownloadCfg();
            setUpdateInterval(CMConf.CFGUPDATEINTERVAL);
            setLastModTime(now);
        }
        // The EnvUtils setup calls run after the load steps on every pass, whether or not any file
        // changed.
        EnvUtils.setProxies();
        EnvUtils.setSecure();
        EnvUtils.setSecureSdr();
    }

    /**
     * Reloads all four files regardless of modification time; updateCfg calls it after rewriting a
     * file so the new values are applied at once.
     */
    public static void forceLoadConfigs() {
        long now = System.currentTimeMillis();
        Log.debug("forceLoadConfigs()","Gateway request to change Config");
        loadCMCfg();
        loadCMDefCfg();
        loadDialerCfg();
        loadDownloadCfg();
        setLastModTime(now);
        EnvUtils.setProxies();
        EnvUtils.setSecure();
        EnvUtils.setSecureSdr();
    }

    /**
     * Endless loop: load, mark loaded, archive logs, sleep, run garbage collection; an interrupt
     * during sleep is only logged and the loop continues.
     */
    public void run() {
        while(true) {
            Log.debug("ConfigManager","Starting Config Manager Thread ");
            loadConfigs();
            this.setLoaded(true);
            try {
                Log.debug("ConfigManager","Checking Logs for archival");
                Log.archiveLogs();
            } catch(Exception e) {
                Log.error("ConfigManager::run(1)",e);
            }
            try {
                Log.debug("ConfigManager","sleeping ");
                // The interval is read on each pass, so a changed CfgUpdateInterval alters the
                // next sleep.
                Thread.sleep(getUpdateInterval());
            } catch(InterruptedException ie) {
                Log.error("ConfigManager::run(2)",ie);
            }
            try {
                System.gc(); // garbage collect.
            } catch(Throwable t) {
                Log.error("ConfigManager::run(3)",t);
            }
        }
    }

    public static void setLastModTime(long l) { cfgFileUpdateTime = l; }

    public static void setUpdateInterval(int i) { updateInterval = i; }

    /**
     * Standard-format loader for sacm.cfg and sacmdef.cfg through ConfigProperties; it returns
     * null if the file is missing or cannot be opened or read.
     */
    public static Properties getProperties(String filename){
        ConfigProperties props=null;
        props= new ConfigProperties();
        File propertyFile = new File(filename);
        FileInputStream fin = null;
        try {
            // A missing file returns null, which callers treat as a load failure.
            if(!propertyFile.exists()) return(null);
            fin = new FileInputStream(propertyFile.getCanonicalPath());
        } catch(Exception e) {
            Log.error("ConfigManager::Properties(1)",e);
            return(null);
        } 
        try {
            props.load(fin);
            fin.close();
        }catch(IOException e) {
            Log.error("ConfigManager::Properties(2)",e);
            try { fin.close(); } catch(IOException e1) { }
            props = null;
            return(null);
        }
        return(props);
    }

    /**
     * Creates a file from the given table only if it does not exist yet, writing each entry as
     * "key = value" with a line feed (byte 10).
     */
    public static void checkCreateFile(String filename,Hashtable hash) throws Exception { // throws Exception if checkCreate failed
    	File tmpfile = new File(filename);
    	if(tmpfile.exists()) return;
    	// The content is written to filename.t and then renamed, so the target name only appears
    	// once the file is complete; the temp file is closed in finally even when a write throws.
    	BufferedWriter p_out =new BufferedWriter(new FileWriter(filename+".t"));	
    	String key = null;
    	String value = null;
    	try {
    	for(Enumeration e = hash.keys(); e.hasMoreElements(); ) {
    		try {
    			key   = (String) e.nextElement();
    			value = (String) hash.get(key.trim());
    		} catch(Exception e1) { Log.error("ConfigManager::checkCreateFile(1)",e1);
    		}
    		if(key != null && value != null) {
    			p_out.write((key.trim()+" = "+value.trim()));
    			p_out.write(10);
    			p_out.flush();
    		}
    	}
    	p_out.flush();
    	} finally {
    	p_out.close();
    	}
    	p_out = null;
    	tmpfile = new File(filename+".t"); 
    	tmpfile.renameTo(new File(filename));
	}

    /**
     * Entry point that carries a PDU timestamp: it ensures download.cfg exists, then skips the
     * update when the stored LASTMODDATE is not older than lastpduTime.
     */
    public static void updateCfg(String type,Hashtable input,Hashtable out, long lastpduTime) {
    	try {
    		checkCreateFile(downloadCfg,getDummyDownload()); // throws Exception()
	    	boolean getpdu=true;
	    	try { // checking service date
	    		// Example: with LASTMODDATE 1000, a lastpduTime of 500 sets getpdu false and the
	    		// reply is OK without any write, while 2000 proceeds; an empty or unparseable
	    		// LASTMODDATE leaves getpdu true.
	    		String svcdateStr=(DownloadConf.LASTMODDATE!=null) ? DownloadConf.LASTMODDATE.trim()               : "";
	    		if(svcdateStr!=null && svcdateStr.trim().length()>0) {
	    			long	svcdate  =  Long.parseLong(svcdateStr.trim());
	    			// Equal times are not "after", so with both values positive the update is
	    			// skipped.
	    			if((new Date(lastpduTime)).after(new Date(svcdate))) {
	    				getpdu=true;
	    			} else if(svcdate>0 && lastpduTime>0) {
	    				getpdu=false;
					} else { 
						getpdu=true;
					}
	    		}
	    	} catch(Exception e) { Log.error("ConfigManager::updateCfg",e);}
	    	if(getpdu) {
	    		// A negative time is stored as 0, and LASTMODDATE is added to the input so the
	    		// rewritten file records the PDU time.
	    		if(lastpduTime < 0) lastpduTime=0;
	    		if(input != null) input.put("LASTMODDATE",  ""+lastpduTime );
	    		updateCfg(type, input, out);
	    	} else {
	    		out.put("RetCode",CMDefConf.RETCODE100);
	    		out.put("Details","OK");
	    	}
    	} catch(Exception e1) { Log.error("ConfigManager::updateCfg():file "+downloadCfg+"problem",e1);
    		out.put("RetCode",CMDefConf.RETCODE2000);
    		if(e1!=null) out.put("Details",e1.getMessage());
    	}
		
    }
    
    /**
     * Rewrites one file (SACM, DIALER or DOWNLOAD) with the key/value pairs in input; input is
     * consumed, because matched keys are removed from it.
     */
    public static void updateCfg(String type,Hashtable input,Hashtable out) {
        String inFile  = null;
        BufferedReader p_in = null;
        BufferedWriter p_out = null;
        try {
            Log.debug("ConfigManager:updateCfg:"+type+":"+input.size());
            // An unknown type leaves inFile null, so opening the reader fails and the general
            // catch reports RetCode2000.
            if(type.equalsIgnoreCase("SACM")){ inFile = sacmCfg;
            	try {
            		// A Password entry is dropped so it is never written into sacm.cfg.
            		if(input.containsKey("Password")) input.remove("Password");
            	} catch(Exception e1) { Log.error("ConfigManager::updateCfg",e1);}
            } else if(type.equalsIgnoreCase("DIALER")) {
            	inFile = dialerCfg;
            	// dialer.cfg is created from the defaults first so there is a file to rewrite;
            	// download.cfg is created by the four-argument updateCfg instead.
            	checkCreateFile(inFile,getDummyDialer()); // throws Exception()
            } else if(type.equalsIgnoreCase("DOWNLOAD")) inFile = downloadCfg;
            Log.debug("ConfigManager:updateCfg()"+inFile);
            p_in           = new BufferedReader(new FileReader(inFile));
            p_out          = new BufferedWriter(new FileWriter(inFile+".t"));
            Object o       = null;
            String line    = null;
            while((line = p_in.readLine()) != null) {
                // only the key is logged, values may hold passwords
                Log.debug("ConfigManager:updateCfg()"+(line.indexOf("=") >= 0 ? line.substring(0, line.indexOf("=")) : line));
                String key = null;
                String value = null;
                try {
                    int ind=0;
                    if((ind = line.indexOf("=")) >= 0) {
                        key = line.substring(0,ind);
                        // The offset skips '=' plus one more character; value is only used when
                        // the key is also in input, where it is replaced by the new value anyway.
                        value = line.length() > (key.length()+1) ? line.substring((key.length()+1)+1) : ""; // 1 for '=' sign.  2 for "= "sign.
                    } else {
                        key = line;
                    }
                } catch(Exception e) {
                    Log.error("ConfigManager:updateCfg():"+line,e);
                }
                if(key == null) key = line;
                key = key.trim();
                if(value == null) value = ""; value = value.trim();
                // Existing keys keep their position in the file: with the file "Port = 1" and
                // "Baud = 9600" and input {Port:2, Phone1:X}, the result is "Port = 2", "Baud =
                // 9600", "Phone1 = X".
                if(input.containsKey(key)) {
                    o = input.remove(key);
                    if(o != null) { value = ((String) o).trim(); } else { value = ""; }
                    p_out.write((key+" = "+value));
                } else {
                    // Lines whose key is not in input, including comments and blank lines, are
                    // copied exactly.
                    p_out.write(line);
                }
                p_out.write(10); // newline.
                p_out.flush();
            }
            // write pending
            if(input != null) {
                // Whatever is left in input are new keys, and these are appended at the end in the
                // order the Hashtable enumerates them.
                for(Enumeration e = input.keys(); e.hasMoreElements(); ) {
                    o = e.nextElement(); // key.
                    if(o != null) {
                        String key = ((String)o).trim();
                        String value = null;
                        o = input.get(o);
                        if(o != null) { value = ((String)o).trim(); } else { value = ""; }
                        p_out.write((key+" = "+value));
                        p_out.write(10); // newline.
                        p_out.flush();
                    }
                }
            }
            p_out.flush();
            p_out.close();
            p_out = null;
            // The rewritten temp file replaces the original by rename, and then forceLoadConfigs
            // reloads every file before the OK reply is built.
            File oldFile    = new File(inFile+".t");
            File newFile    = new File(inFile);
            oldFile.renameTo(newFile);
            // Now load new config
            forceLoadConfigs();
            // build return Hashtable
            out.put("RetCode",CMDefConf.RETCODE100);
            out.put("Details","OK");
        } catch(FileNotFoundException fe) {
            Log.error("ConfigManager:updateCfg():file "+inFile+" not found!", fe);
            out.put("RetCode",CMDefConf.RETCODE2000);
            if(fe!=null) out.put("Details",fe.getMessage());
        } catch(Exception e) {
            Log.error("ConfigManager:updateCfg():file "+inFile+"problem",e);
            out.put("RetCode",CMDefConf.RETCODE2000);
            if(e!=null) out.put("Details",e.getMessage());
        } finally {
            try { if(p_in  != null) p_in.close();  p_in  = null; } catch(Exception e) { Log.error("ConfigManager:updateCfg() close p_in",e);  }
            try { if(p_out != null) p_out.close(); p_out = null; } catch(Exception e) { Log.error("ConfigManager:updateCfg() close p_out",e); }
        }
    }
    /**
     * Returns the parsed SACM or DIALER file along with a RetCode in out; any other type, or a
     * load failure, returns null with RetCode2000.
     */
    public static Hashtable downloadCfg(String type,Hashtable out) {
    	Log.debug("ConfigManager:downloadCfg:"+type);
        String inFile  = null;
        Properties props=null;
        try {
            // The dialer file is created from the defaults if it is missing, so a DIALER request
            // can succeed before any dialer update.
            if(type.equalsIgnoreCase("SACM")) inFile = sacmCfg;
            else if(type.equalsIgnoreCase("DIALER")) {
				inFile = dialerCfg; 
				checkCreateFile(inFile,getDummyDialer()); // throws Exception()
			}  	 	
            if(inFile != null) props = getProperties(inFile);
            // A null result from getProperties, or a type with no file, is turned into an
            // exception so the reply is uniform.
            if(props == null) throw new Exception("Failed  to load "+type+" Config");
            out.put("RetCode",CMDefConf.RETCODE100);
            out.put("Details","OK");
        } catch(FileNotFoundException fe) {
            Log.error("ConfigManager:updateCfg():file "+inFile+" not found!", fe);
            out.put("RetCode",CMDefConf.RETCODE2000);
            if(fe!=null) out.put("Details",fe.getMessage());
        } catch(Exception e) {
            Log.error("ConfigManager:updateCfg():file "+inFile+"problem",e);
            out.put("RetCode",CMDefConf.RETCODE2000);
            if(e!=null) out.put("Details",e.getMessage());
        }
		return(props);
    }
    /**
     * Compares dot-separated levels token by token using String.compareTo, returning 1 when
     * value1's token sorts first, -1 when value2's does, and 0 when all compared tokens match.
     */
    public static int  compareLppLevels(String value1,String value2){
        int gt=1;
        int lt=-1;
        int eq=0;
        StringTokenizer tokens1=new StringTokenizer(value1,".");
        StringTokenizer tokens2=new StringTokenizer(value2,".");
        String level1,level2; int comp;
        while(tokens2.hasMoreTokens()){
            if(!tokens1.hasMoreTokens()) return eq;
            level1=tokens1.nextToken();
            level2=tokens2.nextToken();
            comp=level1.compareTo(level2);
            // Tokens compare as text, so "5" against "6" gives 1 and "5.3" against "5.2" gives -1.
            if(comp<0) return gt;
            else if(comp>0) return lt;
        }
        if(tokens1.hasMoreTokens()){}
        return eq;
    }
}
