package com.cisco.umg.registration;

import com.cisco.aesop.sysdb.attrValue;
import com.cisco.aesop.sysdb.nativeSysdbException;
import com.cisco.aesop.sysdb.sysdbAttr;
import com.cisco.aesop.sysdb.sysdbProducer;
import com.cisco.aesop.sysdb.sysdbProvider;
import com.cisco.aesop.sysdb.xactSysdbException;
import com.cisco.umg.common.ClientSysdbAccess;
import com.cisco.umg.common.Debug;

/**
 * The class represents the sysdb subtree with many leaf nodes under "/sw/apps/umg/register" and 
 * implements the sysdbProvider interface to handle "check", "commit" and "get" transactions.
 */
public class RegSysdbProvider implements sysdbProvider{

	private sysdbProducer producer = null;
	private boolean readyToGo = false;
	private RegControlInterface register = null;
	boolean registrationOn = true;

	/**
	 * Constructor
	 * @param r The interface of the controller
	 * @throws IllegalStateException when the node cannot be handled
	 */
	public RegSysdbProvider(RegControlInterface r){
		try
		{
			register = r;
			// The controller is assigned before node_handle so that callbacks arriving once the
			// node is handled already see it.
			producer = ClientSysdbAccess.getProducer("/sw/apps/umg/");
			producer.node_handle("register", this);
		}
		catch(Throwable e)
		{
			System.err.println("Error in initiating " + this.getClass().getName() + " : " + e.getMessage());
			// Any failure, including Errors, aborts construction, so a provider never exists
			// without its node handle.
			throw new IllegalStateException(e);
		}
	}
	/**
	 * Clean up routine
	 */
	public void destroy(){
		try{
			if (producer != null){
				producer.node_detach();
				// Clearing the producer makes a second destroy() call a no-op.
				producer = null;
			}
		}catch(Throwable e){
			Debug.reportError(this, "destroy()", e);
		}
	}
	/**
	 * For every node change, this routine will be called.
	 * @param aProducer Where the attrValue belongs to
	 * @param aAttr The tag under the Producer context
	 * @param aAttrValue The integer value
	 * @throws nativeSysdbException
	 * @throws xactSysdbException
	 */
	public void commit(sysdbProducer aProducer, sysdbAttr aAttr, attrValue aAttrValue) throws nativeSysdbException, xactSysdbException {
		// With a null controller every commit is accepted by check() but has no effect.
		if(register != null)
		{
			if(aAttr.name().equalsIgnoreCase("yes"))
			{
				if(aAttrValue.int32() == 0)
				{
					register.deregister();
					// registrationOn only follows the "yes" attribute, and the shutdown branch
					// reads it to decide whether to re-register first.
					registrationOn = false;
				}
				else
				{
					register.register(); 
					registrationOn = true;
				}
			}
			else if(aAttr.name().equalsIgnoreCase("primary"))
			{
				register.setPrimaryStatus(aAttrValue.int64());
			}
			else if(aAttr.name().equalsIgnoreCase("secondary"))
			{
				register.setSecondaryStatus(aAttrValue.int64());
			}
			else if(aAttr.name().equalsIgnoreCase("suspend"))
			{
				long l = aAttrValue.int64();
				if(l!=0)
				{
					// Suspend values from 1 to 4 are raised to 5. Negative values pass through
					// unchanged, and 0 is ignored, so it never deregisters.
					if(l>0 && l<5)
					{
						l = 5;
					}
					register.deregister( l);
				}
			}
			else if(aAttr.name().equalsIgnoreCase("shutdown"))
			{
				// A shutdown value of 0 means active. If "yes" last enabled registration, the
				// endpoint registers and then deregisters with a suspension of 5. Any other value
				// deregisters with no suspension. An active shutdown while registration is off
				// does nothing.
				boolean active = aAttrValue.int32()==0;
				if(active && registrationOn)
				{
					register.register();
					register.deregister( 5);
				}
				else if(!active)
				{
					register.deregister( );
				}
			}
		}
	}
	/**
	 * Check routine, accepts every change.
	 * @param aProducer Where the attrValue belongs to
	 * @param aAttr The tag under the Producer context
	 * @param aAttrValue The integer value
	 * @throws nativeSysdbException
	 * @throws xactSysdbException
	 */
	public boolean check(sysdbProducer aProducer, sysdbAttr aAttr, attrValue aAttrValue) throws nativeSysdbException, xactSysdbException {
		return true;
	}
	/**
	 * Get routine, returns the given value unchanged.
	 * @param aProducer Where the attrValue belongs to
	 * @param aAttr The tag under the Producer context
	 * @param aAttrValue The integer value
	 * @throws nativeSysdbException
	 * @throws xactSysdbException
	 */
	public attrValue get(sysdbProducer aProducer, sysdbAttr aAttr, attrValue aAttrValue) throws nativeSysdbException, xactSysdbException {
		return aAttrValue;
	}
	/**
	 * Called when System startup
	 * @param aProducer Producer Handler
	 * @throws nativeSysdbException
	 * @throws xactSysdbException
	 */
	public void startup(sysdbProducer aProducer) throws nativeSysdbException, xactSysdbException {
		readyToGo = true;
	}
	/**
	 * Indicate if the Producer is running or not
	 * @return true once startup has been called
	 */
	public boolean isRunning(){
		return readyToGo;
	}
}
