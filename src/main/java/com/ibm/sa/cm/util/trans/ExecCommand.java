package com.ibm.sa.cm.util.trans;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Utility to execute one or more commands in a runtime externally.
 * The syntax of the command is the same as for the runtime.exec method.
 *
 */

public class ExecCommand {
    
     /** Executes a command
      * @param cmd Command string
      * @return RC    
      * @exception Exception
      */
     public static int executeRC(String cmd) throws Exception {
        Process proc = executeNoWait("",cmd);
        return getReturnCode(proc);
   }
   
     /** Executes a command
      * @param msg Message to add to exception message 
      * @param cmd Command string
      * @return Output from command   
      * @exception Exception
      */
   public static String executeOutput(String msg, String cmd) throws Exception {      
      Process proc = executeNoWait(msg, cmd);
      String output = getOutput(msg, proc);
      return output;
   }

   /** Executes without waiting for execution to return.
    * @param msg Message to add to exception message 
    * @param cmd Command string
    * @return Process object that can provide results later
    * @exception Exception
    */
   public static Process executeNoWait(String msg, String cmd) throws Exception {

      try {   
         System.out.println("Executing external command: " + cmd);
         // Runtime.exec(String) splits the command on whitespace with no shell, so quotes and
         // pipes are passed through as literal text.
         return Runtime.getRuntime().exec(cmd);	         
      }   
      catch (Exception e) {
       if (e != null) {
         // msg is joined to the message with no separator.
         throw new Exception(msg + e.getMessage());
       }
       else
         throw new Exception(msg);
      }
   }

   /** Executes an argument list without waiting for execution to return.
    * @param msg Message to add to exception message 
    * @param cmdarray Command and its arguments
    * @return Process object that can provide results later
    * @exception Exception
    */
   public static Process executeNoWait(String msg, String[] cmdarray) throws Exception {
      try {   
         return Runtime.getRuntime().exec(cmdarray);
      }   
      catch (Exception e) {
         throw new Exception(msg + e.getMessage());
      }
   }

   /** Gets the return code of a process
    * @param proc Execution process
    * @return Return code
    */
   public static int getReturnCode(Process proc) {
      // Both pipes are drained on their own threads so the child cannot block on a full buffer
      // before waitFor returns.
      StreamGobbler out = new StreamGobbler(proc.getInputStream());
      StreamGobbler err = new StreamGobbler(proc.getErrorStream());
      out.start();
      err.start();
      try {
         proc.waitFor();
         // The joins finish before exitValue so all output has been consumed.
         out.join();
         err.join();
      }
      catch(InterruptedException ie) {
         Thread.currentThread().interrupt();
         // The interrupt flag is restored. -1 cannot be told apart from a real exit code of -1.
         return -1;
      }
      
      int rc = proc.exitValue();
      return rc;
   }

   /** Gets the STDOUT (or STDERR if STDOUT is empty) of the process and returns it as a String
    * @param msg Message to add to exception message 
    * @param proc Execution process    
    * @return Output of the process    
    * @exception Exception
    */
   public static String getOutput(String msg, Process proc) throws Exception {
    
    InputStream in  = proc.getInputStream();
    StreamGobbler errGobbler = new StreamGobbler(proc.getErrorStream());
    // stderr is drained on a thread while stdout is read here, so neither pipe can stall the
    // other.
    errGobbler.start();
        
//if there is no input in the stdstream, look in the error stream
    StringBuffer output = getOutputFromStream(in);    
    // result is read only after the join, once the gobbler thread has ended. The process itself is
    // never waited on.
    errGobbler.join();
    if (output.toString().equals("")) {
       output = new StringBuffer(errGobbler.result.trim());       
        // Empty stdout with non-empty stderr throws. If both are empty, "" is returned.
        if (!output.toString().equals("")){
          throw new Exception('['+msg+']'+output.toString());
        }//end if !output is in the stdstream
    }else{
//if there is also error input in the error stream even tho there was stdout, throw an exception
        StringBuffer err = new StringBuffer(errGobbler.result);
        
        if ( (err.toString() !=null ) && (!err.toString().trim().equals(""))){
            // With stdout present, only these case-sensitive markers in stderr cause a throw. Any
            // other stderr text is ignored.
            if ( (err.toString().indexOf("FAILED")>=0) 
            || (err.toString().indexOf("CANCELLED")>=0) 
            || (err.toString().indexOf("Already installed")>=0)
            )   throw new Exception('['+msg+']'+output.toString()+err.toString());
        }/*end if there is stuff in the error stream */
    }/*end if there is no output in the stdstream*/
      return output.toString();
   }
   
   /** Returns a StringBuffer containing the contents of an inputstream
    * @param in Input stream
    * @return Contents of stream
    */
   public static StringBuffer getOutputFromStream(InputStream in) {
    StringBuffer command_output = new StringBuffer("");
    boolean sawNewLine = false;
      
    try {
        BufferedReader reader = new BufferedReader
            (new InputStreamReader (in));
            
        String line;
        
        while ((line = reader.readLine()) != null) {      
            // Lines are joined by "\n" with no trailing newline. For example, "a\r\nb\n" gives
            // "a\nb".
            if(sawNewLine) command_output.append("\n");
            else sawNewLine=true;
            command_output.append(line);
         }
        reader.close();
      }
      catch (IOException e) {
      }
      // On an IOException, whatever was read up to that point is returned.
      return command_output;
   }
  
};//end class
