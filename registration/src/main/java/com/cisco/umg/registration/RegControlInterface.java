package com.cisco.umg.registration;

/**
 * The interface for the control
 */
public interface RegControlInterface
{
	/**
	 * Do re-registration
	 */
	void register();
	/**
	 * Do de-registration (permanent)
	 */
	void deregister();
    /**
     * Do de-registration (temporary)
     * @param suspendTillMSParameter in milliseconds
     */
    void deregister(long suspendTillMSParameter);
    /**
     * Change the map store directory status of the Primary UMG
     * @param s
     */
    void setPrimaryStatus(long s);
    /**
     * Change the map store directory status of the Secondary UMG
     * @param s
     */
    void setSecondaryStatus(long s);
}
