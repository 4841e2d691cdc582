/*
 * Runs commands and returns what they print. captureOutput and captureOutputPipe split their input
 * on newlines, run each line in turn, and join the standard output of every line. The pipe variant
 * hands each line to ksh -c, so shell syntax such as pipes works. runCommand runs a single command
 * and returns its output, its error text and its exit code together.
 */
package com.ibm.sa.cm.util.dial;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import com.ibm.sa.cm.util.trans.StreamGobbler;

/**
 * Contains the referencse to the capture of the output from shell.
 *
 */

public class CaptureBean
{
  public static String captureOutput(String command) throws IOException
  {
    StringBuffer sbuff = new StringBuffer();

    char[] cbuf = new char[8192];

    int n;

    // Each newline-separated line is a separate command, e.g. "a\nb" runs a and then b and returns
    // both outputs joined; error output is closed unread.
    StringTokenizer st = new StringTokenizer(command,"\n");
    
    while (st.hasMoreTokens())
    {
       String cmd = st.nextToken();

       Process ps = Runtime.getRuntime().exec(cmd);

       InputStreamReader in = new InputStreamReader(ps.getInputStream());

       n = 0;

       while ( (n = in.read(cbuf,0,cbuf.length)) != -1)
       {
         sbuff.append(cbuf,0,n);
       }
       in.close();       
       ps.getErrorStream().close();
       ps.getOutputStream().close();
    }

    return sbuff.toString();
  }

  public static String captureOutputPipe(String command) throws IOException
  {
    StringBuffer sbuff = new StringBuffer();

    char[] cbuf = new char[8192];

    int n;

    StringTokenizer st = new StringTokenizer(command,"\n");
    
    while (st.hasMoreTokens())
    {
       String cmd = st.nextToken();

       // The whole line goes to ksh as one argument instead of being split into words by
       // Runtime.exec.
       Process ps = Runtime.getRuntime().exec(new String [] { "ksh" , "-c" , cmd });

       InputStreamReader in = new InputStreamReader(ps.getInputStream());

       n = 0;

       while ( (n = in.read(cbuf,0,cbuf.length)) != -1)
       {
         sbuff.append(cbuf,0,n);
       }
       in.close();       
       ps.getErrorStream().close();
       ps.getOutputStream().close();
    }

    return sbuff.toString();
  }

  /**
   * Returns an array of three items: the output StringBuffer, the error StringBuffer and the exit
   * code as an Integer; an exec or read failure gives -1 with the message in the error text.
   */
  public static Object [] runCommand (String cmd)
  {
    Process p;
    int exValue;

    StringBuffer txt = new StringBuffer();
    StringBuffer err = new StringBuffer();

    try
    {
      p = Runtime.getRuntime().exec(cmd);

      BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
      // the error output is read beside the normal output, so that neither pipe fills
      StreamGobbler ber = new StreamGobbler(p.getErrorStream());
      ber.start();

      int n = 0;
      char [] chr = new char[1024];

      while ( (n = br.read(chr,0,chr.length)) != -1)
      {
         txt.append(chr,0,n);
      }

      n = 0;

      try
      {
        ber.join();
        err.append(ber.result);
        p.waitFor();
      }
      catch (InterruptedException ie)
      {
         err.append(ie.getMessage());
      }

      exValue = p.exitValue();

      br.close();
   }
   catch (IOException ioe)
   {
      err.append(ioe.getMessage());

      exValue = -1;
   }

   return new Object [] {txt , err , new Integer(exValue) };
  }
}
