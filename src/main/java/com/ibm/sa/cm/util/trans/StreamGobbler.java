/*
 * Drains an input stream on its own thread into the public result string, and closes the reader
 * when the stream ends or a read fails.
 */
package com.ibm.sa.cm.util.trans;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamGobbler extends Thread
{
    InputStream is;
    public String result = "";

    public StreamGobbler(InputStream is) {
        this.is = is;
    }

    public void run() {
	BufferedReader in = null;
        try {
	    in = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = in.readLine()) != null) {
                // readLine strips line terminators, so each line gets exactly one "\n": input
                // "a\r\nb" yields "a\nb\n".
                result += line + "\n";
            }
	} catch (IOException ioe) { 
		try {in.close();}
		catch (Exception skip) {}
        } finally {
		try {in.close();}
                catch (Exception skip){}
	}
    }
}
