/*
 * Detects the running Java level and sets up JVM-wide networking and SSL settings from it. At
 * class load a static block probes for classes to record the Java level, then loads the proxy
 * configuration. Callers can then adjust system properties, register the JSSE provider and build
 * the SSL socket factory for the SDR, which takes one of three paths depending on the detected
 * level. The detected version string also serves as the lock shared by the property-changing
 * methods.
 */
package com.ibm.sa.cm.util.trans;

import com.ibm.jsse.IBMJSSEProvider;
import com.ibm.net.ssl.SSLContext;
import com.ibm.sa.cm.util.cfg.CMConf;
import com.ibm.sa.cm.util.log.Log;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Security;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class EnvUtils {
		
	private static String javaVersion;
		public static String os; 

		public static final String JAVA_1_0 = "1.0";
		public static final String JAVA_1_1 = "1.1";
		public static final String JAVA_1_2 = "1.2";
		public static final String JAVA_1_3 = "1.3";
		public static final String JAVA_1_4 = "1.4";

		private static SSLSocketFactory sdrsocketfactory;

		static {
			// Each probe loads a class added in a later Java level and raises the version only if
			// the load succeeds, so the first missing class stops the chain. For example, without
			// CharSequence the version stays "1.3".
			try {
				//Setup the java version
				javaVersion = JAVA_1_0;
				Class.forName("java.lang.Void");		
				javaVersion = JAVA_1_1;
				Class.forName("java.lang.ThreadLocal");		
				javaVersion = JAVA_1_2;
				Class.forName("java.lang.StrictMath");
				javaVersion = JAVA_1_3;
				Class.forName("java.lang.CharSequence");
				javaVersion = JAVA_1_4;

			}catch (Throwable e){
			}
			try {
				// Any failure loading the proxy configuration is swallowed so that class loading
				// still completes.
				ProxyUtil.loadCfg();
			}catch (Throwable t){
			}
		}
		public static void setProxies(){
			Log.debug("Setting proxies...");
			// A connect type of 0 passes true to setProxy, and every other value passes false.
			if (CMConf.getConnectType() == 0){
				ProxyUtil.setProxy(true);
			}else{
				ProxyUtil.setProxy(false);
			}		
		}
		
		public final static String HMC="HMC";
		public final static String AIX="AIX";
		public final static String LINUX="Linux";
		
	    public static boolean isJsseAvailable() {	    	
	       return  	isClassPresent("com.ibm.jsse.IBMJSSEProvider");	       
	    }
	    /**
	     * Any Throwable during loading, not only ClassNotFoundException, counts as absent.
	     */
	    private static boolean isClassPresent(String className)
	    {

	        try
	        {
	            // Ignore leading and trailing blanks in the class name
	            Class.forName(className.trim());
	            return (true);
	        }
	        catch (ClassNotFoundException cnf)
	        {
	        } catch (java.lang.Throwable te){
	        }
	        return (false);
	    }  
	    
	    public static void setProperties(Properties properties){
	    	// The lock is the interned version constant, so it is shared with unsetSecureSdr and
	    	// setSecureSdr.
	    	synchronized(javaVersion){
	    		try {
					System.setProperties(properties);  
				} catch (Exception e) {
					Log.debug("EnvUtils:setProperties",e);
				}
	    	}
	    }
	    public static Properties getProperties(){
	    	synchronized(javaVersion){
	    		try {
					return System.getProperties();  
				} catch (Exception e) {
					Log.debug("EnvUtils:setProperties",e);			
				} 
	    	}  
	    	// Reached only when reading the system properties throws, so callers get an empty set
	    	// instead of an exception.
	    	return new Properties();
	    }
	    
	    /** undos setting of trust for the SDR
	     */
	    public static void unsetSecureSdr(){	    	
	    	try {	    		
	    		synchronized(javaVersion){
	    			// The trust store properties are only ever set on this path, so only this path
	    			// removes them.
	    			if (  isJavaVersion(JAVA_1_1) ){	    			
	    				Properties properties = System.getProperties();
	    				properties.remove("javax.net.ssl.trustStore");
	    				properties.remove("javax.net.ssl.trustStorePassword");
	    				System.setProperties(properties);
	    			}//end java 1.1
	    		}//end sync
	    	}catch (Throwable te){}
	    }//end method  	    
	    
	    /** Registers the IBMJSSE provider and sets the secure protocol properties
	     *   
	     */
	    public static void setSecure(){
	    	try{
	    		Log.debug("EnvUtils initializing security properties ...");
	    		
	    		Properties properties = getProperties();	    		  		
	    		String pkgs = properties.getProperty("java.protocol.handler.pkgs");
	    		
				Log.debug("EnvUtils:setSecure:IBMJSSE"); // IBMJSSE								
				// The provider is inserted at top priority, and only once even if this method runs
				// again.
				if (Security.getProvider("com.ibm.jsse.IBMJSSEProvider") == null)
			    	Security.insertProviderAt(new IBMJSSEProvider(), 1);
									
				
				if (pkgs==null)
				{
					properties.put("java.protocol.handler.pkgs", "com.ibm.net.ssl.internal.www.protocol");				
				}
				else
				{					
					properties.put("java.protocol.handler.pkgs", "com.ibm.net.ssl.internal.www.protocol|" + pkgs);					
				}
					
				properties.put("http.keepAlive", "false");
				properties.put("networkaddress.cache.ttl", "10");
				properties.put("networkaddress.cache.negative.ttl", "0");					
				properties.put("jdk.http.auth.tunneling.disabledSchemes", "");
				
				// The object from getProperties is normally the live system set, and it is written
				// back under the shared lock.
				setProperties(properties);		
	    	}catch (Throwable te){
	    		Log.debug("EnvUtils:setSecureSdr()",te);
	    	}	    	
	    }
	    
	    /** Sets the secure properties for the SDR   
	     * 
	     */
	    public static void setSecureSdr(){	    		    	
	    	try{
	    		
	    		synchronized(javaVersion){
	    			// Java 1.1 trusts the SDR store through system properties. Levels 1.0, 1.2 and
	    			// 1.3 use the IBM SSLContext with a PKCS#12 store. Java 1.4 uses the standard
	    			// JSSE classes.
	    			if (isJavaVersion(JAVA_1_1)){	    	
	    				
	    				Properties properties = System.getProperties();
	    				properties.put("javax.net.ssl.trustStore", com.ibm.sa.cm.util.cfg.CMDefConf.SDRTRUSTSTORE);
	    				properties.put("javax.net.ssl.trustStorePassword", com.ibm.sa.cm.util.cfg.CMDefConf.TRUSTSTOREPW);
	    				System.setProperties(properties);	
	    						    				
	    			}else if (!isJavaVersion(JAVA_1_4)){
	    				
	    				SSLContext sslContext = SSLContext.getInstance("SSL", "IBMJSSE");
	    				sslContext.init("PKCS#12", com.ibm.sa.cm.util.cfg.CMDefConf.SDRTRUSTSTORE, com.ibm.sa.cm.util.cfg.CMDefConf.TRUSTSTOREPW);
	    				sdrsocketfactory=sslContext.getSocketFactory();
	    				    							    				
	    			}else{
	    				// we have java 1.4 sdrsocketfactory					
	    				javax.net.ssl.SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("SSL", "IBMJSSE");
	    				// The one JKS store supplies both the key managers and the trust managers.
	    				// A null third argument leaves the choice of random source to the context.
	    				KeyStore ks = KeyStore.getInstance("JKS");
	    				ks.load(new FileInputStream(com.ibm.sa.cm.util.cfg.CMDefConf.SDRTRUSTSTORE),  com.ibm.sa.cm.util.cfg.CMDefConf.TRUSTSTOREPW.toCharArray());
	    				KeyManagerFactory factory = KeyManagerFactory.getInstance("IbmX509");
	    				factory.init(ks,  com.ibm.sa.cm.util.cfg.CMDefConf.TRUSTSTOREPW.toCharArray());
	    				TrustManagerFactory trustMgrFactory = TrustManagerFactory.getInstance("IbmX509");
	    				trustMgrFactory.init(ks);
	    				sslContext.init(factory.getKeyManagers(), trustMgrFactory.getTrustManagers(),  null); 
	    				
	    				sdrsocketfactory=sslContext.getSocketFactory();
	    			}
	    		}//end sync
	    		
	    	}catch (Throwable te){
	    		// After a failure sdrsocketfactory keeps its earlier value, which is null if no
	    		// factory has been built yet.
	    		Log.error("EnvUtils.setSecureSdr()", te);
	    	}
	    }//end method  
	    
	    public static SSLSocketFactory getSdrSocketFactory(){
	    	// Builds the factory lazily. On Java 1.1 no factory is ever built, so each call runs
	    	// setSecureSdr again and returns null.
	    	if (sdrsocketfactory==null){
	    		EnvUtils.setSecureSdr();	    		
	    	}
	    	return sdrsocketfactory;
	    } 
	    
	    public static String getJavaVersion(){
	    	return javaVersion;
	    }	    
	    public static boolean isJavaVersion(String name){
	    	// Compares references rather than text, so it only matches when passed one of the
	    	// JAVA_ constants.
	    	return javaVersion==name;
	    }	
	    public static boolean isOS(String osName){	    	
	    	// Exact, case-sensitive match against the os.name property, as with the HMC, AIX and
	    	// LINUX constants.
	    	if (System.getProperty("os.name").equals(osName)){
	    		return true;
	    	}	
	    	return false;
	    }
	
}
