/*
 * Holds one status notification as a mutable bean: an action string meant to be one of the
 * ACTION_* constants below, the MAC address of the device it concerns, and a signal strength
 * value. Nothing checks the action against the constants, so senders and receivers must use the
 * same exact strings.
 */
package com.fenvitor.beaglepro.event;

public class StatusEvent {

    public static final String ACTION_SERVICECONNECTED = "action_ServiceConnected";// 服务连接成功的广播
    public static final String ACTION_GATT_DISCONNECTED = "action_gatt_disconnected";//断开连接
    public static final String ACTION_RSSI = "action_rssi";// 读取信号强度的广播


    public static final String ACTION_BIND = "action_bind";//绑定的广播
    public static final String ACTION_UNBIND = "action_unbind"; //不绑定广播
    public static final String ACTION_MODE_FIND = "action_mode_find";//设备切换成找东西模式标志
    public static final String ACTION_MODE_THETHER = "action_mode_thether";//设备切换成拴狗绳模式标志
    public static final String ACTION_TETHER_BEEP_ON = "action_tether_beep_on";//设备打开beep

    public static final String ACTION_TETHER_BEEP_OFF = "action_tether_beep_off";//设备关闭beep

    public static final String ACTION_FIND_LIGHT_ON = "action_find_light_on";//设备打开亮灯

    public static final String ACTION_FIND_LIGHT_OFF = "action_find_light_off";//设备关闭亮灯

    public static final String ACTION_PRESS_SHORT = "action_press_short";

    public static final String ACTION_FRESH = "action_fresh";//刷新

    public static final String ACTION_IMMEDIATE = "action_immediate";


    private String action;  //上面定义的ACTION_*常量
    /**
     * Names the device the event is about; stays null until setMac is called.
     */
    private String mac;
    /**
     * Only meaningful for signal-strength events; an int field reads 0 when never set, so a
     * receiver cannot tell an unset value from a real 0.
     */
    private int rssi;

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

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
