/*
 * Drives PPP on AIX through outside commands. Link checks, link start and user add or remove each
 * pass a verb and its arguments to the DIALER program, and exit code 0 means success. For a
 * running dial process, getPPPNetInfo first gets the PPP interface from getPPPInterface and then
 * polls ifconfig for its addresses. getPPPInterface finds the pppattachd process for the tty with
 * getPID, waits for its pid file, and matches the two numbers in that file against the interface
 * map file. Each wait loop polls once a second and stops once the dial process has exited.
 */
package com.ibm.sa.cm.util.dial;

import com.ibm.sa.cm.util.cfg.CMDefConf;
import com.ibm.sa.cm.util.trans.ExecCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.StringTokenizer;

/**
 * This class defines AIX PPP details 
 */
public class AixPPP
{
 Process p1 = null;
 /**
  * Set by the three-argument constructor and sent by addUser and delUser in this order; with the
  * default constructor they stay null, buildCmdString then throws inside execute, and the call
  * returns false.
  */
 String account = null;
 String userid = null;
 String passwd = null;
 String pif_ = null;
 /**
  * Pid of the pppattachd line last matched by getPID, set again on each getPPPInterface call; null
  * when no line matched.
  */
 String pid = null;

 /**
  * Command prefix, with a trailing space, that prints a file; getPPPInterface appends a path and
  * reads the captured output.
  */
 public static String SUPERCAT = CMDefConf.BINDIR + "supercatcm "; 

 /**
  * Program prefix, with a trailing space, to which execute appends a verb and its arguments.
  */
 public static String DIALER = CMDefConf.BINDIR + "SAAIXDialer ";

 /**
  * Return code of the most recent execute call; 0 means success, and any exception is stored as 1.
  */
 int rc;

  /**
   * default constructor.
   */
  public AixPPP()
  {
  }
  
  /**
   * constructor
   */
  public AixPPP (String account, String userid, String passwd)
  {
   this.account = account;
   this.userid = userid;
   this.passwd = passwd;
  }
  
  /**
   * This method is used to find out the PPP link status on AIX 
   * @return true if ppp is on else false
   */
  public boolean checkPPP()
  {
    // The second word is the same StartPPP that startPPP sends; the link counts as up only on exit
    // code 0.
    rc = execute(DIALER, new String [] {"CheckPPPLink", "StartPPP"});
    return (rc == 0); 
  }

  /**
   * This method is used to start PPP  on AIX*/
  public boolean startPPP()
  {
    rc = execute(DIALER, new String [] {"StartPPP", "StartPPP"});
    return (rc == 0); 
  }

  /**
   * This method is used to add a user account on AIX
   */
  public boolean addUser()
  {
    // buildCmdString trims each value at its ends only, so spaces inside a value are kept.
    rc = execute (DIALER, new String [] {"AddUser", account, userid, passwd});
    return (rc == 0);
  }

  /**
   * Remove a user account on AIX   
   */
  public boolean delUser()
  {
    rc = execute (DIALER, new String [] {"DelUser", account, userid, passwd});
    return (rc == 0);
  }

  /**
   *  This method will finds Out PPP Interface for the given tty
   * @return PPP Interface (if found)
   * @throws IOException
   */
  public String getPPPInterface(String tty, Process process) throws IOException
  {
    String pppif = null;

    // With no dial process the method returns null at once; with one, every path returns from
    // inside this block.
    if (process != null)
    {
      // tty strips a leading /dev/ so the name matches what getPID compares, e.g. /dev/tty0
      // becomes tty0.
      pid = getPID(tty(tty));

      BufferedReader pfbr = null; 

      if (pid != null)
      {
        // The file name carries the pid found above, e.g. pid 1234 gives att1234.pid.
        String pidfile = "/etc/ppp/att"+pid+".pid";  
        String pfile = null;

        try
        {
           // exitValue throws IllegalThreadStateException while the dial process still runs, so a
           // returned value means the process ended and the wait stops with null.
           while (pfile == null)
           {
             try 
             {
               if (process.exitValue() >=0 )
               {
                  System.out.println("Disconnected ...");
                  return null;
               }

             }
             catch (IllegalThreadStateException ill) {}
             catch (NullPointerException e) {
                          System.out.println(" Check If PPP is configured Properly on your Machine.");
                          System.out.println("Reset your Modem ");
                          System.out.println(" OR/AND Restart the PPPCONTROLD deamon ");
                          return null;
             }

             try 
             {
               Thread.sleep(1000); //sleep for 1 seconds

               String output = CaptureBean.captureOutput(SUPERCAT + pidfile);
               StringReader op = new StringReader(output);
               pfbr =  new BufferedReader( op );
             } 
             catch (IOException ioe)
             {
               // An IOException while reading is taken as the file not existing yet: the loop
               // retries unless the dial process has exited.
               try {
               if (process.exitValue() >=0 )
               {
                 System.out.println("Cannot Connect...");
                 return null;
               }
               } catch (IllegalThreadStateException ill) {}
               continue; //the file is not available yet continue 
             } catch (InterruptedException ee){
               // Restores the interrupt flag so the caller can still see it, then gives up.
               Thread.currentThread().interrupt();
               return null;
             }

             // Empty output gives a null first line, which keeps pfile null and the loop going.
             pfile = pfbr.readLine();
             pfbr.close();
          }

          // The first line must hold two numbers, read as major then minor; with fewer tokens
          // nextToken throws NoSuchElementException out of the method.
          StringTokenizer tkn = new StringTokenizer(pfile);
          String major = tkn.nextToken();
          String minor = tkn.nextToken();

          try {
            if (process.exitValue() >=0 )
            {
              System.out.println("Cannot Connect...");
              return null;
            }
          } catch (IllegalThreadStateException ille){}
          
          // Each map line is read as interface name, then two numbers; lines with fewer than three
          // tokens are skipped.
          String output = CaptureBean.captureOutput(SUPERCAT +"/etc/ppp/if_link.map");
          StringReader op = new StringReader(output);

          BufferedReader mapBr = new BufferedReader( op );

          String line = null;
          while ( (line =  mapBr.readLine()) != null )
          {
             StringTokenizer stk = new StringTokenizer(line);
              if (stk.countTokens() < 3) continue;
    
              String pppintf = stk.nextToken();
    
              String st = stk.nextToken();
              String nd = stk.nextToken();

              // The map lists the numbers in the opposite order to the pid file: pid file "5 3"
              // gives major 5 and minor 3, so map line "pp0 3 5" matches and pp0 is returned.
              if (st.equals(minor) && nd.equals(major))
              {
                return pppintf;
              }
    
     
          }
        } 
        catch(IOException i) 
        { 
          i.printStackTrace();
        }
      }
      // Reached when no pid was found, an IOException was printed, or no map line matched.
      return null;
    }

    return pppif;
  }

  /**
   * Scans ps -ef and returns the pid from the last matching line, or null; one call runs one ps
   * process and reads it to the end.
   */
  private String getPID(String tty)
  {
    String pid = null;

    /// wait for the correct PID to get into the ps -ef line.

    try {
      Thread.sleep(1000);
    } catch (Exception e ) {}

    String ps = "ps -ef";

    Process psP = executeNoWait (ps,  new String [] {} );
    try 
    {
      BufferedReader psbr = new BufferedReader(new InputStreamReader(psP.getInputStream()));

      String pd = null;
      String cd = null;
      String td = null;

      String psline = null;

      while( (psline = psbr.readLine()) !=null )
      {
        int tokenNum = 0;
   
        StringTokenizer stk = new StringTokenizer(psline); 
        String token ;
        while (stk.hasMoreTokens())
        {
          
          // Tokens before the first one equal to svcagent are skipped without counting, so index 0
          // is that token, 1 is taken as the pid, 7 as the command and 8 as its first argument.
          if      (tokenNum == 0)
          {
             token = stk.nextToken();
             if (token.trim().equals("svcagent" ))
             {       
                 // check only for the process name with proper owner    
             }
             else continue; 
          }
          else if (tokenNum == 1) pd = stk.nextToken();
          else if (tokenNum == 7) cd = stk.nextToken();
          else if (tokenNum == 8) td = stk.nextToken();
          else token = stk.nextToken();
  
          tokenNum ++;
        }

        try
        {
          // Lines with fewer than nine counted tokens are skipped, so cd and td left over from an
          // earlier line are not reused; the command must be pppattachd and its first argument
          // must equal the tty name.
          if (
                  tokenNum < 9 ||
                  ! (
                         cd.trim().equals("pppattachd") &&
                         td.trim().equals(tty(tty))
                    )
                 
              ) continue;
          else
         pid = pd;
         }catch (NullPointerException n) {} /// do nothing return null value
      }
      // The output is read to its end before waitFor, so the ps process cannot stall on a full
      // output pipe.
      psbr.close();
      psP.getErrorStream().close();
      psP.waitFor();
    }
    catch(Exception i) {  i.printStackTrace (); }
   
    return pid;
  }

  /**
   * execute a given command, but without waiting for the command to complete..
   *
   * aix version
   * @param command command to be executed
   * @param arguments command arguments
   * @return Process the command created
   */
  private Process executeNoWait(final String command, final String [] arguments)
  {
    // Joins the command and its arguments with single spaces after removing every space inside
    // each argument; on failure it prints the stack trace and returns null.
    Process process = null;

    try 
    {
      StringBuffer cmdl = new StringBuffer(command);
      if (arguments!=null)
      {
        for (int i = 0; i < arguments.length; i++)
        {
         cmdl.append(" ");
         cmdl.append(trim(arguments[i]));
        }
      }

      //passed...
      process = Runtime.getRuntime().exec (cmdl.toString());

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return process;
  }

  /**
   * Removes all spaces (' ') from a string, so that each argument stays
   * a single token when building commands:  command arg1 arg2 arg3....
   *
   *
   * @param string String to be concated
   * @return String concated string
   */
  private String trim (final String string)
  {
    // Works recursively, one call per space: "a b c" becomes "a" + trim("b c"), which gives "abc".
    // Only the ' ' character is removed, not tabs.
    int startIndex = string.indexOf (' ');
    if (startIndex==-1) return string;
    StringBuffer buffy = new StringBuffer ( string.substring (0, startIndex) );
    buffy.append (trim (string.substring (startIndex+1)));

    return buffy.toString();
  }
  
  private String tty(String dev)
  {
    // Null becomes the empty string; the result is trimmed and loses a leading /dev/, so "
    // /dev/tty1 " gives tty1.
    if (dev == null) dev = "" ;    
      
    if  (dev.trim().startsWith("/dev/")) 
           return dev.trim().substring(5);
           else return dev.trim();
  }
  private int execute(String cmd, String [] args)
  {
    int rc = 0;
    try
    {
      // Building the string sits inside the try, so a null argument also ends here as return code
      // 1.
      rc = ExecCommand.executeRC(buildCmdString(cmd,args));
    
    }catch (Exception e) {
         rc = 1;
    } 
    return rc;
  }
  private String buildCmdString(String cmd, String [] args)
    {
        // Unlike trim, this keeps spaces inside an argument and only trims its ends.
        StringBuffer command = new StringBuffer (cmd);
        if (args!=null)
        {
            for (int i = 0; i < args.length; i++)
            {
                command.append (" ");
                command.append (args[i].trim());
            }
        }
        return command.toString();
    }

   NetInfo getPPPNetInfo(String tty, Process process) throws IOException
   {

       //"ifconfig dl0
       String line;
       NetInfo obj = new NetInfo();
       // When no interface is found, the NetInfo is returned at once with pppif null.
       obj.pppif = getPPPInterface(tty,process);

       if (obj.pppif == null) return obj;

       String ppp = obj.pppif;

       // The loop also ends when the dial process has exited or the sleep is interrupted, leaving
       // localip null.
       while (process != null && obj.localip == null)
       {
           try {
             process.exitValue();
             break; // the link has dropped
           } catch (IllegalThreadStateException ill) {}
           Process xc = executeNoWait("ifconfig " + ppp, null);

           BufferedReader buff = new BufferedReader(new InputStreamReader(xc.getInputStream()));

           try
           {
              while ( (line=buff.readLine()) != null )
              {
                  StringTokenizer stk = new StringTokenizer(line);

                  int inet = line.indexOf("inet");
                  int dash = line.indexOf("-->") ;

                  if ( inet == -1 || dash == -1 ) continue;

                  // The local address is the text between "inet " and the space before "-->", e.g.
                  // "inet A --> B netmask ..." gives A.
                  String ip = line.substring(inet+5, dash - 1);

                  stk = new StringTokenizer(line);

                  // Skipping three tokens ("inet", the local address and "-->") leaves the fourth
                  // token as the gateway, as long as the line starts with inet.
                  if (stk.hasMoreTokens()) stk.nextToken() ;
                  if (stk.hasMoreTokens()) stk.nextToken() ;
                  if (stk.hasMoreTokens()) stk.nextToken() ;

                  String gw = "" ;
                  if (stk.hasMoreTokens()) gw = stk.nextToken() ;


                  // An all-zero address is not accepted, so polling goes on.
                  if (!ip.equals("0.0.0.0"))
                  {
                      obj.localip = ip ;
                      obj.gateway = gw.trim() ;
                      break;
                  }
              }
              buff.close();
           }
           catch (Exception e)
           {
                System.out.println(e.getMessage());
           }
           // Each pass destroys its ifconfig process before it sleeps and polls again.
           xc.destroy();
           if (obj.localip == null)
           {
             try {
               Thread.sleep(1000);
             } catch (InterruptedException ie) {
               break;
             }
           }
        }

        return obj;
   }
 }
