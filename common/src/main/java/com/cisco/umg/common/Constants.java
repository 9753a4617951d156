/*
 * Holds the application's shared constants: sysdb paths and attribute names, directory-exchange
 * bit flags, timeouts and registration failure codes. ClientSysdbAccess.reset builds its shared
 * producer and directories from the sysdb path constants and reads sysdbUmgInfoConfigFile from
 * disk as that producer's schema. ClientSysdbAccess.isSystemOnline reads attrShutdown on the
 * registerStr node. getRegStatusString is the only method, and it turns a registration return code
 * into one of the private regStr status texts.
 */
package com.cisco.umg.common;

/**
 * Defines constants used by the UMG applications
 */
public class Constants {
    
    /**
     * Common constants
     */
    // values
    public final static String productNameStr           = "umg";    // Don't change!!
    public final static String productNameCapitalStr    = "UMG";    // Don't change!!
    public final static String productNameCompleteStr   = "Unified Messaging Gateway"; // Don't change!!
    public final static String xmlHeaderStr             = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
    public final static String htmlTextContentType      = "text/html";
    public final static String unknownStr               = "Unknown";
    
    /**
     * Sysdb related constants
     */
    // paths
    public final static String sysdbUmgPath                   = "/sw/apps/umg/";
    /**
     * ClientSysdbAccess.reset opens this as monitorDir, and isSystemOnline treats a halt value of
     * 1 on its ctrl node as offline.
     */
    public final static String sysdbMonitorPath               = "/sw/apps/monitor/";
    /**
     * ClientSysdbAccess.getUserExtension appends "/" and the user name to this path, then reads
     * primaryExtension from that directory's TelephoneNumbers node.
     */
    public final static String sysdbLocalUsersPath            = "/sw/local/users/";
    /**
     * Opened as mbxSubsDir; getMailboxOwners iterates its nodes, and isMailboxOwner counts an ID
     * as an owner when its personalMbx attribute can be read as a string.
     */
    public final static String sysdbSubscribersPath           = "/sw/apps/Voicemail/mbxSubs";
    /**
     * Resolved once, when this class initializes, from the umg.config.dir system property, falling
     * back to /usr/umg/config; setting the property after the class loads has no effect.
     * ClientSysdbAccess.reset reads this file from disk as the schema for the shared producer.
     */
    public final static String sysdbUmgInfoConfigFile         = System.getProperty("umg.config.dir", "/usr/umg/config") + "/umg_info_cue.xml"; // schema
    /**
     * Unlike the path above, this one is fixed and does not follow umg.config.dir.
     */
    public final static String sysdbVMGatewayNotificationFile = "/usr/umg/config/VMGatewayNotification.xml"; // schema
    // attributes    
    public final static String primaryStr                   = "primary";
    public final static String secondaryStr                 = "secondary";
    
    // sysdb root attributes  
    public final static String registerStr  = "register";
    public final static String directoryStr = "directory";
    public final static String lookupStr    = "lookup";
    public final static String httpStr      = "http";
    
    // sysdb attributes      
    public final static String attrIpStd                    = "ipstd";
    public final static String attrIpHttp                   = "iphttp";
    public final static String attrIpVpim                   = "ipvpim";
    public final static String attrPortHttp                 = "porthttp";
    public final static String attrPortVpim                 = "portvpim";
    public final static String attrUmgID                    = "umg-id";
    public final static String attrRegID                    = "reg-id";
    public final static String attrRegPwd                   = "reg-password";
    public final static String attrRegHPwd                  = "credential-hidden";
    public final static String attrRetry                    = "retry-interval";
    public final static String attrRetryMS                  = "retry-interval-ms";
    public final static String attrPrimary                  = "primary";
    public final static String attrSecondary                = "secondary";
    public final static String attrPrimaryNextReg           = "primary-next-reg";
    public final static String attrSecondaryNextReg         = "secondary-next-reg";
    public final static String attrYes                      = "yes";
    public final static String attrFlag                     = "flag";
    public final static String attrPrimaryGuid              = "primary-guid";
    public final static String attrSecondaryGuid            = "secondary-guid";
    public final static String attrPrimaryDefaultRoute      = "primary-default-route";
    public final static String attrSecondaryDefaultRoute    = "secondary-default-route";
    public final static String attrSuspend                  = "suspend";
    /**
     * ClientSysdbAccess.isSystemOnline reads this as INT32 on the registerStr node; exactly 1
     * means shut down, and any other value counts as online unless the monitor halt flag is 1.
     */
    public final static String attrShutdown                 = "shutdown";
    public final static String attrDirexInterval            = "direx-interval";
    public final static String attrTriggerXdd               = "trigger-xdd";
    
    /**
     * Directory exchange constants
     */
    public final static int umgNone         = 0;    // bitmap 
    /**
     * Bit flags that combine by OR: umgPrimary is bit 0 (1) and umgSecondary is bit 4 (16), so
     * umgAll = 1 | 16 = 17, and (mask & umgSecondary) != 0 tests for the secondary.
     */
    public final static int umgPrimary      = 1;    // bitmap
    public final static int umgSecondary    = 1<<4; // bitmap
    public final static int umgAll          = 17;   // umgPrimary + umgSecondary
    
    /**
     * Lookup status values; disabled is -1, so the enabled states are the non-negative ones.
     */
    public final static int lookupDisabled      = -1; // status
    public final static int lookupEnabled       = 0;
    public final static int lookupWithTUIPrompt = 1;    
    
    public final static int defaultDirexInterval    = 2; // hours
    
    // XDR constants
    public final static int xdrNone = 0;
    public final static int xdrUDR  = 1;
    public final static int xdrFDR  = 2;
    
    // XDD constants
    public final static int xddInProgress = 3;
    /**
     * Converts minutes to milliseconds, for example 2 minutes × 60000 = 120000 ms.
     */
    public final static int min2msFactor  = 60000;
    
    /**
     * UMG registration constants
     */
    public final static int defaultUmgRegRetryIntervalMin   = 5; //min
    /**
     * 5 × 60000 = 300000 ms; the product is computed in int arithmetic and then widened to long,
     * and it fits.
     */
    public final static long defaultUmgRegRetryIntervalMS   = defaultUmgRegRetryIntervalMin*min2msFactor;
    public final static int defaultSMTPTimeoutMS            = 60000; // 1 min
    public final static int defaultHttpPort                 = 80;
    public final static int defaultVpimPort                 = 25;   
    /**
     * 24 × 60 × 60 × 1000 = 86400000 ms.
     */
    public final static long defaultUmgRegLifetimeMS        = 86400000; // 24 hours in ms
    public final static int defaultHTTPConnectTimeoutMS     = 10000; // 10 sec
    public final static int defaultRemoteLookupTimeoutMS    = 15000; // 15 sec
    
    // UMG names    
    public final static String cueStr   = "cue";
    public final static String unityStr = "unity";    
    public final static String itcStr   = "interchange";
    
    // Registration failure codes
    public static final int regCodeNotRegistered        = 0;
    /**
     * Failure codes are zero or negative; getRegStatusString treats any positive value as
     * registered, so new codes must stay at or below zero.
     */
    public static final int regCodeGeneralError         = -1;
    public static final int regCodeConnectionTimeout    = -2;
    public static final int regCodeAuthFailed           = -3;
    public static final int regCodeLinkDown             = -4;
    public static final int regCodeForbidden            = -5;
    public static final int regCodeDupLocation          = -6;
    public static final int regCodeBadRequest           = -7;
    /**
     * The gaps between -7, -21, -31 and -41 hold no codes; getRegStatusString maps any unlisted
     * code to unknownStr.
     */
    public static final int regCodeSuspended            = -21;
    public static final int regCodeIncompleteConfig     = -31;
    public static final int regCodeInternalError        = -41;
    
    
    // UMGReg
    public static final long REREGISTRATION_PAUSE = 30000; //30 seconds;
    
    // Registration failure code strings
    private static final String regStrRegistered        = "Registered";
    /**
     * Status texts reached only through getRegStatusString, since they are private.
     */
    private static final String regStrNotRegistered     = "Not Registered";
    private static final String regStrGeneralError      = "Not Registered (general error)";
    private static final String regStrConnectionTimeout = "Not Registered (connection timeout)";
    private static final String regStrAuthFailed        = "Not Registered (authentication failed)";
    private static final String regStrLinkDown          = "Not Registered (link is down)";
    private static final String regStrForbidden         = "Not Registered (location is forbidden)";
    private static final String regStrDupLocation       = "Not Registered (duplicated location)";
    private static final String regStrBadRequest        = "Not Registered (invalid configuration)";
    private static final String regStrSuspended         = "Not Registered (manually de-registered)";
    private static final String regStrInternalError     = "Internal Error";
    
    /**
     * Return registration status string that corresponds to a given failure code
     * 
     * @param registrationReturnCode The failure code
     * @return String                The corresponding string
     */
    public static final String getRegStatusString(int registrationReturnCode){
        // Any positive code means registered; for example 3 returns "Registered" without reaching
        // the switch.
        if(registrationReturnCode > 0){
            return regStrRegistered;
        }
        else{
            // The case labels compile only because each code is a static final int constant. A new
            // code therefore needs a constant with a distinct value, because duplicate labels are
            // rejected.
            switch (registrationReturnCode){
                case regCodeNotRegistered:
                    return regStrNotRegistered;                    
                
                case regCodeGeneralError:
                    return regStrGeneralError;
                    
                case regCodeConnectionTimeout: 
                    return regStrConnectionTimeout;
                    
                case regCodeAuthFailed:
                    return regStrAuthFailed;
                    
                case regCodeLinkDown:
                    return regStrLinkDown;
                    
                case regCodeForbidden:
                    return regStrForbidden;
                    
                case regCodeDupLocation:
                   return regStrDupLocation;
                   
                // Bad request (-7) and incomplete configuration (-31) share the
                // invalid-configuration text.
                case regCodeBadRequest:
                case regCodeIncompleteConfig:    
                    return regStrBadRequest;
                    
                case regCodeSuspended:
                    return regStrSuspended;
                    
                case regCodeInternalError:
                    return regStrInternalError;
                    
                // Codes that are not listed, such as -8 or -22, yield "Unknown".
                default:                    
                    return unknownStr;
            } 
        }
    }
    
}
