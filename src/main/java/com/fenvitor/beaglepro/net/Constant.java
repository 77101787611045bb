package com.fenvitor.beaglepro.net;

public class Constant {
    // The system property beagle.host points the app at another server, such as the stand-in on this machine.
    public static final String HOST_APP = System.getProperty("beagle.host", "https://203.0.113.10:8080/BeagleServer/");    //Beagle服务器
}
