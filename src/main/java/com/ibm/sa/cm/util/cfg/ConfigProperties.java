package com.ibm.sa.cm.util.cfg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Unlike the standard format, backslashes are kept literally and ':' or whitespace do not separate
 * key from value.
 */
public class ConfigProperties extends Properties {
    
	
	/*
	 * Reads key = value lines; empty lines and lines
	 * starting with '#' or '[' are skipped.
	 *  
	 *  Note: Client code may want
	 * to handle escaped characters:
	 * like you will see for
	 * server1 = http\://203.0.113.1/ServiceDirector/ServiceDirector
	 */
	
	public void load(InputStream myio) throws IOException {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(myio));
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if(!"".equals(line) && (line.charAt(0) != '#') && (line.charAt(0) != '[')) {
					// Returning '=' as its own token keeps later '=' signs in the value: "a = b=c"
					// gives key "a" and value "b=c".
					StringTokenizer st = new StringTokenizer(line,"=", true);
					
					String prop_key = null;
					if (st.hasMoreTokens()) {
						// A line with no '=' is stored as a key with an empty value.
						prop_key = st.nextToken().trim();
					}
					if (st.hasMoreTokens()) {
						// trash the token = //
						st.nextToken();
					}
					
					if(prop_key != null) {
						StringBuffer buf = new StringBuffer("");
						
						// get the value after the //
						while(st.hasMoreTokens()) {
							buf.append(st.nextToken());
						}						
						this.put(prop_key, buf.toString().trim());
					}
				}
			}
		} finally {
			// Closing the reader also closes the caller's stream.
			if (br != null)
				br.close();
		}
	}
}
