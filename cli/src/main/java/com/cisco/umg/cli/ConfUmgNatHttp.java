/*
 * Binds ConfUmgNat to the node's HTTP IP and port, using the keyword "http" and
 * Constants.defaultHttpPort as the non-NAT port.
 */
package com.cisco.umg.cli;

import com.cisco.aesop.cli.ConfigCommand;
import com.cisco.umg.common.Constants;
import com.cisco.umg.common.SysdbNodeUmg;

public class ConfUmgNatHttp extends ConfUmgNat implements ConfigCommand {

    protected String getNatIP(SysdbNodeUmg sdb) {
        return sdb.getHttpIP();
    }

    protected int getNatPort(SysdbNodeUmg sdb) {
        return sdb.getHttpPort();
    }

    protected String getNatTypeString() {
        return "http";
    }

    protected int getPortDefault() {
        return Constants.defaultHttpPort;
    }

    /**
     * The standard IP is copied into the HTTP IP, so that after the reset natIsEnabled sees
     * matching values.
     */
    protected void setNatDefault(SysdbNodeUmg sdb) {
        sdb.setHttpIP(sdb.getStdIP());
        sdb.setHttpPort(getPortDefault());
    }

    protected void setNatIpPort(SysdbNodeUmg sdb, String natip, int natport) {
        sdb.setHttpIP(natip);
        sdb.setHttpPort(natport);
    }

}
