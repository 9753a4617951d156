/*
 * Receives sysdb commits for the "mailbox" node and forwards them to the monitor. assignMonitor
 * registers a fresh provider on the producer once init() succeeds. commit reads the first
 * character of the attribute name and passes the committed string value on. The character '0'
 * creates a mailbox, '1' deletes one and '2' updates its spoken name.
 */
package com.cisco.umg.directory;

import com.cisco.aesop.sysdb.attrValue;
import com.cisco.aesop.sysdb.nativeSysdbException;
import com.cisco.aesop.sysdb.sysdbAttr;
import com.cisco.aesop.sysdb.sysdbProducer;
import com.cisco.aesop.sysdb.sysdbProvider;
import com.cisco.aesop.sysdb.xactSysdbException;
import com.cisco.aesop.voicemail.VMGatewayNotification;
import com.cisco.umg.common.Debug;

public class MbxChangeSysdbProvider extends VMGatewayNotification implements sysdbProvider{
	private final static String	name = MbxChangeSysdbProvider.class.getName();

	private static ChangeMonitorInterface	monitor = null;
	private static MbxChangeSysdbProvider provider = null;

	private boolean readyToGo = false;

	private MbxChangeSysdbProvider(){
	}

	public static void assignMonitor(
	ChangeMonitorInterface		monitorIn){
		monitor = null;
		// init() is called only for a non-null monitor, because of the short-circuit. A failed
		// init() leaves the monitor null without logging anything.
		if(monitorIn != null && init()){
			try{
				provider = new MbxChangeSysdbProvider();
				producer.node_handle("mailbox", provider);
			}catch(Throwable x){
				Debug.reportError(name, "assignMonitor("+monitorIn+")", x);
			}
			// The monitor is stored even when node_handle threw.
			monitor = monitorIn;
		}
	}

	/// it implements sysdbProvider
    public void	commit(sysdbProducer configProducer, sysdbAttr		attr, attrValue newBuffer ) throws nativeSysdbException, xactSysdbException{
		if(monitor != null){
			try{
				// An empty attribute name makes charAt throw, and the catch logs it. Characters
				// other than '0', '1' and '2' do nothing.
				char ch = attr.name().charAt(0);
				if(ch == '0')
                    monitor.createMailbox(newBuffer.str());
				else if(ch == '1')
                    monitor.deleteMailbox(newBuffer.str());
				else if(ch == '2')
                    monitor.updateMailboxSpokenName(newBuffer.str());
			}catch(Throwable x){
				// Errors are logged, not rethrown, so commit does not throw for them.
				Debug.reportError(name, "commit()", x);
			}
		}
	}
    public boolean	check(
    sysdbProducer configProducer,
    sysdbAttr		attr,
    attrValue newBuffer
    ) throws nativeSysdbException, xactSysdbException{
		// Every proposed value is accepted.
		return true;
	}

    public attrValue	get(
    sysdbProducer configProducer,
    sysdbAttr		attr,
    attrValue valueBuffer
    ) throws nativeSysdbException, xactSysdbException{
		return valueBuffer;
	}

    public void		startup(
        sysdbProducer configProducer
    ) throws nativeSysdbException, xactSysdbException{
		// isRunning reports true only after sysdb has called startup.
		readyToGo = true;
	}

    public boolean		isRunning(){
		return readyToGo;
	}

}
