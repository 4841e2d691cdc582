/*
 * Collects HTTP header lines into a table keyed by the text before the first colon, with the
 * trimmed remainder as the value. The first line added is also kept so the request method can be
 * checked. A later line with the same key overwrites the earlier value.
 */
package com.ibm.sa.cm.util.trans;

import com.ibm.sa.cm.util.log.Log;

import java.util.Hashtable;

public class HttpHeader {
	 public Hashtable header = new Hashtable();
	 private int cnt=0;
	 private String firstLine;
	 
	 public  void addLine(String buf){
		 // cnt becomes 1 after the first call, so only the first line is ever stored in firstLine.
		 if (cnt==0) firstLine=buf;
		 addElement(buf);
		 cnt=1;	
	 }
	 private void addElement(String buf){
		    try {
		    	
		    	String element=null;		    	
		    	String value=null;
		    	try { 
		    		//for strings that have a colon			    		
			    	if (buf.indexOf(":")>=0) {				    		
			    		element=buf.substring(0,buf.indexOf(":"));
			    		
			    		// A line ending in its colon, such as "Content-Length:", gets an empty
			    		// value.
			    		if (buf.length()>element.length()+1){
			    			value=buf.substring(element.length()+1).trim();
			    		} else value ="";
			    	}else { //a string without a colon
			    		// A line without a colon, such as "POST /x HTTP/1.1", becomes a key with
			    		// an empty value.
			    		element=buf;
			    	}
		    	}catch (Exception e){		    		
		    		Log.error("HttpHeader:addLine:"+buf,e);  
		    	}
		    	
		        if (element==null) element=buf;
		        if (value==null) value="";		        
		        Log.debug("Key "+element+" Val "+value);
		        header.put(element,value);
		    } catch (Exception e) {
		        Log.error("HttpHeader:addLine:"+buf,e);    
		    } 
	 }	 
	 
	 public boolean isPostRequest(){
		 if (firstLine!=null && firstLine.length()>0 &&
				 firstLine.regionMatches(true,0,"POST",0,4)){
			 return true;
		 }
		 return false;
	 }
}
