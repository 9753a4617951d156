/*
 * Callbacks for directory changes: per-user mailbox changes, location changes, a request to start
 * an exchange of a given type, and a wakeup period that is set in minutes.
 */
package com.cisco.umg.directory;

public interface ChangeMonitorInterface
{
	public void createMailbox(String uid);
	
	public void deleteMailbox(String uid);
	
	public void updateMailboxFullName(String uid);
	
	public void updateMailboxPhoneNumber(String uid);
	
	public void updateMailboxSpokenName(String uid);
	
	public void triggerExchange(int xdrType);
	
	public void updateLocSpokenName();
	
	public void updateLoc();

	public void setLoc();
	
	public void setMonitorWakeupPeriodMS(int minutes);

	public int getMonitorWakeupPeriodMS();
}
