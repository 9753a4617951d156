package com.cisco.umg.common;

import com.cisco.aesop.sysdb.attrType;
import com.cisco.aesop.sysdb.attrValue;

/**
 * Reads and writes per-node attributes under the sysdb "directory" node. All access goes through
 * one shared lock.
 */
public class SysdbNodeDirectory
{
	/**! Lock used to synchronize the variables in this class */
	private static Object lock = new Object();

	private static final String	attrPrimaryXDR		= "primary-xdr";
	private static final String	attrSecondaryXDR	= "secondary-xdr";
	private static final String attrPrimaryLastCCN	= "primary-last-ccn";
	private static final String attrSecondaryLastCCN= "secondary-last-ccn";

	/**
	 * Get the UMG's XDR ...
 	 * @param node 1 or 16
	 * @return the XDR, or -1 for an unknown node or on error
	 */
	public static int getUmgXDR( int node )
	{
		// Returned when node is neither 1 nor 16, including umgAll (17), because nodes are
		// compared by equality here.
		int valueReturned = -1;
		attrValue attr;

		try
			{
			if( node == Constants.umgPrimary )
				{
				synchronized( lock )
					{
					attr = ClientSysdbAccess.getUmg( "directory", attrPrimaryXDR, attrType.INT32 );
					valueReturned = attr.int32();
					}
				}
			else if( node == Constants.umgSecondary )
				{
				synchronized( lock )
					{
					attr = ClientSysdbAccess.getUmg( "directory", attrSecondaryXDR, attrType.INT32 );
					valueReturned = attr.int32();
					}
				}
			}

		catch( Throwable e )
			{
			// Every Throwable is logged and swallowed, so callers see -1 instead of an exception.
			Debug.reportError( Thread.currentThread(), "getUmgXDR(" + node + ")", e );
			}
		return( valueReturned );
	}

	/**
	 * Set the UMG's XDR DN
	 * @param node 1 or 16
	 * @param dn
	 */
	public static void setUmgXDR( int node, int dn )
	{
		try
			{
			// Any other node value, including 17, writes nothing and reports nothing.
			if( node == Constants.umgPrimary )
				{
				synchronized( lock )
					{
					ClientSysdbAccess.setUmg( "directory", attrPrimaryXDR, new attrValue( dn ) );
					}
				}
			else if( node == Constants.umgSecondary )
				{
				synchronized( lock )
					{
					ClientSysdbAccess.setUmg( "directory", attrSecondaryXDR, new attrValue( dn ) );
					}
				}
			}

		catch( Throwable e )
			{
			Debug.reportError( Thread.currentThread(), "setUmgXDR(" + node + ',' + dn + ")", e );
			}
	}

	/**
	 * Get the UMG's last user's CCN
	 * @param node 1 or 16
	 * @return the CCN, or -1 for an unknown node or on error
	 */
	public static long getUmgLastCCN( int node )
	{
		attrValue attr;
		long valueReturned = -1L;

		try
			{
			if( node == Constants.umgPrimary )
				{
				synchronized( lock )
					{
					attr = ClientSysdbAccess.getUmg( "directory", attrPrimaryLastCCN, attrType.INT64 );
					valueReturned = attr.int64();
					}
				}
			else if( node == Constants.umgSecondary )
				{
				synchronized( lock )
					{
					attr = ClientSysdbAccess.getUmg( "directory", attrSecondaryLastCCN, attrType.INT64 );
					valueReturned = attr.int64();
					}
				}
			}

		catch( Throwable e )
			{
			Debug.reportError( Thread.currentThread(), "getUmgLastCCN(" + node + ")", e );
			}

		return( valueReturned );
	}

	/**
	 * Set the UMG's last user's CCN
	 * @param nodes 1, 16 or 17
	 * @param ccn the CCN
	 */
	public static void setUmgLastCCN( int nodes, long ccn )
	{
		try
			{
			synchronized( lock )
				{
				// Unlike the getters, this tests bits, so 17 updates both nodes. Both writes
				// happen within one hold of the lock.
				if( (nodes & Constants.umgPrimary) != 0 )
					{
					ClientSysdbAccess.setUmg( "directory", attrPrimaryLastCCN, new attrValue( ccn ) );
					}

				if( (nodes & Constants.umgSecondary) != 0 )
					{
					ClientSysdbAccess.setUmg( "directory", attrSecondaryLastCCN, new attrValue( ccn ) );
					}
				}
			}

		catch( Throwable e )
			{
			// Only the CCN is logged, not which nodes were being set.
			Debug.reportError( Thread.currentThread(), "setUmgLastCCN(" + ccn + ")", e );
			}
	}

	/**
	 * Returns the direx-interval from NIS. If trouble is found, a default
	 * of 2 is returned.
	 * @return the amount of time to sleep after receiving an XDD before sending
	 * out direx enumerations
	 */
	public static int getDirexInterval()
	{
		// Returned if the read fails. A value that is read successfully is passed back without
		// range checking.
		int valueReturned = Constants.defaultDirexInterval;

		try
			{
			synchronized( lock )
				{
				// Same attribute name as Constants.attrDirexInterval.
				attrValue attr = ClientSysdbAccess.getUmg( "directory", "direx-interval", attrType.INT32 );
				valueReturned = attr.int32();
				}
			}

		catch( Throwable e )
			{
			Debug.reportError( Thread.currentThread(), "getDirexInterval()", e );
			}

		return( valueReturned );
	}

	/**
	 * Sets the direx-interval in NIS to a specific value.
	 * @param value the amount of time to sleep after receiving an XDD before
	 * sending out direx enumerations
	 */
	public static void setDirexInterval( int value )
	{
		try
			{
			synchronized( lock )
				{
				ClientSysdbAccess.setUmg( "directory", "direx-interval", new attrValue( value ) );
				}
			}

		catch( Throwable e )
			{
			Debug.reportError( Thread.currentThread(), "setDirexInterval(" + value + ")", e );
			}
	}

	/**
	 * Returns the trigger-xdd value from NIS
	 * @return 0 indicates don't trigger an XDD transfer. 1 indicates do trigger
	 *  an XDD transfer. If trouble happens, 0 is returned.
	 */
	public static int getTriggerXdd()
	{
		// A failed read yields 0, so an error never triggers an XDD transfer.
		int valueReturned = 0;
		
		try
			{
			synchronized( lock )
				{
				attrValue attr = ClientSysdbAccess.getUmg( "directory", "trigger-xdd", attrType.INT32 );
				valueReturned = attr.int32();
				}
			}

		catch( Throwable e )
			{
			Debug.reportError( Thread.currentThread(), "getTriggerXdd()", e );
			}
		
		return( valueReturned );
	}

	/**
	 * Sets the trigger-xdd value in NIS (0 or 1)
	 * @param value 0 indicates don't trigger an XDD transfer. 1 indicates do
	 * trigger an XDD transfer
	 */
	public static void setTriggerXdd( int value )
	{
		try
			{
			synchronized( lock )
				{
				// The value is stored as given. Nothing restricts it to 0 or 1.
				ClientSysdbAccess.setUmg( "directory", "trigger-xdd", new attrValue( value ) );
				}
			}

		catch( Throwable e )
			{
			Debug.reportError( Thread.currentThread(), "setTriggerXdd(" + value + ")", e );
			}
	}
}
