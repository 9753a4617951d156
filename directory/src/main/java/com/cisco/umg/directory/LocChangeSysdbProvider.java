/*
 * Receives sysdb commits for the "location" node and forwards them to the monitor. assignMonitor
 * registers a fresh provider on the producer, and only after init() succeeds. commit dispatches on
 * the first character of the attribute name and ignores the committed value. The character '0'
 * updates the spoken name, '1' calls updateLoc and '2' calls setLoc.
 */
package com.cisco.umg.directory;

import com.cisco.aesop.entity.location.LocGatewayNotification;
import com.cisco.aesop.sysdb.attrValue;
import com.cisco.aesop.sysdb.nativeSysdbException;
import com.cisco.aesop.sysdb.sysdbAttr;
import com.cisco.aesop.sysdb.sysdbProducer;
import com.cisco.aesop.sysdb.sysdbProvider;
import com.cisco.aesop.sysdb.xactSysdbException;
import com.cisco.umg.common.Debug;

public class LocChangeSysdbProvider extends LocGatewayNotification implements sysdbProvider{
	private final static String	name = LocChangeSysdbProvider.class.getName();

	private static ChangeMonitorInterface	monitor = null;
	private static LocChangeSysdbProvider	provider = null;
	private boolean readyToGo = false;

	private LocChangeSysdbProvider(){
	}

	public static void assignMonitor(
	ChangeMonitorInterface		monitorIn){
		// A null monitorIn leaves the monitor null and registers nothing. A failed init() is
		// logged and also leaves it null.
		monitor = null;
		if(monitorIn != null){
			if(init()){
				try{
					provider = new LocChangeSysdbProvider();
					producer.node_handle("location", provider);
				}catch(Throwable x){
					Debug.reportError(name, "assignMonitor("+monitorIn+")", x);
				}
				// The monitor is stored even when node_handle threw, as long as init() succeeded.
				monitor = monitorIn;
			}else{
				Debug.reportError(name, "assignMonitor()", "init() failed");
			}
		}
	}

    public void	commit(sysdbProducer configProducer, sysdbAttr  attr, attrValue newBuffer )
            throws nativeSysdbException, xactSysdbException{
		if(monitor != null){
			try{
				// An empty attribute name makes charAt throw; the catch below logs it.
				switch(attr.name().charAt(0)){
				case '0':
				    monitor.updateLocSpokenName();
					break;
				case '1':
                    monitor.updateLoc();
					break;
				case '2':
                    monitor.setLoc();
					break;
				// Any other leading character is ignored.
				default:
					break;
				}
			}catch(Throwable x){
				Debug.reportError(name, "commit()", x);
			}
		}
	}

    public boolean	check(sysdbProducer configProducer, sysdbAttr attr, attrValue newBuffer) throws nativeSysdbException, xactSysdbException{
		// Every proposed value is accepted.
		return true;
	}

    public attrValue	get(sysdbProducer configProducer, sysdbAttr attr, attrValue valueBuffer) throws nativeSysdbException, xactSysdbException{
		return valueBuffer;
	}

    public void		startup(sysdbProducer configProducer)  throws nativeSysdbException, xactSysdbException{
		// isRunning reports true only after sysdb has called startup.
		readyToGo = true;
	}

    public boolean		isRunning(){
		return readyToGo;
    }

    }
