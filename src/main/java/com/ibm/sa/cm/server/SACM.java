package com.ibm.sa.cm.server;

import com.ibm.sa.cm.util.trans.EnvUtils;

/**
 * This class invokes Service Agent Connection Manager 
 *
 */
public class SACM{
		
		
	/**
	 * Method to start Connection Manager as a Server
	 */
	public static void main(String[] args){


      // No shutdown hook is registered on Java 1.1.
      if(!EnvUtils.isJavaVersion(EnvUtils.JAVA_1_1))
      Runtime.getRuntime().addShutdownHook(new ShutdownHook());

		if(args.length<1){
			System.err.println("Usage : java SACM <port> <(optional)secure>");
			System.exit(0);
		}

		ConnectionManager cm=null;

		//get the port from the command line
		int port=Integer.parseInt(args[0].trim());


		try{
			//if port is already used up, display error and exit
			if(ConnectionManager.checkIfExists(port)){
				System.err.println("Connection Manager port "+port+" is already active");
				System.exit(0);
			}

			try{	
        if(EnvUtils.isJavaVersion(EnvUtils.JAVA_1_0)){
				 	throw new Exception("Java version 1.0 not supported");
        }else{
    				if(args.length>1 && args[1].trim().equalsIgnoreCase("secure")){
	   					cm=new SecureConnectionManager(port);
    				}else{
	   					cm=new ConnectionManager(port);
    				}
        }

			}catch(Exception e){
				System.err.println("Problem in initializing Connection Manager");
				e.printStackTrace();
				if(cm!=null){
					cm.exitClean();
				}
				System.exit(0);
			}

			// Every path ends with exitClean and an exit status of 0, failures included.
			cm.handleConnections();
				
		}catch(Throwable t){
			System.err.println("Problem in Connection Manager "+t.toString());
			t.printStackTrace();
		}finally{
			if(cm!=null){
				cm.exitClean();
			}
			System.exit(0);
		}
	}//end method
}
