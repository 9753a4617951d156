/*
 * Sends log messages to an ErrReport reporter and to atraceLog traces, filtered by a process-wide
 * report level. The reportCrash, reportError, reportWarn, reportDebug and reportInfo wrappers
 * check that level and turn any Throwable's stack trace into a string. They then hand off to
 * _reportErr, which shortens the caller's name and sends the message with a fixed severity. The
 * public reportErr overloads map a number to a severity without checking the level, and the log
 * methods use the trace reference looked up when the class loads.
 */
package com.cisco.umg.common;

import com.cisco.aesop.atracesysdb.atraceLog;
import com.cisco.aesop.err.ESev;
import com.cisco.aesop.err.ErrReport;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Debug {
   private static SimpleDateFormat sdf = null;
   
   /**
    * Prefix stripped from caller class names, so the module name followed by ".Host" is reported
    * as just "Host".
    */
   protected final static String module = "com.cisco.umg.common";
   protected static ErrReport rpt = new ErrReport("UMG_COM");

   public final static int LEVEL_0_CRASH = 0;
   public final static int LEVEL_1_ERROR = 1;
   public final static int LEVEL_2_WARN = 2;
   public final static int LEVEL_3_DEBUG = 3;
   public final static int LEVEL_4_INFO = 4;
   private final static int LEVEL_MAX = 4;
   
   /**
    * Volatile, so the unsynchronized reads in the report methods see the latest value from
    * setDebugLevel; it starts at LEVEL_3_DEBUG, so info messages are dropped by default.
    */
   private static volatile int reportLevel = LEVEL_3_DEBUG;
   
   protected final static int t_module = atraceLog.id("umg");
   protected final static int t_entity = atraceLog.id("glb");
   /**
    * Trace reference resolved once from the "umg" module and "glb" entity ids; both log methods
    * pass it to atraceLog.
    */
   protected static int tRef = atraceLog.sysdb_lkup(t_module, t_entity);
   
   public final static int M_DEBUG = 0;
   
   /**
    * Trace mask for each log level, indexed by the clamped level 0 to 4 in both log methods.
    */
   protected final static int[] tlvls = {1, 3, 7, 15, 31};
   
   static {
      Calendar cal = Calendar.getInstance();
      sdf = new SimpleDateFormat( "dd-MMM-yy HH:mm:ss:SSS" );  
      sdf.setCalendar(cal);
   }   


   /**
    * Set the Debug level
    * 
    * @param level
    */
   public static void setDebugLevel(final int level) {
      // Clamps into 0..4: for example 9 becomes 4 and -3 becomes 0.
      int newLevel = level;
      if (level >= LEVEL_MAX)
         newLevel = LEVEL_MAX;
      else if (level < 0)
         newLevel = LEVEL_0_CRASH;
      
      // The lock on rpt pairs with getDebugLevel; the report methods read the volatile field
      // without it.
      synchronized (rpt) {
         reportLevel = newLevel;
      }
   }

   /**
    * Returns the Debug level
    */
   public static int getDebugLevel() {
      synchronized (rpt) {
         return reportLevel;
      }
   }
   
   
   private static void _reportErr(
         Object obj, 
         String method,
         ESev sev, 
         String msg) {
      
      // obj must not be null, since a non-String object is named by its class; ClientSysdbAccess
      // passes the current Thread, so its entries carry that thread's class name.
      String objStr;
      if (obj instanceof String)
         objStr = (String)obj;
      
      else
         objStr = obj.getClass().getName();
      
      // The extra character skipped is the dot after the prefix.
      if (objStr.startsWith(module))
         objStr = objStr.substring(module.length()+1);
      
      // A null message is logged as the text "null" rather than passed on.
      if(msg == null)
         msg = "null";
      
      rpt.reportErr(objStr, method, sev, msg);
   }
   
   
   /**
    * Depending on log level produce different atlog.
    *
    */
    public static void reportErr(
          Object obj,
          String method,
          int level, 
          String str) {
       
      // Unlike the level-named wrappers, this overload ignores reportLevel and sends every
      // message, and it does not replace a null str.
      String objStr;
      if (obj instanceof String)
         objStr = (String)obj;
      else
         objStr = obj.getClass().getName();
      
      if (objStr.startsWith(module))
         objStr = objStr.substring(module.length()+1);
      
        ESev sev;
        // Level 0 or below is CRASH and anything above 3 is INFO, so 7 logs as INFO and -1 as
        // CRASH.
        if(level <= LEVEL_0_CRASH)
            sev = ESev.CRASH;
        else if (level == LEVEL_1_ERROR)
            sev = ESev.ERROR;
        else if (level == LEVEL_2_WARN)
            sev = ESev.WARN;
        else if (level == LEVEL_3_DEBUG)
            sev = ESev.DEBUG;
        else 
            sev = ESev.INFO;
        
        rpt.reportErr(objStr, method, sev, str);
    }   
    
    /**
     * Depending on log level produce different atlog. 
     * @param obj  Object
     * @param level level
     * @param t error
     */
     public static void reportErr(Object obj,
           String method,
           int level, Throwable t) {
     	
       java.io.StringWriter sw = new java.io.StringWriter();
       t.printStackTrace(new java.io.PrintWriter(sw));
       reportErr(obj, method, level, sw.getBuffer().toString());
     }
   
   
   /**
    * Crash
    */
   public static void reportCrash(Object obj, String method, String msg) {
      // Crashes bypass the report level and are always sent.
      _reportErr(obj, method, ESev.CRASH, msg);
   }
   
   /**
    * Crash with error
    */
   public static void reportCrash(Object obj, String method, Throwable t) {
   	
      java.io.StringWriter sw = new java.io.StringWriter();
      t.printStackTrace(new java.io.PrintWriter(sw));
      _reportErr(obj, method, ESev.CRASH, sw.getBuffer().toString());
   }
   

   public static void reportError(Object obj, String method, String msg) {     
      // Sent whenever reportLevel is at least 1; a level of 0 leaves only crashes.
      if (reportLevel >= LEVEL_1_ERROR)
         _reportErr(obj, method, ESev.ERROR, msg);
   }
   
   
   public static void reportError(Object obj, String method, Throwable t) {
      if (reportLevel >= LEVEL_1_ERROR) {
         java.io.StringWriter sw = new java.io.StringWriter();
         t.printStackTrace(new java.io.PrintWriter(sw));
         _reportErr(obj, method, ESev.ERROR, sw.getBuffer().toString());
      }
   }
   

   public static void reportWarn(Object obj, String method, String msg) {   
      if ( reportLevel >= LEVEL_2_WARN )   
         _reportErr(obj, method, ESev.WARN, msg);         
   }
   
   
   public static void reportWarn(Object obj, String method, Throwable t) {
      if ( reportLevel >= LEVEL_2_WARN ) {
         java.io.StringWriter sw = new java.io.StringWriter();
         t.printStackTrace(new java.io.PrintWriter(sw));
         _reportErr(obj, method, ESev.WARN, sw.getBuffer().toString());
      }
   }
   

   public static void reportDebug(Object obj, String method, String msg)  {
      if ( reportLevel >= LEVEL_3_DEBUG )
         _reportErr(obj, method, ESev.DEBUG, msg);
   }
   
   
   public static void reportDebug(Object obj, String method, Throwable t) {
      if ( reportLevel >= LEVEL_3_DEBUG ) {
         java.io.StringWriter sw = new java.io.StringWriter();
         t.printStackTrace(new java.io.PrintWriter(sw));
         _reportErr(obj, method, ESev.DEBUG, sw.getBuffer().toString());
      }
   }
   

  public static void reportInfo(Object obj, String method, String msg)  {
      if ( reportLevel >= LEVEL_4_INFO )
         _reportErr(obj, method, ESev.INFO, msg);
   }
  
  
  public static void reportInfo(Object obj, String method, Throwable t) {
     if ( reportLevel >= LEVEL_4_INFO ) {
        java.io.StringWriter sw = new java.io.StringWriter();
        t.printStackTrace(new java.io.PrintWriter(sw));
        _reportErr(obj, method, ESev.INFO, sw.getBuffer().toString());
     }
  }
   
  
  /**
   * Common code for atlog output...
   * @param obj Object
   * @param l level
   * @param str
   */
  public static void log(
      Object obj, 
      int l, 
      String str) {
     
     // Out-of-range levels are clamped onto tlvls: -2 uses index 0 and 8 uses index 4.
     if (l < 0)
        l = 0;
     else if (l >= tlvls.length)
        l = tlvls.length - 1;
     
     // Nothing is built or logged unless tracing is enabled for this mask.
     if (atraceLog.if_trace(tRef, tlvls[l])) {
        if (obj != null) {
           String objStr;
           if (obj instanceof String)
              objStr = (String)obj;
           else
              objStr = obj.getClass().getName();
           
           // A null obj is allowed here and leaves the message without a prefix.
           str = objStr + " : " + str;
        }
        
        atraceLog.log_str(tRef, str, 0);
     }
  }
  
  /**
   * Common code for atlog output for an integer
   * @param l level
   * @param num
   */
  public static void log(int l, int num) {
     if (l < 0)
        l = 0;
     else if (l >= tlvls.length)
        l = tlvls.length - 1;
     
     // Logs the raw number, with the same level clamping and trace check as the string variant.
     if (atraceLog.if_trace(tRef, tlvls[l]))        
        atraceLog.log(tRef, num);
  }   
}
