/*
 * Binds ConfUmgNat to the node's VPIM IP and port, using the keyword "vpim" and
 * Constants.defaultVpimPort as the non-NAT port.
 */
package com.cisco.umg.cli;

import com.cisco.aesop.cli.ConfigCommand;
import com.cisco.umg.common.Constants;
import com.cisco.umg.common.SysdbNodeUmg;

public class ConfUmgNatVpim extends ConfUmgNat implements ConfigCommand {

    protected String getNatIP(SysdbNodeUmg sdb) {
        return sdb.getVpimIP();
    }

    protected int getNatPort(SysdbNodeUmg sdb) {
        return sdb.getVpimPort();
    }

    protected String getNatTypeString() {
        return "vpim";
    }

    protected int getPortDefault() {
        return Constants.defaultVpimPort;
    }

    /**
     * The standard IP is copied into the VPIM IP, so that after the reset natIsEnabled sees
     * matching values.
     */
    protected void setNatDefault(SysdbNodeUmg sdb) {
        sdb.setVpimIP(sdb.getStdIP());
        sdb.setVpimPort(getPortDefault());
    }

    protected void setNatIpPort(SysdbNodeUmg sdb, String natip, int natport) {
        sdb.setVpimIP(natip);
        sdb.setVpimPort(natport);
    }

}
