package com.ibm.sa.cm.server;

/**
 * This class prints the Boot Class path jvm option
 *
 */
public class BootClassPath {

	
	/**
	 * Main method to print the Boot Class Path option
	 */
	public static void main(String[] args){

		try{

			// Prints an -Xbootclasspath option with CMClassPath placed ahead of the JVM boot path.
			// Prints nothing if CMClassPath is unset, and prints -Djava.compiler=OFF when there is
			// no boot path.
			String prop=System.getProperty("sun.boot.class.path");

			if(prop!=null){
				String cmprop=System.getProperty("CMClassPath");
				if(cmprop!=null){
					prop=cmprop.trim()+":"+prop.trim();
					System.out.print("-Xbootclasspath:"+prop);
				}
			}else{
				System.out.print("-Djava.compiler=OFF");
			}
		}catch(Exception e){}		
	}	
}
