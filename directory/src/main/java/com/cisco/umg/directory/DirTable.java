package com.cisco.umg.directory;

import com.cisco.aesop.sysdb.Iterator;
import com.cisco.aesop.sysdb.sysdbNode;
import com.cisco.umg.common.ClientSysdbAccess;
import com.cisco.umg.common.Debug;
import com.cisco.umg.common.QueryResultSet;
import com.cisco.umg.common.Utils;

import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* <p><b>DirTable</b> defines static methods to read, write, update
* directory database table</p>
*
*/
public class DirTable{
	private static final String name = DirTable.class.getName();
	private static final String			userStringPrefix = "/sw/local/users/";

	/**
	 * Serializes single statements on umg_directory and umg_del_directory within this process.
	 * Multi-step sequences such as reloadDirectory are not atomic as a whole.
	 */
	private static final Object lock = new Object();

	// this is for UMG itself
	public static final String localLocation = "lloc";

	/**
	 * Event values are bit masks. evtAddMbx (255) covers bits 1 and 2, so an add also tests true
	 * for evtUpdateMbx and evtUpdateMbxSN. evtReplaceMbx is 16384|255 = 16639.
	 */
	public static final int evtNone = 0;
	public static final int evtUpdateLoc = 256;
	public static final int evtDelMbx = 16384;
	public static final int evtAddMbx = 255;
	public static final int evtUpdateMbx = 0x0001;
	public static final int evtUpdateMbxSN = 0x0002;
	// this is used to indicate mb is deleted and then added in short period so
	// the cache can be updated
	public static final int evtReplaceMbx = evtDelMbx | evtAddMbx;


	private DirTable(){}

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

	/**
	* <p>Convert <i>userId</i> to UMG id format</p>
	* @return	Return the last path element for a local user name, the
	* id itself if it has no path; otherwise return null
	*/
	private static String purifyUserId(
	String userId /* x500 name of an user */
	){
		// Examples: "/sw/local/users/jdoe" gives "jdoe", "jdoe" gives "jdoe", "/other/jdoe" gives
		// null. A name whose only slash is at position 0 is returned unchanged.
		if(userId == null || userId.length() <= 0)return null;

		int n = userId.lastIndexOf('/');
		if(n <= 0)return userId;

		if(userId.startsWith(userStringPrefix))
			return userId.substring(n+1);
		else
			return null;
	}

	private static String getMailboxExtension(
	String userId
	){
		if(ClientSysdbAccess.isMailboxOwner(userId))
			return ClientSysdbAccess.getUserExtension(userId);
		else
			return null;
	}

	// add an mailbox owner to UMG directory
	public static boolean addDirectory(
	String userId /* x500 name of the newly added mailbox owner */
	){
		String user = purifyUserId(userId);
		if(user == null){
			Debug.log(name+".addDirectory()", 3, userId+" is not valid user");
			return false;
		}
		try{
			String extension = getMailboxExtension(user);
			if(extension != null && extension.length() > 0){
				/* add the user to umg database */
				synchronized(lock){
					// Success means exactly one row inserted. A row that already exists fails the
					// insert and returns false.
					if(Utils.updateAesopDB(
						"insert into umg_directory (id,extension) values ('"+
						escapeSql(user)+"','"+escapeSql(extension)+"')") == 1){
						return true;
					}else{
						Debug.log(name+".addDirectory()", 1, "db insertion failed");
						return false;
					}
				}
			}else{
				Debug.log(name+".addDirectory()", 1,
					user+" has no extension");
				return false;
			}
		}catch(Throwable x){
			Debug.reportError(name, "addDirectory("+userId+')', x);
			return false;
		}
	}

	// delete an existing mailbox owner
	public static boolean delDirectory(
	String userId /* x500 name of the mailbox owner being deleted */
	){
		String user = purifyUserId(userId);
		if(user == null){
			Debug.log(name+".delDirectory()", 3, userId+" is not valid user");
			return false;
		}
		synchronized(lock){
			// Deleting an id that is not in the table affects 0 rows and returns false.
			if(Utils.updateAesopDB("delete from umg_directory where id='"+escapeSql(user)+'\'') == 1)
				return true;
			else{
				Debug.log(name+".delDirectory()", 1,
					"db deletion failed, might not be a problem");
				return false;
			}
		}
	}

	/**
	* <p>mark an existing mailbox owner in UMG directory as
	* evtUpdateMbx.</p>
	* @return	true if the entry was marked
	*/
	public static boolean updateDirectory(
	String userId /* x500 name of an existing mailbox owner */
	){
		String user = purifyUserId(userId);
		if(user == null || !ClientSysdbAccess.isMailboxOwner(user)){
			Debug.log(name+".updateDirectory()", 3, userId+" is not valid user");
			return false;
		}
		synchronized(lock){
			if(Utils.updateAesopDB(
				"update umg_directory set type='"+evtUpdateMbx+"' where id='"+escapeSql(user)+'\'') == 1){
				return true;
			}else{
				Debug.log(name+".updateDirectory()", 1, "db updating failed");
				return false;
			}
		}
	}

	/**
	* <p>reload mailbox info of an existing mailbox owner in
	* UMG directory.</p>
	* <p>The difference between this method and updateDirectory() is
	* that updateDirectory() only mark the user entry, this method
	* remove the db entry and re-add it.</p>
	* @param	userId	extension and x500 name of an existing mailbox owner
	* @return	true if the entry was re-added
	*/
	public static boolean refreshDirectory(
	String userId
	){
		// <extension>@<fullusername>
		if(userId == null || userId.length() == 0)return false;

		String extension = null;
		String user = null;
		// "1001@/sw/local/users/jdoe" gives extension 1001 and id jdoe. "@jdoe" or "jdoe" has no
		// extension, so the row is deleted and not re-added, and false is returned.
		int n = userId.indexOf('@');
		if(n > 0){
			extension = userId.substring(0, n);
			user = userId.substring(n+1);
		}else if(n == 0){
			user = userId.substring(1);
		}else
			user = userId;

		String umgId = purifyUserId(user);
		if(umgId == null || !ClientSysdbAccess.isMailboxOwner(umgId)){
			Debug.log(name+".refreshDirectory()", 3, user+" is not valid user");
			return false;
		}
		synchronized(lock){
			// The delete result is ignored, so a missing row does not stop the re-insert.
			Utils.updateAesopDB("delete from umg_directory where id='"+escapeSql(umgId)+'\'');
			if(extension != null){
				if(Utils.updateAesopDB(
					"insert into umg_directory (id, extension) values ('"+escapeSql(umgId)+
					"','"+escapeSql(extension)+"')") == 1){
					return true;
				}
			}else{
				Debug.log(name+".updateDirectorySN()", 3,
					umgId+" has no extension");
			}
		}
		return false;
	}

	/**
	* <p>marks an existing user entry in directory as
	* evtUpdateMbxSN.</p>
	* @return	<b>true</b>	if the entry was marked; otherwise return <b>false</b>
	*/
	public static boolean updateDirectorySN(
	String userId /* x500 name of an existing mailbox owner */
	){
		String user = purifyUserId(userId);
		if(user == null || !ClientSysdbAccess.isMailboxOwner(user)){
			Debug.log(name+".updateDirectorySN()", 3, userId+" is not valid user");
			return false;
		}
		synchronized(lock){
			if(Utils.updateAesopDB(
				"update umg_directory set type='"+evtUpdateMbxSN+"' where id='"+escapeSql(user)+'\'') == 1){
				return true;
			}else{
				Debug.log(name+".updateDirectorySN()", 1, "db updating SN failed");
				return false;
			}
		}
	}

	public static boolean updateLocation(){
		// the local location is kept as a single record with id localLocation
		synchronized(lock){
			// Needs the "lloc" row, which reloadDirectory inserts when it is absent.
			if(Utils.updateAesopDB("update umg_directory set type='"+evtUpdateLoc+
					"' where id='"+localLocation+'\'') == 1){
				return true;
			}else{
				Debug.log(name+".updateLocation()", 1, "db updating Location failed");
				return false;
			}
		}
	}

	// reload directory for UMG by querying mail box owner information
	// from sysdb and synchronizing umg_directory table
	public static void reloadDirectory(){
		QueryResultSet res = null;
		boolean bIsLoc = true;
		// On a new or restored system every row except "lloc" is removed first, so all owners are
		// re-added below.
		if(Utils.isSystemNewOrRestored()) {
			// start with a clean slate
			synchronized(lock){
				Utils.updateAesopDB("delete from umg_directory where id <> '" + localLocation  + "'");
				res = Utils.queryAesopDB("select id from umg_directory");
			}
		}else {
			synchronized(lock){
				res = Utils.queryAesopDB(
					"select id from umg_directory");
			}
		}
		// Used as a set of ids already in the table; whatever is left after the sysdb pass gets
		// deleted.
		Hashtable table = new Hashtable(4, 1.0F);
		if(res != null){
			try{
				ResultSet rs = res.getResultSet();
				while(rs.next()){
					String id = rs.getString(1);
					if(localLocation.equals(id))bIsLoc = false;
					else table.put(id,id);
				}
			}catch(Throwable x){
				Debug.reportError(name, "reloadDirectory()", x);
			}
			res.close();
		}

		// add localLocation to umg_directory if such an entry is not there
		if(bIsLoc){
			synchronized(lock){
				Utils.updateAesopDB(
					"insert into umg_directory (id,extension) values ('"+
					localLocation+"','"+localLocation+"')");
			}
		}

		// get user information from sysdb and synchronize directory
		String eid;
		Iterator itor;
        sysdbNode nodeIn;
		itor = ClientSysdbAccess.getMailboxOwners();
		if(itor != null){
            try{
                while(itor.hasNext()){
                    nodeIn = (sysdbNode)itor.next();
                    eid = nodeIn.name();

                    /* get extension out of sysdb; insert only users not already in the table */
                    String extension = getMailboxExtension(eid);
                    // Short-circuit: an owner with no extension is never removed from the set, so
                    // its row is deleted below. Existing rows keep their stored extension even if
                    // sysdb now differs.
                    if(extension != null && extension.length() > 0 && table.remove(eid) == null){
                        synchronized(lock){
                            Utils.updateAesopDB("insert into umg_directory (id,extension) values ('"+
                                escapeSql(eid)+"','"+escapeSql(extension)+"')");
                        }
                    }
                    nodeIn.relse();
                }
            }catch(Throwable x){
                Debug.reportError(name, "reloadDirectory()", x);
            }
			// remove entries which are no longer mailbox owners
			Enumeration enumr = table.keys();
			while(enumr.hasMoreElements()){
				eid = (String)enumr.nextElement();
				synchronized(lock){
					Utils.updateAesopDB("delete from umg_directory where id='"+escapeSql(eid)+'\'');
				}
			}
		}else{
			Debug.log(name+".reloadDirectory()", 1,
				"Cannot get sysdb Iterator for mailbox subscribers");
		}
		table.clear();
	}

	/**
	* <p>get changing history of the directory from
	* last exchange.</p>
	* @return	A vector contains all entries which have changed since
	* the changing history was last cleaned up.<br>
	* The type of entries for deleted mailboxes is
	* <i>evtDelMbx</i>.<br>
	*/
	public static Vector getUDDList(){
		Vector list = new Vector(4, 1);
		QueryResultSet res=null, delRes=null;
		// Both reads happen under one lock hold, so changes and deletions come from the same state
		// of these tables.
		synchronized(lock){
			res = Utils.queryAesopDB(
				"select id,extension,type from umg_directory where type <> '"+
				evtNone+'\'');
			delRes = Utils.queryAesopDB("select extension from umg_del_directory");
		}
		try{
			if(res != null && delRes != null){
				ResultSet rs = res.getResultSet();
				while(rs.next()){
					DirRecord entry = new DirRecord(rs.getString(1), rs.getString(2), rs.getInt(3));
					// The "lloc" record always goes first in the list.
					if(localLocation.equals(entry.user))list.insertElementAt(entry, 0);
					else list.add(entry);
				}
				rs = delRes.getResultSet();
				while(rs.next()){
					// Deletion records have a null user and only an extension; their event is
					// always evtDelMbx.
					DirRecord entry = new DirRecord(null, rs.getString(1), evtDelMbx);
					list.add(entry);
				}
			}else{
				Debug.log(name+".getUDDList()", 1, "read db table failed");
			}
		}catch(Throwable x){
			Debug.reportError(name, "getUDDList()", x);
			// On error an empty list is returned, never a partial one.
			list.clear();
		}finally{
			if(res != null)res.close();
			if(delRes != null)delRes.close();
		}
		return list;
	}

	/**
	* <p>get full list of the directory.</p>
	* @return	A vector contains all records of umg_directory.<br>
	* The partition store type is all evtAdd*
	*/
	public static Vector getFDDList(){
		Vector list = new Vector(4, 1);
		QueryResultSet res=null;
		synchronized(lock){
			res = Utils.queryAesopDB("select id,extension from umg_directory");
		}
		if(res != null){
			try{
				ResultSet rs = res.getResultSet();
				while(rs.next()){
					// Every record, including "lloc", is reported as evtAddMbx whatever its stored
					// type.
					DirRecord entry = new DirRecord(rs.getString(1), rs.getString(2), evtAddMbx);
					if(localLocation.equals(entry.user))list.insertElementAt(entry, 0);
					else list.add(entry);
				}
			}catch(Throwable x){
				Debug.reportError(name, "getFDDList()", x);
				list.clear();
			}
			res.close();
		}else{
			Debug.log(name+".getFDDList()", 1, "read db table failed");
		}
		return list;
	}

	/**
	* <p>Get count of mailboxes in the deletion history.</p>
	* @return : count of removed mailboxes, -1 if the query failed
	*/
	public static int	getDeletionHistoryLength(){
		// -1 means the query failed, which callers can tell apart from an empty history (0).
		int size = -1;
		QueryResultSet res = Utils.queryAesopDB("select count(*) from umg_del_directory");
		if(res != null){
			try{
				if(res.next()){
					ResultSet r = res.getResultSet();
					size = r.getInt(1);
				}
			}catch(Throwable x){
				Debug.reportError(name, "getDeletionHistoryLength()", x);
			}
			res.close();
		}
		return size;
	}

	/**
	* <p>purge deletion history and change history after successful
	* full x(change delta x)</p>
	*/
	public static void	cleanupChangingHistory(){
		// Both tables are cleared under one lock hold, so no mark set between the two statements
		// is lost to one and kept in the other.
		synchronized(lock){
			Utils.updateAesopDB("delete from umg_del_directory");
			Utils.updateAesopDB("update umg_directory set type='"+evtNone+'\'');
		}
	}

	/**
	* <p>purge deletion history after successful incremental x(change
	* delta x)</p>
	* @return	Actual number of entries have been removed
	*/
	public static int	cleanupDeletionHistory(){
		int cnt;
		synchronized(lock){
			cnt = Utils.updateAesopDB("delete from umg_del_directory");
		}
		return cnt;
	}

}
