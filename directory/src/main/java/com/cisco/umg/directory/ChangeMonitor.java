package com.cisco.umg.directory;

import com.cisco.umg.common.ClientSysdbAccess;
import com.cisco.umg.common.Constants;
import com.cisco.umg.common.Debug;
import com.cisco.umg.common.QueryResultSet;
import com.cisco.umg.common.SysdbNodeDirectory;
import com.cisco.umg.common.SysdbNodeRegister;
import com.cisco.umg.common.Utils;

import java.sql.ResultSet;
import java.util.Vector;

/**
 * Runs directory exchanges with the UMG. Mailbox and location changes that arrive during an
 * exchange are queued and applied afterwards.
 */
public class ChangeMonitor extends Thread implements ChangeMonitorInterface {
	
	private final static String name = ChangeMonitor.class.getName();

	/**
	 * Static, so every instance sees the same exchange state.
	 */
	private static boolean sending = false;
	/**
	 * A VPIM message is sent once its rough size reaches 512 KiB.
	 */
	private final static int vpimSizeLimit = 512*1024; // .5M
	/**
	 * Holds changes received while sending. It is also the lock that makes adding and draining
	 * atomic.
	 */
	private static Vector vEvent = new Vector(4, 1);
	
	private ChangeMonitor monitor = null;
	private volatile boolean stop = false;
	/**
	 * Set by triggerExchange for a full exchange. It shortens the wait to 5 s and forces FDR until
	 * an FDR succeeds.
	 */
	private boolean triggeredFDD = false;
	private static int monitorWakeupPeriodMS = 120000; // default 2 mins
	/**
	 * Only the first wait uses 3 minutes. After each cycle the wakeup period is used.
	 */
	private int msToSleep = 180000; // default 3 mins
	
	public ChangeMonitor() {
		// This object is the wait/notify lock between run() and destroy()/triggerExchange().
		monitor = this;
		MbxChangeSysdbProvider.assignMonitor(this);
		UserChangeSysdbProvider.assignMonitor(this);
		LocChangeSysdbProvider.assignMonitor(this);
		DirSysdbProvider.assignMonitor(this);
	}

	/**
	 * Set the time between the beginning of one check loop and the next
	 * @param minutes wakeup period in minutes
	 */
	public synchronized void setMonitorWakeupPeriodMS(int minutes) {
		monitorWakeupPeriodMS = minutes*Constants.min2msFactor;
	}
	
	/**
	 * Get monitor wakeup interval. The unit is MS
	 * Returns 5000 while a full directory exchange is triggered, the configured period otherwise
	 * @return int
	 */
	public synchronized int getMonitorWakeupPeriodMS() {
		if (!triggeredFDD) 
			return monitorWakeupPeriodMS;
		else
			return 5000; // triggerXDD, do it in 5 sec
	}

	/**
	 * Stops the loop and nullifies the link between ChangeMonitor and its sysdb providers
	 */
	public void destroy() {
		// Stop is set before notify, so run() exits on waking without running a cycle.
		this.stop = true;
		MbxChangeSysdbProvider.assignMonitor(null);
		UserChangeSysdbProvider.assignMonitor(null);
		LocChangeSysdbProvider.assignMonitor(null);
		DirSysdbProvider.assignMonitor(null);
		synchronized (monitor) {
			monitor.notify();
		}
	}

	/**
	 * Return sending status, xdr is on-going or not
	 * @return boolean
	 */
	public synchronized boolean isSending() {
		return sending;
	}
	
	/**
	 * Set sending status to true
	 */
	private synchronized void setSending() {
		ChangeMonitor.sending = true;
	}

	/**
	 * Reset sending status to false
	 */
	private synchronized void resetSending() {
		ChangeMonitor.sending = false;
	}

	/**
	 * Save the event in the vEvent, or apply it in turn if the exchange has ended meanwhile.
	 * @param dr the postponed change
	 */
	private void addPostponedEvent(DirRecord dr) {
		// readPostponedEvents drains and resets sending under this same lock. An event added here
		// is therefore either drained by that loop or applied at once if the exchange has already
		// ended.
		synchronized (ChangeMonitor.vEvent) {
			ChangeMonitor.vEvent.add(dr);
			if (!isSending())
				readPostponedEvents();
		}
	}
	
	/**
	 * Applies the changes that were postponed during the directory exchange, then ends it
	 */
	private void readPostponedEvents() {
		synchronized (ChangeMonitor.vEvent) {
			while (ChangeMonitor.vEvent.size() > 0) {
				try {
					// remove(0) applies the changes in arrival order.
					DirRecord dr = (DirRecord) ChangeMonitor.vEvent.remove(0);
					if (dr.event == DirTable.evtAddMbx) { // mailbox created
						DirTable.addDirectory(dr.user);
					}
					else if (dr.event == DirTable.evtDelMbx) { // mailbox deleted
						DirTable.delDirectory(dr.user);
					}
					else if (dr.event == DirTable.evtUpdateMbx) { // full name changed
						DirTable.updateDirectory(dr.user);
					}
					else if (dr.event == DirTable.evtReplaceMbx) { // phone number changed
						DirTable.refreshDirectory(dr.user);
					}
					else if (dr.event == DirTable.evtUpdateMbxSN) { // spoken name changed
						DirTable.updateDirectorySN(dr.user);
					}
					else if (dr.event == DirTable.evtUpdateLoc) { // location changed
						DirTable.updateLocation();
					}
					else 
						Debug.log(name + ".run()", 1, "unrecognizable changing event from vEvent");
				} catch (Throwable e) {
					Debug.reportError(name, "run() - losing changing history", e);
				}
			}
			// Sending is cleared only after the queue is empty, while the lock is still held.
			resetSending();
		}
	}

	public void createMailbox(String uid) {
		if (!isSending())
			DirTable.addDirectory(uid);
		else
			addPostponedEvent(new DirRecord(uid, null, DirTable.evtAddMbx));
	}
	
	public void deleteMailbox(String uid) {
		if (!isSending())
			DirTable.delDirectory(uid);
		else
			addPostponedEvent(new DirRecord(uid, null, DirTable.evtDelMbx));
	}

	public void updateMailboxFullName(String uid) {
		if (!isSending())
			DirTable.updateDirectory(uid);
		else
			addPostponedEvent(new DirRecord(uid, null, DirTable.evtUpdateMbx));
	}

	public void updateMailboxPhoneNumber(String uid) {
		if (!isSending())
			DirTable.refreshDirectory(uid);
		else
			addPostponedEvent(new DirRecord(uid, null, DirTable.evtReplaceMbx));
	}

	public void updateMailboxSpokenName(String uid) {
		if (!isSending())
			DirTable.updateDirectorySN(uid);
		else
			addPostponedEvent(new DirRecord(uid, null, DirTable.evtUpdateMbxSN));
	}
	
	public void updateLocSpokenName() {
		if (!isSending())
			DirTable.updateLocation();	// update location
		else
			addPostponedEvent(new DirRecord(null, null, DirTable.evtUpdateLoc));
	}

	public void updateLoc() {
		if (!DirService.hasLocalLocationBeenChanged())
			return;
		if (!isSending())
			DirTable.updateLocation();	// update location
		else
			addPostponedEvent(new DirRecord(null, null, DirTable.evtUpdateLoc)); // dealt as sn_change
	}

	public void setLoc() {
		Debug.log(name + ".setLoc()", 3, "not implemented");
	}

	/**
	 * Store the primary and secondary UMG ids in umg_gateway and update the location
	 * @param primaryId primary id
	 * @param secondaryId secondary id
	 */
	private void checkAndUpdateUmgIdsTrigger(String primaryId, String secondaryId) {
		// Null ids are stored as empty strings. Quotes are doubled for the SQL literal.
		if (primaryId == null)
			primaryId = "";
		if (secondaryId == null)
			secondaryId = "";
		
		// A count of 0 means the row for that idx is missing.
		if (Utils.updateAesopDB("update umg_gateway set location_id='" + primaryId.replace("'", "''") + "' where idx = 0") == 0)
			Debug.reportError(name, "checkAndUpdateUmgIdsTrigger()", "update primary id failed");
		if (Utils.updateAesopDB("update umg_gateway set location_id='" + secondaryId.replace("'", "''") + "' where idx = 1") == 0)
			Debug.reportError(name, "checkAndUpdateUmgIdsTrigger()", "update secondary id failed");
		
		if (!isSending())
			DirTable.updateLocation();	// update location
		else
			addPostponedEvent(new DirRecord(null, null, DirTable.evtUpdateLoc)); // dealt as sn_change
	}

	/**
	 * Compares the given UMG ids with the ones in umg_gateway and
	 * calls checkAndUpdateUmgIdsTrigger if either of them differs
	 */
	public void checkAndUpdateUmgIds(String primaryId, String secondaryId) {
		
		// Get UMGs current ids: cpID, csID
		QueryResultSet qr = Utils.queryAesopDB("select idx,location_id from umg_gateway");
		
		if (qr != null) {
			String cpID = null;
			String csID = null;
			try {
				ResultSet rs = qr.getResultSet();
				while(rs.next()) {
					int idx = rs.getInt(1);
					if(idx == 0)
						cpID = rs.getString(2);
					else if (idx == 1)
						csID = rs.getString(2);
				}
			} catch (Throwable e) {
				Debug.reportError(name, "checkAndUpdateUmgIds()", e);
			} finally {
				// Set in finally, so that after a read error or a missing row the comparison still
				// runs against empty ids.
				if (cpID == null)
					cpID = "";
				if (csID == null)
					csID = "";
				qr.close();
			}

			// compare it with what's provided by changing event
			if (primaryId == null)
				primaryId = "";
			if (secondaryId == null)
				secondaryId = "";
			// Only a difference writes the ids and refreshes the location.
			if (!primaryId.equals(cpID) || !secondaryId.equals(csID)) {
				Debug.log(name + ".checkAndUpdateUmgIds(" + primaryId + ',' + secondaryId + ')', 3, "UMG config got changed, mark it dirty");
				checkAndUpdateUmgIdsTrigger(primaryId, secondaryId);
			}
		} else {
			Debug.reportError(name, "checkAndUpdateUmgIds()", "Cannot find UMGs in umg_gateway table");
		}
	}

	/**
	 * Wake up run()
	 */
	public void triggerExchange(int xdrType) {
		Debug.log(name + ".triggerExchange(" + xdrType + ')', 3, "waking up run()");
		
		// for a full exchange, we make xdd-trig earlier
		if (xdrType == Constants.xdrFDR)
			triggeredFDD = true;
		else
			triggeredFDD = false;

		// if sending is false, we wake run() up by calling notify,
		// otherwise the exchange in progress is left alone
		try {
			// Notify only when idle; during an exchange run() is not waiting.
			if (!isSending()) {
				synchronized (monitor) {
					monitor.notify();
				}
			} else if (triggeredFDD) {
				Debug.log(name + ".triggerExchange()", 3, "dir-ex is on going, event is queued/updated");
			}
			else
				Debug.log(name + ".triggerExchange()", 3, "dir-ex is on going, ignored");
		} catch (Throwable e) {
			Debug.reportError(name, "triggerExchange(" + xdrType + ')', e);
		}
		Debug.log(name + ".triggerExchange()", 3, "leaving");
	}
	
	/**
	 * Get latest change CN from last_ccn of the UMG 
	 * @param umgId
	 * @return long
	 */
	public long getUmgLastCueCN(int umgId) {
		QueryResultSet qr = null;
		if (umgId == Constants.umgPrimary)
			qr = Utils.queryAesopDB("select last_ccn,last_ccn_date from umg_gateway where idx='0'");
		else if (umgId == Constants.umgSecondary)
			qr = Utils.queryAesopDB("select last_ccn,last_ccn_date from umg_gateway where idx='1'");
		else
			return -1; // not valid umg id, return -1 for failure
		
		try {
			// -1 means both an unknown id and no row or a DB error. runBody treats a negative
			// value as failure.
			if(qr != null && qr.next()) {
				return qr.getResultSet().getLong(1);
			} 
		} catch (Throwable e) {
			Debug.reportError(name, "getUmgLastCueCN(" + umgId + ")", e);
		} finally {
			if (qr != null) {
				qr.close();
			}
		}
		return -1; // db failure, return -1 for failure
	}
	
	/**
	 * Send the vpim xdr message once its size reaches the limit
	 * @param vpimMsg message to send
	 * @param sizeLimit minimum size for sending
	 * @param last whether this is the last message
	 * @return 1 if sent, 0 if nothing was sent, -1 for failure
	 */
	private int checkAndSendMessage(VpimMessage vpimMsg, int sizeLimit, boolean last) {
		// With sizeLimit 1, any non-empty message is sent.
		if(vpimMsg.getRoughMessageSize() >= sizeLimit) {
			Debug.log(name + ".checkForMessageSize()", 3, "sending message of size ~" + vpimMsg.getRoughMessageSize());
			if (false == vpimMsg.send(last)) {
				Debug.log(name + ".checkForMessageSize()", 2, "xDD sending failed");
				return -1;
			}
			else 
				return 1;
		} 
		else
			return 0;
	}
	
	/**
	 * Handling directory changes, adding change to vpim message.
	 * If the size limit is reached the message is sent out
	 * @param drVector change records
	 * @param vpimMsg message to fill
	 */
	private boolean handleXDRMessage(Vector drVector, VpimMessage vpimMsg) {
		int sendResult = 0;
		int changeRecordsAdded = 0;
		int lastPos = drVector.size()-1;
		
		for (int i = 0; i < drVector.size(); i++) {
			DirRecord dr;
			try {
				dr = (DirRecord)drVector.get(i);
			} catch(Throwable e) {
				Debug.reportError(name, "handleXDRMessage()", e);
				return false;
			}
			// if addUserVCard returns positive number then this change is added to the message
			if (vpimMsg.addUserVCard(dr) <= 0) {
				continue;
			}

			changeRecordsAdded++;
			// last is passed only when the final element was added. If that element is skipped,
			// the remainder is flushed below with last = true.
			if (i == lastPos) { // we add the last record
				sendResult = checkAndSendMessage(vpimMsg, vpimSizeLimit, true);
			} else {
				sendResult = checkAndSendMessage(vpimMsg, vpimSizeLimit, false);
			}
			if(sendResult > 0) { // sendResult: 1 for ok and 0 for nothing to sent, -1 for failure, 
				// The count restarts after each send, so the final flush covers only records added
				// since then.
				changeRecordsAdded = 0;
			} else if (sendResult < 0) {
				return false;
			}
		}
		
		if(changeRecordsAdded > 0) { // means there were some records but couldn't be sent at this round
			if(checkAndSendMessage(vpimMsg, 1, true) < 0) //send this message even if size didn't reach limit
				return false;
		}
		return true;
	}

	/**
	 * Sends the updated directory records
	 * @return long: last CN of the message, the given CN if nothing to send, or -1 for failure
	 */
	private long handleUDR(long lastCueChangeNum) {
		Vector drVector = null;
		try{
			drVector = DirTable.getUDDList();
			// An empty list returns the given CN, which runBody reads as "No changes".
			if (drVector.size() == 0) {
				return lastCueChangeNum;
			}

			// create the message
			VpimMessage vpimMsg = new VpimMessage(VpimMessage.msgUDD, lastCueChangeNum);
			if (false == handleXDRMessage(drVector, vpimMsg)) {
				return -1;
			}
			return vpimMsg.getLastOrigCN();
		} finally {
			// The list is cleared whether or not it was sent.
			if (drVector != null)
				drVector.clear();
		}
	}
	
	/**
	 * Sends the full directory
	 * @return long: last CN of the message, the given CN if nothing to send, or -1 for failure
	 */
	private long handleFDR(long lastCueChangeNum) {
		Vector drVector = null;
		try {
			drVector = DirTable.getFDDList();
			if (drVector.size() == 0) {
				return lastCueChangeNum;
			}

			// create the message
			VpimMessage vpimMsg = new VpimMessage(VpimMessage.msgFDD, lastCueChangeNum);
			if (false == handleXDRMessage(drVector, vpimMsg)) {
				return -1;
			}
			return vpimMsg.getLastOrigCN();
		} finally {
			if (drVector != null)
				drVector.clear();
		}
	}

	/**
	 * Update CN in db, and in sysdb if toSysdb is set
	 */
	public static synchronized void updateLastCN(int umgId, long lastCueChangeNum, boolean toSysdb) {
		Utils.updateCNinDB(umgId, lastCueChangeNum, false);
		if (toSysdb) {
			SysdbNodeDirectory.setUmgLastCCN(umgId, lastCueChangeNum); 
		}
	}

	/**
	 * A cycle in main loop of run
	 */
	private void runBody() {
		// get time
		Debug.log(name + ".run()", 3, "Is woken up at " + Utils.getTime(0));
		
		// get cisco system online status and if it not online, go ahead and sleep
		if (!ClientSysdbAccess.isSystemOnline()) {
			Debug.log(name + ".run()", 3, "System is offline, by pass");
			return;
		}
		
		if(SysdbNodeRegister.isDoRegister()) {
			boolean changed = true;
			// compare the CN from sysdb with the one in cue db; if they differ, send FDR,
			// otherwise send what sysdb asks for
			int sPhyUmgId = SysdbNodeRegister.getActiveUmg();
			long sUmgExCn = SysdbNodeDirectory.getUmgLastCCN(sPhyUmgId);
			boolean useActiveUmgCCN = DirService.isUseActiveUmgCCN();
			long cUmgExCn = getUmgLastCueCN(sPhyUmgId);
			int xdrType;
			
			// If sysdb and the cue DB disagree, the larger CN is used and a full exchange is
			// forced. For example, sysdb 40 and DB 35 start from 40.
			if (useActiveUmgCCN && sUmgExCn != cUmgExCn) { // sysdb and cue db has different CN, we take the larger
				if (cUmgExCn < sUmgExCn)
					cUmgExCn = sUmgExCn;
				xdrType = Constants.xdrFDR;
			} else {
				if (triggeredFDD)
					xdrType = Constants.xdrFDR;
				else
					xdrType = SysdbNodeDirectory.getUmgXDR(sPhyUmgId);
				
				// Matching CNs end the use of the active UMG's CN.
				if (useActiveUmgCCN) {
					DirService.setUseActiveUmgCCN(false);
					useActiveUmgCCN = false;
				}
			}
			
			long nLastCNreported = -1;
			if (xdrType == Constants.xdrFDR) { /* sending full directory */
				// Set before sending, so callbacks during the exchange are queued.
				// readPostponedEvents below applies them and clears it.
				setSending();
				nLastCNreported = handleFDR(cUmgExCn);
				// Only a positive CN counts as success. On failure triggeredFDD stays set, so a
				// forced FDR is retried after 5 s.
				if(nLastCNreported > 0) {
					changed = false;
					Debug.log(name + ".run()", 3, "FDD done, clean up del-history");
					DirTable.cleanupChangingHistory();
					// fdr done here, update both cue db and sysdb
					SysdbNodeDirectory.setUmgXDR(sPhyUmgId, Constants.xdrUDR);
					updateLastCN(Constants.umgAll, nLastCNreported, true);
					if (useActiveUmgCCN)
						DirService.setUseActiveUmgCCN(false);
					this.triggeredFDD = false; // reset fdd trigger for cue/umg
				}
				else
					Debug.log(name + ".run()", 1, "handleFDR() failed");
			}else if (xdrType == Constants.xdrUDR) { /* sending updated directory */
				setSending();
				if (cUmgExCn >= 0) {
					boolean fallbackInUdr = false;
					// UDR needs both CNs equal and positive. Otherwise a full directory is sent
					// from the cue CN.
					if (sUmgExCn > 0 && sUmgExCn == cUmgExCn) {
						nLastCNreported = handleUDR(cUmgExCn);
					} else {
						fallbackInUdr = true;
						nLastCNreported = handleFDR(cUmgExCn);
					}
					// The same CN back means nothing was sent, so history and CNs are left as they
					// are.
					if (nLastCNreported == cUmgExCn) {
						changed = false;
						Debug.log(name + ".run()", 3, "No changes");
					}
					else if(nLastCNreported > 0) {
						changed = false;
						Debug.log(name + ".run()", 3, "UDD/FDD done, clean up del-history");
						DirTable.cleanupChangingHistory();
						updateLastCN(Constants.umgAll, nLastCNreported, true);
					}
					else if (fallbackInUdr)
						Debug.log(name + ".run()", 1, "handleFDR() (from UDR) failed");
					else
						Debug.log(name + ".run()", 1, "handleUDR() failed");
				} else
					Debug.log(name + ".run()", 1, "getUmgLastCueCN() failed");
			} else {
				changed = false;
			}
			// if the xdd failed and del-hist is long, clear it, otherwise leave it in
			if(changed) {
				 int lenOfDelHist = DirTable.getDeletionHistoryLength();
				 if (lenOfDelHist >= 100) {
					 Debug.log(name + ".run()", 2, "long del-history, clean it up");
					 DirTable.cleanupDeletionHistory();
					 // The CN moves one past the start (35 becomes 36) in the cue DB only; sysdb
					 // is left as it is.
					 updateLastCN(Constants.umgAll, cUmgExCn+1, false);
				 }
				 else
					 Debug.log(name + ".run()", 3, "keep umg_del_directory " + lenOfDelHist);
			}
			// Runs on every registered cycle, even without an exchange, so sending is always
			// cleared here.
			readPostponedEvents(); // read any postponed change if callback happens during dir-ex
		} // DoRegister
	}

	/**
	 * main loop here
	 */
	public void run() {
		while (false == stop) {
			try {
				synchronized (monitor) {
					// Stop is rechecked under the lock, so a destroy() that ran just before this
					// is not followed by a full wait.
					if (false == stop)
						monitor.wait(msToSleep);
				}
				if (stop)
					break;
				SysdbNodeDirectory.setTriggerXdd(Constants.xddInProgress); // running
				runBody();
				// Read after the cycle, so a still-pending FDR gives a 5000 ms wait.
				msToSleep = getMonitorWakeupPeriodMS();
				SysdbNodeDirectory.setTriggerXdd(Constants.xdrNone); // idle
			} catch(Throwable e) {
				Debug.reportError(name, "run()", e);
			} 
		}
	}
}
