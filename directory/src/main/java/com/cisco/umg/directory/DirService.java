/*
 * Runs the directory service as a thread that steps through the shared startup phases and owns the
 * single ChangeMonitor. run waits for APP_SERV_DONE, reloads the directory table and starts the
 * monitor, signals APP_CONF_READY, waits for APP_CONF_DONE, may set the CCN flag, then signals and
 * waits for APP_ONLINE. The static monitor field is shared by every instance and is guarded by the
 * class-level synchronized init and destroy methods. Static helpers keep the CCN flag in a
 * database sequence and compare the local location with a stored copy.
 */
package com.cisco.umg.directory;

import com.cisco.aesop.entity.location.AesopRemoteLocation;
import com.cisco.aesop.startup.StartupSync;
import com.cisco.umg.common.Debug;
import com.cisco.umg.common.QueryResultSet;
import com.cisco.umg.common.Utils;

import java.sql.ResultSet;

/**
* <p><b>DirService</b> provides directory service for UMG</p>
*/
public class DirService extends Thread{
	private final static String		name = DirService.class.getName();

	private StartupSync startup = null;
	/**
	 * Set only by initMonitor and cleared by destroyMonitor; checkAndUpdateUmgIds does nothing
	 * while it is null.
	 */
	public static ChangeMonitor monitor = null;

	public DirService(){
		startup = new StartupSync("umg-directory");
	}
	
	/**
	 * Class-level synchronization means concurrent callers create at most one monitor, and the
	 * table reload finishes before the monitor thread starts.
	 */
	private synchronized static void initMonitor(){
		if(monitor == null){
			DirTable.reloadDirectory();
			monitor = new ChangeMonitor();
			monitor.start();
		}
	}
	
	private synchronized static void destroyMonitor(){
		if(monitor != null){
			monitor.destroy();
			monitor = null;
		}
	}

	/**
	 * Stops only the shared monitor; the service thread ends on its own when run returns.
	 */
	public void destroy(){
		destroyMonitor();
	}

	// double quote and backslash characters for use inside an SQL string literal
	private static String escapeSql(String value){
		if(value == null)return null;
		StringBuffer buf = new StringBuffer(value.length());
		for(int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			if(c == '\'' || c == '\\')buf.append(c);
			buf.append(c);
		}
		return buf.toString();
	}

	public static void checkAndUpdateUmgIds(String primaryId,String secondaryId){
		if(monitor != null){
			monitor.checkAndUpdateUmgIds(primaryId, secondaryId);
		}
	}

	/**
	 * The flag is the sequence value set with setval, 1 when enabled and 0 when disabled; the
	 * result is closed only if the query returned one.
	 */
	public static void setUseActiveUmgCCN(boolean enable) {
		QueryResultSet res=null;
		if(!enable)
			res=Utils.queryAesopDB("select setval('use_umg_ccn_flag_seq','0')");
		else
			res=Utils.queryAesopDB("select setval('use_umg_ccn_flag_seq','1')");
		if(res!=null)
			res.close();
	}

	/**
	 * Any nonzero last_value counts as enabled; a missing row, a null result or an exception all
	 * give false.
	 */
	public static boolean isUseActiveUmgCCN() {
		QueryResultSet res=null;
		boolean ret = false;
		try {
			res = Utils.queryAesopDB("select last_value from use_umg_ccn_flag_seq");
			if(res!=null && res.next() ) {
				if(res.getResultSet().getInt(1)!=0)
					ret=true;
			}
		}catch(Exception e) {
			Debug.reportError(Thread.currentThread(),
				  "isUseActiveUmgCCN()", e);
			return false;
		}finally {
			if(res!=null)
				res.close();
		}
		return ret;
	}

	// return true if local location has been changed
	public static boolean hasLocalLocationBeenChanged(){
		// Stays false for a null local location, a matching stored row or an outer exception, and
		// becomes true only after the rewrite. Example: stored prefix "8" against current prefix
		// "9" fails the comparison, so the row is rewritten and true is returned.
		boolean rtn = false;
		try{
			AesopRemoteLocation lloc = DirRecord.getLocalLocation();
			if(lloc != null){
				String id = lloc.getId();
				// Nulls become empty strings so equals can compare against the stored columns.
				if(id == null)id = "";
				String domain = lloc.getDomain();
				if(domain == null)domain = "";
				String prefix = lloc.getPhonePrefix();
				if(prefix == null)prefix = "";
				String bcastId = lloc.getVpimBroadcastId();
				if(bcastId == null)bcastId = "";
				/* check to see whether local location has been updated*/
				QueryResultSet res = Utils.queryAesopDB(
					"select id,phone_prefix,email_domain,broadcast_id from umg_local_location");
				try{
					if(res != null && res.next()){
						ResultSet rs = res.getResultSet();
						if(id.equals(rs.getString(1)) && prefix.equals(rs.getString(2)) &&
								domain.equals(rs.getString(3)) && bcastId.equals(rs.getString(4))){
							// there is nothing to be done...
							return rtn;
						}
					}
				}catch(Throwable x){
					// A failed comparison is only logged, and control falls through to the rewrite
					// below.
					Debug.reportError(
						Thread.currentThread().getClass(),
						"DirService.hasLocalLocationBeenChanged()", x);
				}finally{
					if(res != null)res.close();
				}
				// update local location
				Debug.log("DirService.hasLocalLocationBeenChanged()", 3,
					"Local location got updated");
				// Deleting before inserting keeps umg_local_location at a single row.
				Utils.updateAesopDB("delete from umg_local_location");
				Utils.updateAesopDB("insert into umg_local_location (id,phone_prefix,email_domain,broadcast_id) values ('"+
					escapeSql(id)+"','"+escapeSql(prefix)+"','"+escapeSql(domain)+"','"+escapeSql(bcastId)+"')");
				rtn = true;
			}else{
				Debug.log(Thread.currentThread().getClass(), 1,
					"DirService.hasLocalLocationBeenChanged() -- cannot find valid local location");
			}
		}catch(Exception x){
			Debug.reportError(Thread.currentThread().getClass(),
				"DirService.hasLocalLocationBeenChanged()", x);
		}
		return rtn;
	}

	public void run(){
		Debug.log(this, 3, "Entering run()");
		try{
			// An interruption is only logged, and run goes on to the next phase anyway.
			startup.waitfor(StartupSync.APP_SERV_DONE);
		}catch(InterruptedException x){
			Debug.reportError(name, "run()", x);
		}

		initMonitor();

		startup.arrived(StartupSync.APP_CONF_READY);
		try{
			startup.waitfor(StartupSync.APP_CONF_DONE);
		}catch(InterruptedException x){
			Debug.reportError(name, "run()", x);
		}

		// The flag is forced on only for a new or restored system; otherwise the stored value is
		// kept.
		if(Utils.isSystemNewOrRestored()) {
			setUseActiveUmgCCN(true);
		}

		// The service reports APP_ONLINE and then waits for that same phase.
		startup.arrived(StartupSync.APP_ONLINE);
		try{
			startup.waitfor(StartupSync.APP_ONLINE);
		}catch(InterruptedException x){
			Debug.reportError(name, "run()", x);
		}
	}

	/**
	* main() to test <i>DirService</i> and <i>ChangeMonitor</i>.
	*/
	public static void main(String[] args){
		// Starts the service thread, blocks on one read from standard input, then stops the
		// monitor and exits.
		DirService service = new DirService();
		service.start();

		System.out.println("DirService tester is running...");
		System.out.println("Press ENTER to exit");
		try{
			byte[] bytes = new byte[1024];
			System.in.read(bytes);
		}catch(Exception x){x.printStackTrace();}

		service.destroy();
		System.exit(0);
	}

}
