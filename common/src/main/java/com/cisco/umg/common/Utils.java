/*
 * Static helpers shared across the gateway: database access through one lazily registered handle,
 * HTTP POST and GET with optional basic authentication, SMTP sending, URL and XML character
 * escaping, one shared Timer, random ID strings and upkeep of the content-number sequence.
 * queryAesopDB and updateAesopDB call dbInit first, so the handle is created on first use and
 * again after dbReset clears it. getSelfCN, islLocDirty and updateCNinDB are built on those two.
 * scheduleTimer calls startTimer itself, and stopTimer discards the Timer so that the next
 * schedule creates a fresh one.
 */
package com.cisco.umg.common;

import com.cisco.aesop.dbclient.DBHandle;
import com.cisco.aesop.dbclient.DBSetup;
import com.cisco.aesop.dbclient.Database;
import com.cisco.aesop.jvmwrapper.JVMWrapper;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;

import org.bouncycastle.util.encoders.Base64;

public class Utils {

	/**
	 * Shared database handle, null until dbInit registers it and again after dbReset.
	 */
	private static DBHandle dbh = null;
	/**
	 * Null until startTimer runs; stopTimer sets it back to null because a cancelled Timer accepts
	 * no more tasks.
	 */
	private static Timer timer = null;
	/**
	 * Shared generator; getNextUniqueID synchronizes on it so that concurrent callers draw from it
	 * one at a time.
	 */
	private static Random random = new Random(System.currentTimeMillis());
	/**
	 * Serializes building the mail Properties and Session in sendSMTPMessage.
	 */
	private static Object lockSendmail = new Object();

	/**
	 * Synchronized so that concurrent first callers register the handle only once; if registration
	 * throws, the error is reported, dbh stays null and the next call tries again.
	 */
	private synchronized static void dbInit() {
		if (dbh==null) {
			try {
				dbh = Database.register(new DBSetup("umg", 8));
			}catch (Exception e) {
				Debug.reportError(Thread.currentThread(), "dbInit()", e);
			}
		}
	}

	/**
	 * Only clears the reference, so the next query or update registers a new handle through
	 * dbInit.
	 */
	public static void dbReset() {
		dbh = null;
	}

	/**
	 * Returns null on any failure; the pooled Database object is freed here only on failure, and
	 * on success it travels inside the QueryResultSet, which callers in this class close when they
	 * are done.
	 */
	public static QueryResultSet queryAesopDB(String sql) {
		Database db = null;
		QueryResultSet rset = null;

		try {
			Utils.dbInit();
			db = Database.getObject(Utils.dbh);
			rset = new QueryResultSet(db, db.query(sql));
		}catch (Exception e) {
			if (db!=null)
				Database.freeObject(db);
			Debug.reportError(Thread.currentThread(), "queryAesopDB("+sql+")", e);
		}

		return rset;
	}

	/**
	 * Returns the count from execute after a commit; on failure it rolls back and returns 0, the
	 * same value as an update that matched no rows; the finally block frees the Database object in
	 * both cases.
	 */
	public static int updateAesopDB(String sql) {
		int	 rset = 0;
		Database db = null;

		try {
			Utils.dbInit();
			db = Database.getObject(Utils.dbh);
			rset = db.execute(sql);
			db.commit();
		}catch (Exception e) {
			if (db!=null)
				db.rollback();
			Debug.reportError(Thread.currentThread(), "updateAesopDB("+sql+")", e);
		}finally {
			if (db!=null)
				Database.freeObject(db);
		}

		return rset;
	}

	/**
	 * Get the last value of the content number sequence in the database
	 */
	public static long getSelfCN() {
		QueryResultSet rset = null;
		long cn = 0L;

		try {
			// Returns 0 when the query fails or yields no row.
			rset = Utils.queryAesopDB("select last_value from cue_cn_seq");
			if (rset!=null && rset.next())
				cn = rset.getResultSet().getLong(1);
		}catch (Exception e) {
			Debug.reportError(Thread.currentThread(), "getSelfCN()", e);
		}finally {
			if (rset!=null)
				rset.close();
		}

		return cn;
	}

	/**
	 * Check if the lloc directory entry is marked dirty
	 */
	public static boolean islLocDirty() {
		QueryResultSet rset = null;

		try {
			// A row comes back only when the lloc entry's type is not '0'; the finally block still
			// closes the result set after the return inside try.
			rset = Utils.queryAesopDB("select id from umg_directory where id='lloc' and type<>'0'");
			return (rset != null && rset.next());
		}catch (Exception e) {
			Debug.reportError(Thread.currentThread(), "islLocDirty()", e);
		}finally {
			if (rset != null)
				rset.close();
		}

		return false;
	}

	 /**
	  * Validate IPv4 address
	  */
	  public static boolean validateIPv4Address(String ipAddr) throws Exception {
			  try {
	        // getByName also resolves hostnames, so a name that resolves to an IPv4 address
	        // passes; an IPv6 result or an unresolvable name throws with a message instead.
	        InetAddress ia = InetAddress.getByName(ipAddr);
			    if ((ia != null) && (ia instanceof Inet4Address)) {
			      // an valid IPv4 address
			      if (ia.isMulticastAddress())
			         throw new Exception(ipAddr + " is a multicast address");
			    }else
			      throw new Exception(ipAddr + " is not a IPv4 address");

			      return true;

				}catch (UnknownHostException e){
				  throw new Exception(ipAddr + " is an unrecognizable IP address or hostname");
				}
		 }

		  public static boolean isIPv4(String str) {
			  try {
				  String ipv4Pattern = "\\.";

				  String[] toks = str.split(ipv4Pattern);
				  if (toks.length == 4) {
					  for(int i = 0 ; i < toks.length ; i++) {
						  String t=toks[i];
						  // Tokens of 1 to 3 characters only, so "0100" is rejected before
						  // parsing.
						  if(t.length() <= 0 || t.length() >= 4)
							  return false;
						  short val = Short.parseShort(t);
						  if(val < 0 || val > 255)
							  return false;
					  }
					  return true;
				  }
				  return false;
			  } catch (Exception e) {
				  return false;
			  }
		  }


	/**
	 * POST HTTP request
	 * @param url: Destination URL
	 * @param body: body of POST request
	 */
	public static HttpResponse sendHttpPost(String url, String body, String username, String password) {
		DataOutputStream output = null;

		try {
			// The handler passed into the URL carries a 10000 ms timeout alongside the connect and
			// read timeouts set on the connection.
			URL host = new URL(null, url, JVMWrapper.getHttpTimeoutHandler(10000));

			// getting input/output for the connection socket
			HttpURLConnection con = (HttpURLConnection) host.openConnection();
			JVMWrapper.setConnectTimeout(con, Constants.defaultHTTPConnectTimeoutMS);
			JVMWrapper.setReadTimeout(con, 10000);

			con.setRequestProperty("Content-Type","text/xml");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setAllowUserInteraction(false);

			if (username != null && password != null) {
				String userPassword = username + ":" + password;
				// Builds the Basic header from "user:pass" in the platform default charset; it is
				// added only when both username and password are non-null.
				String encoding = new String(Base64.encode(userPassword.getBytes()));
				con.setRequestProperty("Authorization", "Basic " + encoding);
			}

			OutputStream v= con.getOutputStream();
			output = new DataOutputStream(v);
			output.writeBytes(body);
			// The body must be fully written and closed before the response is read; the finally
			// block closes it a second time and only logs any error from that.
			output.close();

			InputStream is = null;
			// HttpURLConnection throws here on an error status, so the stream stays null while the
			// status code and message are still returned.
			try{
				is = con.getInputStream();
			}catch(Exception e1){
				Debug.reportError(Thread.currentThread(), "sendHttpPost()", e1);
			}

			return new HttpResponse(is,con.getResponseCode(),con.getResponseMessage());
		}catch (SocketTimeoutException jte) {
			Debug.reportInfo(Thread.currentThread(), "sendHttpPost() -- " + url, jte);
			return (new HttpResponse(null, 408,jte.getMessage()));
		}catch (IOException e) {
			Debug.reportInfo(Thread.currentThread(), "sendHttpPost() -- " + url, e);
			return new HttpResponse(null,410,e.getMessage());
		}catch (Exception ex) {
			Debug.reportError(Thread.currentThread(), "http", ex);
			return new HttpResponse(null,-1,ex.getMessage());
		}finally {
			if (output != null) {
				try {
					output.close();
				}catch (Exception ex1) {
					Debug.reportDebug(Thread.currentThread(),"Utils.sendHttpPost()",ex1) ;
				}
			}
		}
	}

	/**
	 * GET HTTP request
	 * @param url: Destination URL
	 */
	public static HttpResponse sendHttpGet(String url, String username, String password) {

		try {
			// Unlike the POST, no read timeout is set on the connection; only the connect timeout
			// and the handler's 10000 ms apply.
			URL host = new URL(null, url, JVMWrapper.getHttpTimeoutHandler(10000));
			HttpURLConnection conn = (HttpURLConnection) host.openConnection();
			JVMWrapper.setConnectTimeout(conn, Constants.defaultHTTPConnectTimeoutMS);

			conn.setRequestProperty("Content-Type","text/xml");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setAllowUserInteraction(false);

			if (username != null && password != null) {
				String userPassword = username + ":" + password;
				String encoding = new String(Base64.encode(userPassword.getBytes()));
				conn.setRequestProperty("Authorization", "Basic " + encoding);
			}

			conn.connect();

			InputStream is = null;
			try{
				is = conn.getInputStream();
			} catch (Exception ex) {
				Debug.reportError(Thread.currentThread(), "sendHttpGet()", ex.getMessage());
			}

			for (int i=1;i<10;i++){
				String header_key = conn.getHeaderFieldKey(i);
				if (header_key == null)
					break;
			}

			return new HttpResponse(is,conn.getResponseCode(),conn.getResponseMessage());
		} catch (SocketTimeoutException jte) {
			Debug.reportInfo(Thread.currentThread(), "sendHttpGet() -- " + url, jte);
		return (new HttpResponse(null, 408,jte.getMessage()));
		}catch (Exception ex) {
			Debug.reportError(Thread.currentThread(), "http", ex);
			return new HttpResponse(null,-1,ex.getMessage());
		}
	}

	public static void sendSMTPMessage(String host, int port, String from, String to, String subject, Object body, int socketTimeout, String headers[])
	throws Throwable {
		UmgMimeMessage emailMsg = null;
		// A null or empty from or to address, or a null body, is rejected before any session is
		// built.
		if ((from==null)||((from!=null)&&(from.length()==0))) {
			throw new MessagingException("invalid header or body");
		}

		if ((to==null)||((to!=null)&&(to.length()==0))) {
			throw new MessagingException("invalid header or body");
		}

		if (body==null) {
			throw new MessagingException("invalid header or body");
		}

		Session ms = null;
		synchronized (lockSendmail) {
			// System properties act only as defaults, so the SMTP settings put below override them
			// without changing the system properties.
			Properties props = new Properties(System.getProperties());
			// A socketTimeout of zero or less falls back to 60000 ms.
			if (socketTimeout>0){
				props.put("mail.smtp.timeout", ""+socketTimeout);
			}else{
				props.put("mail.smtp.timeout", "60000");
			}
			props.put("mail.smtp.host",host);
			props.put("mail.smtp.port",Integer.toString(port));
			ms = Session.getInstance(props, null);
		}

		emailMsg = new UmgMimeMessage(ms);

		emailMsg.setFrom(new InternetAddress(from));
		emailMsg.addRecipient(Message.RecipientType.TO, new InternetAddress(to));

		if (subject != null) {
			emailMsg.setSubject(subject);
		}

		if (headers!=null && headers.length!=0){
			for (int i=0; i<headers.length; i++) {
				String header = headers[i];
				// Splits at the first colon: "X-Priority: 1" sets header "X-Priority" to "1"; with
				// no colon, indexOf gives -1, substring throws, and that header is skipped with a
				// warning.
				int semicolon = header.indexOf(':');
				try {
					emailMsg.setHeader(header.substring(0, semicolon).trim(),
						header.substring(semicolon+1, header.length()).trim());
				} catch (Exception e) {
					Debug.reportWarn(Thread.currentThread().getClass(),
						"sendSMTPMessage()","error in setting Header::" + e.getMessage());
				}
			}
		}

		// A String body is parsed as a raw MIME message, so it may carry its own headers; a
		// Multipart becomes the content, and anything else is sent as plain text through toString.
		if (body instanceof String) {
			emailMsg.parse(new ByteArrayInputStream(((String) body).getBytes()));
		}else if (body instanceof Multipart) {
			emailMsg.setContent((Multipart) body);
		}else {
			emailMsg.setText(body.toString());
		}

		// Brings the MIME headers in line with the content before Transport.send, which throws on
		// delivery failure to the caller.
		emailMsg.saveChanges();
		Transport.send(emailMsg);

		Debug.log(Thread.currentThread().getClass(), 3, "sendSMTPMessage(" + host + ',' + from + ',' + to + ',' + subject + ",...)::sent without Exception");
	}

	/**
	 * Null or empty input gives ""; each listed character becomes its lowercase hex escape and
	 * everything else, non-ASCII included, is copied as is: "a b/c" becomes "a%20b%2fc".
	 */
	public static String encodeURLStr(String str) {
		if (str != null) {
			int len = str.length();

			if (len > 0) {
				StringBuffer encodedStr = new StringBuffer(len*2);
				for (int i = 0; i < len; i++) {
					char c = str.charAt(i);
					switch (c) {
						case ' ' : encodedStr.append("%20"); break;
						case '$' : encodedStr.append("%24"); break;
						case '&' : encodedStr.append("%26"); break;
						case '+' : encodedStr.append("%2b"); break;
						case ',' : encodedStr.append("%2c"); break;
						case '/' : encodedStr.append("%2f"); break;
						case ':' : encodedStr.append("%3a"); break;
						case ';' : encodedStr.append("%3b"); break;
						case '<' : encodedStr.append("%3c"); break;
						case '=' : encodedStr.append("%3d"); break;
						case '>' : encodedStr.append("%3e"); break;
						case '?' : encodedStr.append("%3f"); break;
						case '@' : encodedStr.append("%40"); break;
						case '"' : encodedStr.append("%22"); break;
						case '#' : encodedStr.append("%23"); break;
						case '%' : encodedStr.append("%25"); break;
						case '[' : encodedStr.append("%5b"); break;
						case '\\': encodedStr.append("%5c"); break;
						case ']' : encodedStr.append("%5d"); break;
						case '^' : encodedStr.append("%5e"); break;
						case '`' : encodedStr.append("%60"); break;
						case '{' : encodedStr.append("%7b"); break;
						case '|' : encodedStr.append("%7c"); break;
						case '}' : encodedStr.append("%7d"); break;
						case '~' : encodedStr.append("%7e"); break;
						case '\n': encodedStr.append("%0a"); break;
						default  : encodedStr.append(c);
					}
				}

				return encodedStr.toString();
			}
		}

		return "";
	}

	// escapes XML special, control and non-ASCII characters as entities
	public static String encodeXmlToHtml(String s) {

		// Null input gives ""; a char above 0x7f or a control char becomes a decimal reference, so
		// 'é' (233) becomes "&#233;" and a tab becomes "&#9;", each UTF-16 char being handled on
		// its own.
		int len = s != null ? s.length() : 0;
		StringBuffer out = new StringBuffer(len);

		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				case '&': out.append("&amp;"); break;
        		default:
        			if(c > 0x7f || Character.isISOControl(c))
        				out.append("&#"+(int)c + ";");
        			else
        				out.append(c);
			}
		}

		return out.toString();
	}

	/**
	 * Returns null for blank input, and also for null input, whose exception is caught and logged
	 * as a warning.
	 */
	public static String trimString(String str) {
		try{
			str = str.trim();
			if(str.length()<=0) {
				return null;
			}

			return str;
		}catch (Exception e) {
			Debug.reportWarn(Thread.currentThread(), "Utils.trimString()", e);
			return null;
		}
	}

	/**
	 * Keeps the current date and second and replaces only the milliseconds; the default lenient
	 * Calendar rolls values outside 0 to 999 over, so 1500 lands 500 ms into the next second.
	 */
	public static Date getTime(int msec){
		Calendar calendar =Calendar.getInstance();
		calendar.set(Calendar.MILLISECOND,msec);
		return calendar.getTime();
	}

	/**
	 * Idempotent: returns true at once when a Timer already exists.
	 */
	public static synchronized boolean startTimer() {
		if (timer == null) {
			try {
				timer = new Timer();
				Debug.log(Thread.currentThread(), 3, "Timer started");
			}catch (Throwable e) {
				Debug.log(Thread.currentThread(),1, "Util.startTimer() failed");
				return false;
			}
		}

		return true;
	}

	public static synchronized void stopTimer() {
		if (timer != null) {
			try {
				timer.cancel();
				Debug.log(Thread.currentThread(), 3, "Timer stopped");
			}catch (Throwable e) {
				Debug.log(Thread.currentThread(), 1, "Util.stopTimer() failed");
			}

			timer = null;
		}
	}

	/**
	 * Null task or start gives false; an interval above 0 repeats at a fixed rate, anything else
	 * runs once; a task that cannot be scheduled, for example one already scheduled, is logged and
	 * gives false.
	 */
	public static synchronized boolean scheduleTimer(TimerTask task, Date start, long interval) {
		if (task == null) return false;
		if ((start == null) || !startTimer()) return false;

		try {
			if (interval > 0) {
				timer.scheduleAtFixedRate(task, start, interval);
				Debug.log(Thread.currentThread(), 3, "Periodic TimerTask " + task + " : " + start + " (every " + interval + " ms)");
			}else {
				timer.schedule(task, start);
				Debug.log(Thread.currentThread(), 3, "One-time TimerTask " + task + " : " + start);
			}
		}catch (Throwable e) {
			Debug.log(Thread.currentThread(), 1, e.toString());
			return false;
		}

		return true;
	}

	/**
	 * Each of the length bytes is a digit or an uppercase letter picked by a coin flip, so length
	 * 4 could give "3KZ8".
	 */
	public static String getNextUniqueID(short length) {
		byte[] genID = new byte[length];
		synchronized(Utils.random) {
			for (int i = 0; i < length; i++) {
				int randomInt = Utils.random.nextInt();
				if (randomInt < 0) randomInt = -randomInt; // Make it a positive integer
				if (Utils.random.nextBoolean()) {
					genID[i] = (byte) ('0' + randomInt % 10); // 0-9
				}else {
					genID[i] = (byte) ('A' + randomInt % 26); // A-Z
				}
			}
		}

		return new String(genID);
	}

	/**
	 * Marker files at the filesystem root flag a fresh install or a completed restore.
	 */
	public static boolean isSystemNewOrRestored() {
        File f = new File("/.clean_install");
        if (f.exists()) return true;

        // check restored file
        File f1 = new File("/.restore_done");
        if (f1.exists()) return true;

		return false;
	}

	/**
	 * Synchronized so that the read-compare-write below is not interleaved with another call; with
	 * increment, dbCN 100 and cn 5 become 105 and are written, while without increment a cn of 90
	 * is skipped.
	 */
	public static synchronized void updateCNinDB(int transport, long cn, boolean isIncrement) {

		long dbCN = Utils.getSelfCN();
		if (isIncrement) {
			cn = cn + dbCN;
		}

		if (dbCN >= cn) {
			// never move the sequence backwards
			Debug.log(Thread.currentThread(), 3, "skip updating selfCN to " + cn + ", Currently " + dbCN);
			return;
		}

		// transport is a bit mask: the primary bit updates the umg_gateway row idx '0', the
		// secondary bit updates idx '1', and both bits update both rows.
		if ((transport & Constants.umgPrimary) != 0) {
			Utils.updateAesopDB("update umg_gateway set last_ccn=\'" + cn + "\',last_ccn_date=now() where idx='0'");
		}

		if ((transport & Constants.umgSecondary) != 0) {
			Utils.updateAesopDB("update umg_gateway set last_ccn=\'" + cn + "\',last_ccn_date=now() where idx='1'");
		}

		// setval is run as a query because it returns a row, and that result is closed at once.
		QueryResultSet rset = Utils.queryAesopDB("select setval('cue_cn_seq','" + cn + "')");
		if (rset != null) rset.close();
	}
}
