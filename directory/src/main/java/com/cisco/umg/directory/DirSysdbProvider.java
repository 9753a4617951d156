/*
 * Receives sysdb configuration commits for the "directory" node under /sw/apps/umg/ and turns them
 * into calls on the monitor. assignMonitor registers a fresh provider, and the monitor is stored
 * only if registration does not throw. In commit, a trigger-xdd value equal to xdrUDR or xdrFDR
 * starts that exchange. A direx-interval value sets the wakeup period and then starts an update
 * exchange.
 */
package com.cisco.umg.directory;

import com.cisco.aesop.sysdb.attrValue;
import com.cisco.aesop.sysdb.nativeSysdbException;
import com.cisco.aesop.sysdb.sysdbAttr;
import com.cisco.aesop.sysdb.sysdbProducer;
import com.cisco.aesop.sysdb.sysdbProvider;
import com.cisco.aesop.sysdb.xactSysdbException;
import com.cisco.umg.common.ClientSysdbAccess;
import com.cisco.umg.common.Constants;
import com.cisco.umg.common.Debug;

public class DirSysdbProvider implements sysdbProvider{
	private final static String	name = DirSysdbProvider.class.getName();

	private static ChangeMonitorInterface	monitor = null;
	private static DirSysdbProvider provider = null;

	private boolean readyToGo = false;

	private DirSysdbProvider(){
	}

	public static void assignMonitor(
	ChangeMonitorInterface		monitorIn){
		// The monitor is cleared first, so commits are ignored until registration succeeds; if
		// registration throws, it stays null and every later commit is dropped.
		monitor = null;
		try{
			provider = new DirSysdbProvider();
			ClientSysdbAccess.getProducer("/sw/apps/umg/").node_handle("directory", provider);
			monitor = monitorIn;
		}catch(Throwable x){
			Debug.reportError(name, "assignMonitor()", x);
		}
	}

    public void	commit(
    sysdbProducer		configProducer,
    sysdbAttr			attr,
    attrValue		newBuffer
    ) throws nativeSysdbException, xactSysdbException{
		if(monitor != null){
			try{
				// Other attribute names, and trigger-xdd values other than the two constants, are
				// ignored.
				if("trigger-xdd".equals(attr.name())){
					// 1 = update exchange, 2 = full exchange
					if(newBuffer.int32() == Constants.xdrUDR ||
							newBuffer.int32() == Constants.xdrFDR){
						monitor.triggerExchange(newBuffer.int32());
					}
				}else if("direx-interval".equals(attr.name())){
					// The new value is passed through unchanged, and an update exchange follows at
					// once.
					monitor.setMonitorWakeupPeriodMS(newBuffer.int32());
					monitor.triggerExchange(Constants.xdrUDR);
				}
			}catch(Throwable x){
				// Monitor errors are logged, not rethrown, so commit does not throw for them.
				Debug.reportError(name, "commit()", x);
			}
		}
	}

    public boolean	check(
    sysdbProducer		configProducer,
    sysdbAttr			attr,
    attrValue		newBuffer
    ) throws nativeSysdbException, xactSysdbException{
		// Every proposed value is accepted.
		return true;
	}

    public attrValue	get(
    sysdbProducer		configProducer,
    sysdbAttr			attr,
    attrValue		valueBuffer
    ) throws nativeSysdbException, xactSysdbException{
		return valueBuffer;
	}

    public void			startup(
    sysdbProducer		configProducer
    ) throws nativeSysdbException, xactSysdbException{
        // isRunning reports true only after sysdb has called startup.
        readyToGo = true;
	}

    public boolean		isRunning(){
		return readyToGo;
    }

}
