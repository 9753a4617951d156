/*
 * Mode state for the umg_info mode. It records which node, primary or secondary, is being edited
 * and whether a change needs reregistration. A new state created from an earlier UmgConfigState
 * copies its reregistration flag, so a flag set by one command survives into later nested states.
 */
package com.cisco.umg.cli;

import com.cisco.aesop.cli.GramMode;
import com.cisco.aesop.cli.ModeState;
import com.cisco.umg.common.SysdbNodeUmg;

public class UmgConfigState extends ModeState {

    private boolean isPrimary;
    /**
     * Set only by flagReregistration and never cleared within this class.
     */
    private boolean needToReregister = false;

    UmgConfigState(ModeState state, GramMode mode, boolean isPrimary) {
        super(state, mode);
        this.isPrimary = isPrimary;
        if (state instanceof UmgConfigState) {
            UmgConfigState preUmgConfigState = (UmgConfigState)state;
            this.needToReregister = preUmgConfigState.needToReregister;
        }
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    /**
     * Each call returns a new, unread node. Callers must call readFromSysdb before using its
     * fields, as ConfUmgNat does.
     */
    public SysdbNodeUmg getUmgSysdbNode() {
        if (isPrimary()) {
            return new SysdbNodeUmg(true);
        } else {
            return new SysdbNodeUmg(false);
        }
    }

    public String getTypeString() {
        if (isPrimary() ) {
            return "primary";
        } else {
            return "secondary";
        }
    }

    public void flagReregistration() {
        needToReregister = true;
    }

    public boolean reregisterNeeded() {
        return needToReregister;
    }

}
