/*
 * Exception for dial failures that carries a reason code from BUSY (1) to ERROR (5). The two
 * constructors that take a Throwable copy only its message, do not keep it as the cause, and leave
 * reason_ at 0, which matches none of the codes.
 */
package com.ibm.sa.cm.util.dial;

/**
 * This is the exception class we throw for Dial exceptions
 */
public class DialException extends Exception
{
     public static int BUSY      =  1;
     public static int PORTLOCKED = 2;
     public static int FAILEDTODIAL = 3;
     public static int INVALID_VALUES = 4;
     public static int ERROR = 5;

     public int reason_;

     public DialException(int reason) 
     {
       reason_ = reason;
     } 
     
     public DialException(int reason, String s) 
     {
       super(s);
       reason_ = reason;
     } 

     public DialException(String mess, Throwable th) 
     {
       super(  mess + th.getMessage());
     }
     
     public DialException(Throwable th) 
     {
       super( th.getMessage());
     }


}
