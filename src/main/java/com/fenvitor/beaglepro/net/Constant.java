package com.fenvitor.beaglepro.net;

public class Constant {
    public static final String HOST_APP = "http://203.0.113.10:8080/BeagleServer/";    //Beagle服务器
}
