/*
 * Registers one provider object on the "user" node of the inherited producer and forwards
 * committed attribute changes to a monitor. assignMonitor must succeed before any change is
 * forwarded. commit picks the monitor update method from the first character of the attribute
 * name. check accepts every change and get echoes the value it is given.
 */
package com.cisco.umg.directory;

import com.cisco.aesop.sysdb.attrValue;
import com.cisco.aesop.sysdb.nativeSysdbException;
import com.cisco.aesop.sysdb.sysdbAttr;
import com.cisco.aesop.sysdb.sysdbProducer;
import com.cisco.aesop.sysdb.sysdbProvider;
import com.cisco.aesop.sysdb.xactSysdbException;
import com.cisco.aesop.usermanagement.users.UserGatewayNotification;
import com.cisco.umg.common.Debug;

public class UserChangeSysdbProvider extends UserGatewayNotification
			  						 implements sysdbProvider
{
	private static final String name = UserChangeSysdbProvider.class.getName();
	private static ChangeMonitorInterface monitor = null;
	private static UserChangeSysdbProvider provider = null;

	private boolean readyToGo = false;

	private UserChangeSysdbProvider()
	{
	}
	
	public static void assignMonitor(ChangeMonitorInterface newMonitor)
	{
		// The monitor is cleared first, so a null argument or a failed init() leaves commit
		// ignoring every change.
		monitor = null;

		if(newMonitor == null)
		{
			return;
		}

		if(init())
		{
			try
			{
				provider = new UserChangeSysdbProvider();
				producer.node_handle("user",provider);
			}
			catch(Throwable tt)
			{
				Debug.reportError(name,"assignMonitor(" + newMonitor + ")",tt);
			}

			// The monitor is set even when the node registration above threw, after the error has
			// been reported.
			monitor = newMonitor;
		}
	}

	public void commit(sysdbProducer producerArg,sysdbAttr attr,attrValue newValue)
	throws nativeSysdbException,xactSysdbException
	{
		if(monitor != null)
		{
			try
			{
				// '0' routes to the full name, '1' to the phone number and '2' to the spoken name.
				// Any other character is ignored, and an empty name throws into the catch below.
				char ch = attr.name().charAt(0);

				if(ch == '0')
				{
					monitor.updateMailboxFullName(newValue.str());
				}
				else
				if(ch == '1')
				{
					monitor.updateMailboxPhoneNumber(newValue.str());
				}
				else
				if(ch == '2')
				{
					monitor.updateMailboxSpokenName(newValue.str());
				}
			}
			catch(Throwable tt)
			{
				// Monitor failures are only logged, so commit does not throw them back to the
				// caller.
				Debug.reportError(name,"commit()",tt);
			}
		}
	}

	public boolean check(sysdbProducer producerArg,sysdbAttr attr,attrValue newValue)
	throws nativeSysdbException,xactSysdbException
	{
		// every change is accepted
		return true;
	}

	public attrValue get(sysdbProducer producerArg,sysdbAttr attr,attrValue newValue)
	throws nativeSysdbException,xactSysdbException
	{
		return newValue;
	}

	public void startup(sysdbProducer producerArg)
	throws nativeSysdbException,xactSysdbException
	{
    	// mark this provider as running
    	readyToGo = true;
	}

	public boolean isRunning()
	{
		// Stays false until startup has been called.
		return readyToGo;
	}
}
