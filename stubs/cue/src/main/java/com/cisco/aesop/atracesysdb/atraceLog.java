/* Stand-in for the CUE appliance (platform services): not the product. See README "Stand-ins". */
package com.cisco.aesop.atracesysdb;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Trace: off unless the system property cue.trace sets a level mask (1, 3, 7, 15 or 31);
 * a trace of mask m is written when all bits of m are on.
 */
public class atraceLog {
	private static final List<String> names = new ArrayList<>();
	private static final int level = Integer.getInteger("cue.trace", 0);

	public static synchronized int id(String name) {
		if (!names.contains(name))
			names.add(name);
		return names.indexOf(name);
	}

	public static int sysdb_lkup(int module, int entity) {
		return module << 16 | entity;
	}

	public static boolean if_trace(int ref, int mask) {
		return mask != 0 && (level & mask) == mask;
	}

	public static void log_str(int ref, String str, int flags) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		System.err.println(time + " " + names.get(ref >> 16) + "." + names.get(ref & 0xffff) + " TRACE " + str);
	}

	public static void log(int ref, int num) {
		log_str(ref, String.valueOf(num), 0);
	}
}
