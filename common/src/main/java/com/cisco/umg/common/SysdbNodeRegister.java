package com.cisco.umg.common;

import com.cisco.aesop.sysdb.attrType;
import com.cisco.aesop.sysdb.attrValue;
import com.cisco.aesop.sysdb.sysdbException;

public class SysdbNodeRegister
{
	/**! Lock used to synchronize the variables in this class */
	private static Object lock = new Object();

	/**
	 * idx '0' is the primary row and idx '1' the secondary row, matching the UPDATE statements in
	 * the GUID setters.
	 */
	private static final String sqlGetGUID0 = "select guid from umg_gateway where idx='0'";

	private static final String sqlGetGUID1 = "select guid from umg_gateway where idx='1'";

	/**
	 * Selector passed to getUmgIP and getUmgPort: true picks the VPIM values, httpSelect picks the
	 * HTTP values.
	 */
	private static final boolean vpimSelect = true;

	private static final boolean httpSelect = false;

	public static boolean isDoRegister()
	{
	try
		{
		attrValue attr;
		int doRegister;

		synchronized( lock )
			{
			attr = ClientSysdbAccess.getUmg( "register", "yes", attrType.INT32 );
			doRegister = attr.int32();
			}

		// Any bit of umgAll counts as enabled, not only the full mask. A read failure is logged
		// and reported as false.
		if( (doRegister & Constants.umgAll) != 0 )
			return( true );
		}

	catch( sysdbException cliEx )
		{
		Debug.reportError( Thread.currentThread(), "isDoRegister()", cliEx );
		}

	return( false );
	}

	/**
	 * @return true if registration is enabled or either UMG side is registered
	 */
	public static boolean hasUmgFunctionality()
	{
	boolean valueReturned = false;

	// The status getters return 0 on a read failure, so an unreadable side counts as unregistered
	// here.
	if( isDoRegister() || getPrimaryRegistrationStatus() > 0 || getSecondaryRegistrationStatus() > 0 )
		valueReturned = true;

	return( valueReturned );
	}

	//! Depending on the value: enables registration on both sides (17) or disables it (0)
	public static void setDoRegister( boolean yes )
	{
	// Both branches write the same INT32 attribute that isDoRegister reads: umgAll to enable,
	// umgNone to disable.
	try
		{
		if( yes )
			{
			Debug.log( Thread.currentThread(), 3, "setDoRegister(true)" );

			synchronized( lock )
				{
				ClientSysdbAccess.setUmg( "register", "yes", new attrValue( Constants.umgAll ) );
				}
			}
		else
			{
			Debug.log( Thread.currentThread(), 3, "setDoRegister(false)" );

			synchronized( lock )
				{
				ClientSysdbAccess.setUmg( "register", "yes", new attrValue( Constants.umgNone ) );
				}
			}
		}

	catch( sysdbException cliEx )
		{
		Debug.reportError( Thread.currentThread(), "setDoRegister()", cliEx );
		}
	}

	/**
	 * Sets this side offline in the NIS
	 * @param connection int (1, 16 or 17 for primary, secondary or both respectively)
	 * @param cause negative cause code, eg. -2; positive values are replaced by -1
	 */
	public static void setUmgOffline( int connection, long cause )
	{
	Debug.log( Thread.currentThread(), 2, "setUmgOffline(" + connection + ',' + cause + ")" );

	// Any stored value of 0 or below reads as "not registered", so positive causes are forced to
	// -1. A cause of 0 is written as is.
	if( cause > 0 )
		{
		cause = -1;
		Debug.log( Thread.currentThread(), 1, "setUmgOffline(...) cause code > 0, use -1" );
		}

	try
		{
		// The two sides are tested independently. A connection that carries both the umgPrimary
		// and umgSecondary bits takes both sides offline.
		if( (connection & Constants.umgPrimary) != 0 )
			{
			Debug.log( Thread.currentThread(), 2, "setUmgOffline(" + connection + ',' + cause + ")::put primary offline" );

			// Writes only while the side is registered, so an existing offline cause code is never
			// overwritten by a later one. This path never calls SysdbNodeDirectory.setUmgXDR.
			if( getPrimaryRegistrationStatus() > 0 )
				{
				synchronized( lock )
					{
					ClientSysdbAccess.setUmg( "register", "primary", new attrValue( cause ) );
					}
				}
			else
				{
				Debug.log( Thread.currentThread(), 2, "setUmgOffline()::primary is already offline" );
				}
			}

		if( (connection & Constants.umgSecondary) != 0 )
			{
			Debug.log( Thread.currentThread(), 2, "setUmgOffline(" + connection + ',' + cause + ")::put secondary offline" );

			if( getSecondaryRegistrationStatus() > 0 )
				{
				synchronized( lock )
					{
					ClientSysdbAccess.setUmg( "register", "secondary", new attrValue( cause ) );
					}
				}
			else
				{
				Debug.log( Thread.currentThread(), 2, "setUmgOffline()::secondary is already offline" );
				}
			}
		}

	catch( Throwable e )
		{
		Debug.reportError( Thread.currentThread(), "setUmgOffline(" + connection + ',' + cause + ")", e );
		}
	}

	/**
	 * Sets the primary registration status in the NIS
	 * @param statusOrMs (>0 if OK, <= 0 otherwise)
	 */
	public static void setPrimaryRegistrationStatus( long statusOrMs )
	{
	Debug.reportDebug( Thread.currentThread(), "setPrimaryRegistrationStatus", "statusOrMs: " + statusOrMs );

	try
		{
		synchronized( lock )
			{
			ClientSysdbAccess.setUmg( "register", "primary", new attrValue( statusOrMs ) );
			}
		}

	catch( sysdbException cliEx )
		{
		Debug.reportError( Thread.currentThread(), "setPrimaryRegistrationStatus()", cliEx );
		}

	// The XDR is reset only for exactly 0, not for negative causes. This runs even when the sysdb
	// write above failed.
	if( statusOrMs == 0 )
		SysdbNodeDirectory.setUmgXDR( Constants.umgPrimary, Constants.xdrNone ); //this side is now offline, reset the XDR
	}

	/**
	 * Sets the secondary registration status in the NIS
	 * @param statusOrMs (>0 if OK, <= 0 otherwise)
	 */
	public static void setSecondaryRegistrationStatus( long statusOrMs )
	{
	Debug.reportDebug( Thread.currentThread(), "setSecondaryRegistrationStatus", "statusOrMs: " + statusOrMs );

	try
		{
		synchronized( lock )
			{
			ClientSysdbAccess.setUmg( "register", "secondary", new attrValue( statusOrMs ) );
			}
		}

	catch( sysdbException cliEx )
		{
		Debug.reportError( Thread.currentThread(), "setSecondaryRegistrationStatus()", cliEx );
		}

	if( statusOrMs == 0 )
		SysdbNodeDirectory.setUmgXDR( Constants.umgSecondary, Constants.xdrNone ); //this side is now offline, reset the XDR
	}


	/**
	 * Fetches the primary registration status from NIS
	 * @return (>0 if OK, <= 0 otherwise). 0 is returned if there is problems
	 * reading the value from the NIS
	 */
	public static long getPrimaryRegistrationStatus()
	{
	// Starts at 0, so a sysdb failure reads the same as "offline".
	long valueReturned = 0L;

	try
		{
		synchronized( lock )
			{
			attrValue attr;
			attr = ClientSysdbAccess.getUmg( "register", "primary", attrType.INT64 );
			valueReturned = attr.int64();
			}
		}
	catch( sysdbException cliEx )
		{
		Debug.reportError( Thread.currentThread(), "getPrimaryRegistrationStatus()", cliEx );
		}

	return( valueReturned );
	}

	/**
	 * Fetches the secondary registration status from NIS
	 * @return (>0 if OK, <= 0 otherwise). 0 is returned if there is problems
	 * reading the value from the NIS
	 */
	public static long getSecondaryRegistrationStatus()
	{
	long valueReturned = 0L;

	try
		{
		attrValue attr;

		synchronized( lock )
			{
			attr = ClientSysdbAccess.getUmg( "register", "secondary", attrType.INT64 );
			valueReturned = attr.int64();
			}
		}

	catch( sysdbException cliEx )
		{
		Debug.reportError( Thread.currentThread(), "getSecondaryRegistrationStatus()", cliEx );
		}

	return( valueReturned );
	}


	/**
	 * Puts the primary next registration value in NIS
	 * @param ms the number of milliseconds to register at in the next
	 * registration pass
	 */
	public static void setPrimaryNextRegistrationMS( long ms )
	{
	Debug.reportDebug( Thread.currentThread(), "setPrimaryNextRegistrationMS", "ms: " + ms );

	try
		{
		synchronized( lock )
			{
			ClientSysdbAccess.setUmg( "register", "primary-next-reg", new attrValue( ms ) );
			}
		}

	catch( sysdbException cliEx )
		{
		Debug.reportError( Thread.currentThread(), "setPrimaryNextRegistrationMS()", cliEx );
		}
	}

	/**
	 * Puts the secondary next registration value in NIS
	 * @param ms the number of milliseconds to register at in the next
	 * registration pass
	 */
	public static void setSecondaryNextRegistrationMS( long ms )
	{
	Debug.reportDebug( Thread.currentThread(), "setSecondaryNextRegistrationMS", "ms: " + ms );

	try
		{
		synchronized( lock )
			{
			ClientSysdbAccess.setUmg( "register", "secondary-next-reg", new attrValue( ms ) );
			}
		}

	catch( sysdbException cliEx )
		{
		Debug.reportError( Thread.currentThread(), "setSecondaryNextRegistrationMS()", cliEx );
		}
	}

	/**
	 * Fetches the primary next registration value from NIS
	 * @return the number of milliseconds to register at in the next
	 * registration pass, or -1 on error
	 */
	public static long getPrimaryNextRegistrationMS()
	{
	// The default is -1 rather than 0, so a read failure can be told apart from a stored 0.
	long valueReturned = -1L;

	try
		{
		attrValue attr;

		synchronized( lock )
			{
			attr = ClientSysdbAccess.getUmg( "register", "primary-next-reg", attrType.INT64 );
			valueReturned = attr.int64();
			}
		}

	catch( sysdbException cliEx )
		{
		Debug.reportError( Thread.currentThread(), "getPrimaryNextRegistrationMS()", cliEx );
		}

	return( valueReturned );
	}

	/**
	 * Fetches the secondary next registration value from NIS
	 * @return the number of milliseconds to register at in the next
	 * registration pass, or -1 on error
	 */
	public static long getSecondaryNextRegistrationMS()
	{
	long valueReturned = -1L;

	try
		{
		attrValue attr;

		synchronized( lock )
			{
			attr = ClientSysdbAccess.getUmg( "register", "secondary-next-reg", attrType.INT64 );
			valueReturned = attr.int64();
			}
		}

	catch( sysdbException cliEx )
		{
		Debug.reportError( Thread.currentThread(), "getSecondaryNextRegistrationMS()", cliEx );
		}

	return( valueReturned );
	}

	/**
	 * Puts the primary GUID in NIS and, if that succeeded, updates
	 * the AESOp database.
	 * @param guid the GUID
	 */
	public static void setPrimaryGUID( String  guid )
	{				
		try
		{

			synchronized( lock )
			{
				ClientSysdbAccess.setUmg( "register", "primary-guid", new attrValue( guid ) );
				// The sysdb write comes first, so if it throws, the AESOp row is never updated.
				// Single quotes are doubled so the GUID stays inside the SQL literal, and a null
				// guid is written as the text "null". Row idx 0 is the primary row, matching
				// sqlGetGUID0.
				Utils.updateAesopDB( "update umg_gateway set guid='" + String.valueOf( guid ).replace( "'", "''" ) + "' where idx = 0" );
			}
		}

		catch( Exception e )
		{
			Debug.reportError( Thread.currentThread(), "setPrimaryGuid(" + guid + ")", e );
		}
	}

	/**
	 * This method fetches the primary attribute guid from NIS.
	 * If it is not set there, it fetches the GUID from AESOp.
	 * @return the GUID attribute value read from NIS (or in rare instances,
	 * the AESOp database).
	 */
	public static String getPrimaryGUID()
	{
		String guid = null;
		QueryResultSet result = null;

		try
		{
			synchronized( lock )
			{
				// The AESOp fallback runs only when sysdb returns null or an empty string. If the
				// sysdb read throws, the fallback is skipped and null is returned. A value found
				// in AESOp is not copied back into sysdb.
				guid = ClientSysdbAccess.getUmg( "register", "primary-guid", attrType.STR ).str();

				//in rare instances, the GUID won't be set in NIS but its
				//value in the AESOp database will be set
				if( guid == null || guid.length() == 0 )
				{
					result = Utils.queryAesopDB( sqlGetGUID0 );

					if( result != null && result.next() )
					{
	                    guid = result.getResultSet().getString(1);
	            	}
				}
			}
		}

		catch( Exception e )
		{
			Debug.reportError( Thread.currentThread(), "getPrimaryGUID()", e );
		}	
		finally
		{
			// Closing the result also releases the Database object that queryAesopDB left attached
			// to it.
			if( result != null )
				result.close();					
		}

		
		return( guid );
	}

	/**
	 * Puts the secondary GUID in NIS and, if that succeeded, updates
	 * the AESOp database.
	 * @param guid the GUID
	 */
	public static void setSecondaryGUID( String  guid )
	{				
		try
		{

			synchronized( lock )
			{
				ClientSysdbAccess.setUmg( "register", "secondary-guid", new attrValue( guid ) );
				Utils.updateAesopDB( "update umg_gateway set guid='" + String.valueOf( guid ).replace( "'", "''" ) + "' where idx = 1" );
			}
		}

		catch( Exception e )
		{
			Debug.reportError( Thread.currentThread(), "setSecondaryGuid(" + guid + ")", e );
		}
	}

	/**
	 * This method fetches the secondary attribute guid from NIS.
	 * If it is not set there, it fetches the GUID from AESOp.
	 * @return the GUID attribute value read from NIS (or in rare instances,
	 * the AESOp database).
	 */
	public static String getSecondaryGUID()
	{
		String guid = null;
		QueryResultSet result = null;

		try
		{
			synchronized( lock )
			{
				guid = ClientSysdbAccess.getUmg( "register", "secondary-guid", attrType.STR ).str();

				//in rare instances, the GUID won't be set in NIS but its
				//value in the AESOp database will be set
				if( guid == null || guid.length() == 0 )
				{
					result = Utils.queryAesopDB( sqlGetGUID1 );

					if( result != null && result.next() )
					{
	                    guid = result.getResultSet().getString(1);
	            	}
				}
			}
		}

		catch( Exception e )
		{
			Debug.reportError( Thread.currentThread(), "getSecondaryGUID()", e );
		}	
		finally
		{
			if( result != null )
				result.close();					
		}

		
		return( guid );
	}

	/**
	 * Sets the "default-route" flag in NIS
	 * @param flag (true for this gateway is the default-route,
	 * false for this gateway isn't the default-route)
	 */
	public static void setPrimaryDefaultRouteFlag( boolean flag )
	{			
		try
		{

			// Stored as INT32 1 or 0. The getter treats any positive value as true and a read
			// failure as false.
			int res = 0;

			if( flag )
				res = 1;

			synchronized( lock )
			{
				ClientSysdbAccess.setUmg( "register", "primary-default-route", new attrValue( res ) );
			}
		}

		catch( Exception e )
		{
			Debug.reportError( Thread.currentThread(), "setPrimaryDefaultRouteFlag(" + flag + ")", e );
		}
	}

	/**
	 * @return (true for "default-route" or false for not)
	 */
	public static boolean getPrimaryDefaultRouteFlag()
	{			
		try
		{
			int res = 0;

			synchronized( lock )
			{
				res = ClientSysdbAccess.getUmg( "register", "primary-default-route", attrType.INT32 ).int32();
			}

			if( res > 0 ) //TRUE
				return( true );
		}

		catch( Exception e )
		{
			Debug.reportError( Thread.currentThread(), "getPrimaryDefaultRouteFlag()", e );
		}

		return( false );
	}

	/**
	 * Sets the "default-route" flag in NIS
	 * @param flag (true for this gateway is the default-route,
	 * false for this gateway isn't the default-route)
	 */
	public static void setSecondaryDefaultRouteFlag( boolean flag )
	{			
		try
		{
			int res = 0;

			if( flag )
				res = 1;

			synchronized( lock )
			{
				ClientSysdbAccess.setUmg( "register", "secondary-default-route", new attrValue( res ) );
			}
		}

		catch( Exception e )
		{
			Debug.reportError( Thread.currentThread(), "setSecondaryDefaultRouteFlag(" + flag + ")", e );
		}
	}

	/**
	 * @return (true for "default-route" or false for not)
	 */
	public static boolean getSecondaryDefaultRouteFlag()
	{			
		try
		{
			int res = 0;

			synchronized( lock )
			{
				res = ClientSysdbAccess.getUmg( "register", "secondary-default-route", attrType.INT32 ).int32();
			}

			if( res > 0 ) //TRUE
				return( true );
		}

		catch( Exception e )
		{
			Debug.reportError( Thread.currentThread(), "getSecondaryDefaultRouteFlag()", e );
		}

		return( false );
	}

	/**
	 * Sets the suspend value in the NIS
	 * @param resumeIn resume in valueGreaterThanZero milliseconds, or 0L for false (not suspend)
	 */
	public static void setSuspend( long resumeIn )
	{
		try
		{
			synchronized( lock )
			{
				ClientSysdbAccess.setUmg( "register", "suspend", new attrValue( resumeIn ) );
			}
		}

		catch( sysdbException cliEx )
		{
			Debug.reportError( Thread.currentThread(), "setSuspend(" + resumeIn + ")", cliEx );
		}
	}

	/**
	 * Fetches the suspend value currently set in the NIS
	 * @return valueGreaterThanZero milliseconds before resuming, or 0L for false (not suspend)
	 */
	public static long getSuspend()
	{
		attrValue attr;
		// Starts at 0, so a read failure reads as "not suspended".
		long valueReturned = 0L;

		try
		{
			synchronized( lock )
			{
				attr = ClientSysdbAccess.getUmg( "register", "suspend", attrType.INT64 );
				valueReturned = attr.int64();
			}
		}

		catch( sysdbException cliEx )
		{
			Debug.reportError( Thread.currentThread(), "getSuspend()", cliEx );
		}

		return( valueReturned );
	}

	//! @return The active UMG node. If neither are active, return 0
	public static int getActiveUmg()
	{
		try
		{
			synchronized( lock )
			{
				// The primary wins when both sides report a positive status. The nested getters
				// take the same lock again, which works because Java monitors are reentrant.
				if( getPrimaryRegistrationStatus() > 0 )
					return( Constants.umgPrimary );
				else if ( getSecondaryRegistrationStatus() > 0 )
					return( Constants.umgSecondary );
			}
		}
		catch( Throwable e )
		{
			Debug.reportError( Thread.currentThread(), "getActiveUmg()", e );
		}

		return( 0 );
	}

	/**
	 * Generic access to get the UMG's VPIM or HTTP IP
	 * @param node 1, 16
	 * @return the IP, or null for an unknown node or on error
	 */
	private static String getUmgIP( int node, boolean vpim )
	{
		try
			{
			SysdbNodeUmg umg;

			// The no-arg constructor selects the primary node; false selects the secondary. Any
			// other node value yields null.
			if( node == Constants.umgPrimary )
				umg = new SysdbNodeUmg();
			else if( node == Constants.umgSecondary )
				umg = new SysdbNodeUmg( false );
			else
				return( null );

			synchronized( lock )
				{
				// readFromSysdb swallows per-attribute failures, so an unreadable IP comes back as
				// null rather than as an exception.
				umg.readFromSysdb();
				}

			if( true == vpim )
				return( umg.getVpimIP() );
			
			return( umg.getHttpIP() );
			}

		catch( Throwable e )
			{
			Debug.reportError( Thread.currentThread(), "getUmgIP(" + node + ")", e );
			}

		return( null );
	}

	//! Return the VPIM or HTTP port in the NIS for the given node
	private static int getUmgPort( int node, boolean vpim )
	{
		try
			{
			SysdbNodeUmg umg;

			// An unknown node returns 0, whereas an exception returns the default port below.
			if( node == Constants.umgPrimary )
				umg = new SysdbNodeUmg();
			else if( node == Constants.umgSecondary )
				umg = new SysdbNodeUmg( false );
			else
				return( 0 );

			synchronized( lock )
				{
				umg.readFromSysdb();
				}

			if( true == vpim )
				return( umg.getVpimPort() );

			return( umg.getHttpPort() );
			}

		catch( Throwable e )
			{
			Debug.reportError( Thread.currentThread(), "getUmgPort(" + node + ")", e );
			}

		//on error fall back to the standard SMTP / HTTP ports
		if( vpim )
			return( Constants.defaultVpimPort );
			
		return( Constants.defaultHttpPort );
	}

	/**
	 * Returns xj-nodeDirectory.vpim.ip for the given node
	 * @param node 1 or 16
	 * @return the VPIM IP
	 */
	public static String getUmgVpimIP( int node )
	{
	return( getUmgIP( node, vpimSelect ) );
	}

	/**
	 * Returns the umg-id (location id) of the given node
	 * @param node 1 or 16
	 * @return the location id, or null for an unknown node
	 */
	public static String getUmgLocationId( int node )
	{
	if( node != Constants.umgPrimary && node != Constants.umgSecondary )
		return( null );

	SysdbNodeUmg umg = new SysdbNodeUmg( node == Constants.umgPrimary );
	// Quiet mode only suppresses the location error report. This read is not done under lock.
	umg.readFromSysdb( true );
	return( umg.getUmgID() );
	}

	/**
	 * Returns xj-nodeDirectory.http.ip for the given node
	 * @param node 1 or 16
	 * @return the HTTP IP
	 */
	public static String getUmgHttpIP( int node )
	{
	return( getUmgIP( node, httpSelect ) );
	}

	/**
	 * Returns xj-nodeDirectory.vpim.port for the given node
	 * @param node 1 or 16
	 */
	public static int getUmgVpimPort( int node )
	{
	return( getUmgPort( node, vpimSelect ) );
	}

	/**
	 * Returns xj-nodeDirectory.http.port for the given node
	 * @param node 1 or 16
	 */
	public static int getUmgHttpPort( int node )
	{
	return( getUmgPort( node, httpSelect ) );
	}
}
