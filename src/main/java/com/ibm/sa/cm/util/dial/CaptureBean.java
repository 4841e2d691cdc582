package com.ibm.sa.cm.util.dial;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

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

       Process ps = Runtime.getRuntime().exec(new String [] { "ksh" , cmd });

       InputStreamReader in = new InputStreamReader(ps.getInputStream());

       n = 0;

       while ( (n = in.read(cbuf,0,cbuf.length)) != -1)
       {
         sbuff.append(cbuf,0,n);
       }
       in.close();       
    }

    return sbuff.toString();
  }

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
      BufferedReader ber = new BufferedReader(new InputStreamReader(p.getErrorStream()));

      int n = 0;
      char [] chr = new char[1024];

      while ( (n = br.read(chr,0,chr.length)) != -1)
      {
         txt.append(chr,0,n);
      }

      n = 0;

      while ( (n = ber.read(chr,0,chr.length)) != -1)
      {
         err.append(chr,0,n);
      }

      try
      {
        p.waitFor();
      }
      catch (InterruptedException ie)
      {
         err.append(ie.getMessage());
      }

      exValue = p.exitValue();

      ber.close();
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
