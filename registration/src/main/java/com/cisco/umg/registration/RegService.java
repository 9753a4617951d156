package com.cisco.umg.registration;

import com.cisco.aesop.startup.StartupSync;
import com.cisco.umg.common.ClientSysdbAccess;
import com.cisco.umg.common.Constants;
import com.cisco.umg.common.Debug;
import com.cisco.umg.common.QueryResultSet;
import com.cisco.umg.common.SysdbNodeRegister;
import com.cisco.umg.common.Utils;
import com.cisco.umg.directory.DirService;
import com.cisco.umg.lookup.LookupProvider;

import java.sql.ResultSet;

/**
 * The class implements the controller for all registration transactions
 */
public class RegService extends Thread implements RegControlInterface{

	/**
	 * Pending request from register() or deregister(): 1 means register, -1 means deregister, 0
	 * means none. run() reads it and clears it under lock.
	 */
	private int doReg = 0;

	/**
	 * Resume time stamp for a pending temporary deregistration, where 0 means none. Cleared after
	 * each registration pass.
	 */
	private long primarySuspendTillMS = 0;

	private long secondarySuspendTillMS = 0;

	private RegUmg primary = null;

	private RegUmg secondary = null;

	/**
	 * Guards doReg, both suspend times and stopRunning. It is also the monitor run() waits on.
	 */
	private Object lock = null;

	private RegSysdbProvider sysdbProvider = null;

	private LookupProvider lookupProvider = null;

	private boolean stopRunning = false;

	private StartupSync startup = null;

	private boolean systemOnline = true;

	/**
	 * Constructor
	 */
	public RegService() {
		startup = new StartupSync("umg-registration");
		lock = new Object();
	}

	/**
	 * Clean up routine
	 */
	public void destroy(){
		// notify wakes run() from any wait. The current pass, including a pending request, still
		// finishes before the loop stops.
		synchronized (lock){
			stopRunning = true;
			lock.notify();
		}
	}

	/**
	 * Called for registration, should register to all known partners
	 */
	public void register(){
		Debug.reportDebug(this, "register()", "Entering");
		synchronized (lock){
			// Clearing both suspend times lets a full register override a pending suspension.
			doReg = 1;
			primarySuspendTillMS = 0;
			secondarySuspendTillMS = 0;
			lock.notify();
		}
	}

	/**
	 * Called for de-registration, should deregister out from all known partners
	 */
	public void deregister(){
		Debug.reportDebug(this, "deregister()", "Entering");
		synchronized (lock){
			doReg = -1;
			primarySuspendTillMS = 0;
			secondarySuspendTillMS = 0;
			lock.notify();
		}
	}

	/**
	 * Called for temporary de-registration from out to all known partners
	 * @param suspendTillMSParameter The resume timestamp in milliseconds; negated, the secondary's alone
	 */
	public void deregister(long suspendTillMSParameter){
		Debug.reportDebug(this, "deregister()", "Entering with " + suspendTillMSParameter);
		synchronized (lock){
			// A negative value suspends only the secondary: -T sets secondarySuspendTillMS to T
			// and leaves the primary as it was. Zero or a positive value sets both.
			if(suspendTillMSParameter < 0){
				secondarySuspendTillMS = -suspendTillMSParameter;
			}else{
				primarySuspendTillMS = suspendTillMSParameter;
				secondarySuspendTillMS = suspendTillMSParameter;
			}
			lock.notify();
		}
	}

	/**
	 * called when primary map store changes directory status
	 * @param s New directory status
	 */
	public void setPrimaryStatus(long s){
		Debug.reportDebug(this, "setPrimaryStatus()", "Entering with " + s);
		// s is only logged. The call just wakes run() so it recomputes its wait.
		synchronized (lock){
			lock.notify();
		}
	}

	/**
	 * called when secondary map store changes directory status
	 * @param s New directory status
	 */
	public void setSecondaryStatus(long s){
		Debug.reportDebug(this, "setSecondaryStatus()", "Entering with " + s);
		synchronized (lock){
			lock.notify();
		}
	}

	/**
	 * Calculate how long before the next registration
	 * @return The length of time in milliseconds before next registration.
	 * Positive number means there is a registration happening within this period; 
	 * Zero means registration should be done now(timed out reg, suspended time out reg ready for resume, etc); 
	 * Negative number means no more registration should be done(infinite)
	 */
	private long getWaitingPeriodMS()
	{
		if(SysdbNodeRegister.isDoRegister() == false){
			// Any negative value works here, because run() then waits for a signal.
			return -9999;
		}
		if(primarySuspendTillMS != 0 || secondarySuspendTillMS != 0)
		{
			// A pending suspension forces an immediate pass before the next registration times are
			// consulted.
			return 0;// deregistration pending to the nearer of both
		}
		long tNow = System.currentTimeMillis();
		long tPrimary = primary.getNextRegTimeMS();
		long st = primary.getRegStatus();
		long wait = tPrimary - tNow;
		if(secondary.isConfigured() && 
		   (st>0||st==Constants.regCodeGeneralError||st==Constants.regCodeSuspended||st==Constants.regCodeLinkDown||st==Constants.regCodeConnectionTimeout)//only consider the secondary when primary is registered or fail to register temporarily
		   )
		{
			long tSecondary = secondary.getNextRegTimeMS();
			if(tSecondary<tPrimary)
			{
				wait = tSecondary - tNow;
			}
		}
		// A time already past is clamped to 0, so run() starts a pass at once.
		if(wait<0)
		{
			wait = 0;
		}

		return wait;
	}
	/**
	 * Do registration to all configured partners
	 */
	private void registrationToUMGs(boolean doReg)
	{
		if(doReg)
		{
			registrationToPrimary();
			// The primary goes first so the secondary's check sees the primary status from this
			// pass.
			registrationToSecondary();
		}
		else
		{
			try
			{
				// Each deregistration is tried on its own, so a failure on the primary still lets
				// the secondary run.
				primary.deRegister(0);
			}
			catch(Throwable tx)
			{
				Debug.reportError(this, "registrationToUMGs(false)", tx);
			}
			try
			{
				secondary.deRegister(0);
			}
			catch(Throwable tx)
			{
				Debug.reportError(this, "registrationToUMGs(false)", tx);
			}
		}
	}
	/**
	 * Do registration to the secondary partner
	 */
	private void registrationToSecondary()
	{
		if(secondary.isConfigured())
		{
			if(secondarySuspendTillMS>0)
			{
				deregisterFromTargetUmg(secondary, "Secondary", secondarySuspendTillMS);
			}
			else
			{
				long st = primary.getRegStatus();
				if(st>0||st==Constants.regCodeGeneralError||st==Constants.regCodeSuspended||st==Constants.regCodeLinkDown||st==Constants.regCodeConnectionTimeout) //only register to Secondary when Primary is registered or fail to register temporarily
				{
					registerToTargetUmg(secondary, "secondary");
				}
			}
		}
		// Cleared even when the secondary is unconfigured or skipped, so a suspension request is
		// used at most once.
		secondarySuspendTillMS = 0;
	}
	/**
	 * Do registration to the primary partner
	 */
	private void registrationToPrimary()
	{
		if(primarySuspendTillMS>0)
		{
			deregisterFromTargetUmg(primary, "Primary", primarySuspendTillMS);
		}
		else
		{
			registerToTargetUmg(primary, "primary");
		}
		primarySuspendTillMS = 0;

	}
	/**
	 * Do temporary de-registration
	 * @param umg The partner to de-register from
	 * @param identity Primary or Secondary
	 */
	private void deregisterFromTargetUmg(RegUmg umg, String identity, long suspendTillMS)
	{
		try
		{
			umg.deRegister(suspendTillMS);
			Debug.log(this, 2, identity+" got suspended till " + suspendTillMS);
		}
		catch(Throwable tx)
		{
			Debug.reportError(this, "deregisterFromTargetUmg()", tx);
		}
	}
	
	/**
	 * Do register to the target specified
	 * @param umg The partner to register
	 * @param identity Specify the identity(primary/secondary) this umg will serve for, used in the debug output
	 */
	private void registerToTargetUmg(RegUmg umg, String identity)
	{
		long tRegTime = umg.getNextRegTimeMS();
		long tNow = System.currentTimeMillis();
		Debug.reportDebug(this, "registerToTargetUmg()", identity+", next:now=" + tRegTime + ":" + tNow);
		// Nothing is sent until this UMG's next registration time has come. Errors are logged and
		// the loop goes on.
		if(tRegTime<=tNow)
		{
			try
			{
				umg.doRegister();
			}
			catch(Throwable tx)
			{
				Debug.reportError(this, "registerToTargetUmg()", tx);
			}
		}
	}
	/**
	 * Make sure the umg_gateway table has the rows for index 0 and 1, inserting them if needed
	 */
	private boolean fillupUmgGatewayTable()
	{
		QueryResultSet aQueryResult = null;
		try
		{
			// Exactly two rows, idx 0 and 1, are required. The inserts run only when the count
			// differs.
			String qry = "SELECT count(*) FROM umg_gateway WHERE idx IN (0, 1)";
			aQueryResult = Utils.queryAesopDB(qry);
			ResultSet rs = aQueryResult.getResultSet();
			rs.next();
			int count = rs.getInt(1);
			if(count == 2){
				Debug.log("RegService.fillupUmgGatewayTable()", 3, "umg_gateway table is ready to go");
				return true; // ready to go
			}
			// Closed and nulled so the finally block does not close it twice.
			aQueryResult.close();
			aQueryResult = null;

			// insert a new set
			String insStmt = "INSERT INTO umg_gateway (idx) VALUES (0)";
			Utils.updateAesopDB(insStmt);
			insStmt = "INSERT INTO umg_gateway (idx) VALUES (1)";
			Utils.updateAesopDB(insStmt);

			aQueryResult = Utils.queryAesopDB(qry);
			rs = aQueryResult.getResultSet();
			rs.next();
			count = rs.getInt(1);
			if(count == 2){
				Debug.log("RegService.fillupUmgGatewayTable()", 3, "umg_gateway was populated and is ready to go");
				return true; // ready to go
			}
			// still error
		}
		catch (Throwable e){
			Debug.reportError(this, "fillupUmgGatewayTable()", e);
		}
		finally{
			if (aQueryResult != null)
				aQueryResult.close();
		}
		// Reached on an exception, or when the count is still not 2 after the inserts.
		Debug.reportError(this, "fillupUmgGatewayTable()", "umg_gateway is not complete. !!!! REGISTRATION AND DIR-EX WILL FAIL !!!!");
		Debug.log("RegService.fillupUmgGatewayTable()", 1, "umg_gateway is not complete. !!!! REGISTRATION AND DIR-EX WILL FAIL !!!!");
		return false;
	}


	/**
	 * The main body of the registration control
	 * @see java.lang.Runnable#run()
	 */
	public void run(){
		Debug.log(this, 3, "Entering run()");

		try{
			// Startup handshake: wait for app services, announce that config is ready, then wait
			// for config done. An interrupt is logged and startup goes on.
			startup.waitfor(StartupSync.APP_SERV_DONE);
		}
		catch (InterruptedException e) {
			Debug.reportError(this, "run()", e);
		}

		startup.arrived(StartupSync.APP_CONF_READY);
		try{
			startup.waitfor(StartupSync.APP_CONF_DONE);
		}
		catch (InterruptedException e) {
			Debug.reportError(this, "run()", e);
		}

		// Without both rows, or without the sysdb provider, all UMGs are set offline with an
		// internal error and the thread ends.
		if(fillupUmgGatewayTable() == false){
			SysdbNodeRegister.setUmgOffline(Constants.umgAll, Constants.regCodeInternalError);
			return;
		}
		primary = new RegUmg(true);
		secondary = new RegUmg(false);
		try{
			sysdbProvider = new RegSysdbProvider(this);
		}catch(IllegalStateException e){
			SysdbNodeRegister.setUmgOffline(Constants.umgAll, Constants.regCodeInternalError);
			return;
		}

		startup.arrived(StartupSync.APP_ONLINE);
		try{
			startup.waitfor(StartupSync.APP_ONLINE);
		}
		catch (InterruptedException e) {
			Debug.reportError(this, "run()", e);
		}

		lookupProvider = new LookupProvider();
		Debug.log(this, 1, "Thread is ready to go");

		primary.readFromSysdb();
		secondary.readFromSysdb();

		// When registration is configured, the first pass registers.
		if(SysdbNodeRegister.isDoRegister()){
			doReg = 1;
		}

		while(true)
		{
			int register = 0;// 0: no change, 1: register, -1: deregister
			long waitMS = -1; //-1: infinite, 0: now, n: less than n

			try{
				systemOnline = ClientSysdbAccess.isSystemOnline();
				// While the system is offline and no request is pending, the loop rechecks every 5
				// minutes or on notify. It skips the pass unless stop was requested.
				if(systemOnline == false && doReg == 0){
					Debug.reportDebug(this, "run()", "System offline, wait for 5 min");
					synchronized (lock){
						if(!stopRunning)
							lock.wait(300000); // 5 min
						if(!stopRunning)
							continue;
					}
				}

				waitMS = getWaitingPeriodMS();
				Debug.reportDebug(this, "run()", "getWaitingPeriodMS() returns " + waitMS);
				if(waitMS>0)
				{
					synchronized (lock){
						// The flags are rechecked under the lock before waiting, so a notify sent
						// earlier is not lost.
						if(doReg == 0 && !stopRunning && primarySuspendTillMS == 0 && secondarySuspendTillMS == 0)
							lock.wait(waitMS);
					}
				}
				else if(waitMS<0)//registration period is infinite, wait for signal
				{
					synchronized (lock){
						if(doReg == 0 && !stopRunning)
							lock.wait();
					}
				}
				//else waitMS == 0, register will be set to 1

			}
			catch(Exception ex){
				Debug.reportError(this, "run()", ex);
			}

			synchronized (lock){
				// An explicit request beats the timer. Otherwise a finite wait, including 0, leads
				// to a register pass and an infinite one leads to none. If the wait step threw,
				// waitMS stays -1 and no timed pass runs.
				if(doReg<0)
				{
					register = -1;
				}
				else if(doReg>0)
				{
					register = 1;
				}
				else if(waitMS<0)
				{
					register = 0;
				}
				else
				{
					register = 1;
				}
				doReg = 0;
			}

			// Both are reread from sysdb before every pass.
			primary.readFromSysdb();
			secondary.readFromSysdb();

			if(register>0){
				DirService.checkAndUpdateUmgIds(primary.getUmgID(), secondary.getUmgID());
				this.registrationToUMGs(true); // (re-)register to all known partners
			}
			else if(register<0)
			{
				this.registrationToUMGs(false); // de-register from all known partners
			}

			// Stop is checked only after the pass, so a pending registration or deregistration
			// still runs first.
			if(stopRunning == true){
				sysdbProvider.destroy();
				primary = null;
				secondary = null;
				break;
			}
			Thread.yield();
		}
	}

	public static void main(String[] args) {
		RegService aRegService = new RegService();
		aRegService.start();
		System.out.println("RegService tester is running...");
		System.out.println("Press ENTER to exit");
		try{
			byte[] b = new byte[1024];
			System.in.read(b);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		aRegService.destroy();
		System.exit(0);
	}
}
