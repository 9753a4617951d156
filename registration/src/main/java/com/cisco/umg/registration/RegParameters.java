/*
 * Holds the address, port, credentials and local location of the last registration so a later
 * deregistration can reuse them; it is a plain mutable holder that checks nothing.
 */
package com.cisco.umg.registration;

import com.cisco.umg.common.Constants;

/**
 * The parameters of the last registration, used to de-register
 */
public class RegParameters {
    private String  ip = null;
    /**
     * The port starts at the common default HTTP port, while the string fields stay null until
     * set, so readers must handle null.
     */
    private int     port = Constants.defaultHttpPort;
    private String  regId = null;
    private String  regPwd = null;
    private String  locLocation = null;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public String getRegPwd() {
        return regPwd;
    }

    public void setRegPwd(String regPwd) {
        this.regPwd = regPwd;
    }

    public String getLocLocation() {
        return locLocation;
    }

    public void setLocLocation(String locLocation) {
        this.locLocation = locLocation;
    }
}
