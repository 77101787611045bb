package com.fenvitor.beaglepro.event;

/**
 * Result of binding a device: one of the ACTION_* strings and the device mac.
 */
public class BindEvent {

    public static final String ACTION_BIND_SUCCESS = "action_bind_success";
    public static final String ACTION_BIND_FAIL = "action_bind_fail";
    public static final String ACTION_BIND_EXIST = "action_bind_exist";

    private String action;
    private String mac;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
