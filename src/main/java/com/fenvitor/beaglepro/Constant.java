/*
 * Holds a shared string constant used as the prefix for dynamic requests.
 */
package com.fenvitor.beaglepro;

public class Constant {

    //动态请求前缀
    public static final String HOST_APP = "https://app.example:8080/service/";
}
