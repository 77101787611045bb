/*
 * Declares the Beagle server's endpoints for Retrofit. Each method is a form-encoded POST to a
 * path resolved against the base URL set in Network, and it sends its arguments as the named form
 * fields. The raw response body comes back as an Observable<String>, decoded by the scalars
 * converter that Network installs. Callers get the instance from Network.getAPIService(), so every
 * call shares one client and cookie store. A request goes out only when its Observable is
 * subscribed.
 */
package com.fenvitor.beaglepro.net;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface APIService {

    /**
     * 注册
     */
    @FormUrlEncoded
    @POST("register.json")
    Observable<String> register(@Field("email") String email, @Field("pwd") String pwd, @Field("appVersion") String appVersion, @Field("sysVersion") String sysVersion, @Field("platform") String platform);

    /**
     * 登录
     */
    @FormUrlEncoded
    @POST("login.json")
    Observable<String> login(@Field("email") String email, @Field("pwd") String pwd, @Field("appVersion") String appVersion);

    /**
     * 修改密码
     */
    @FormUrlEncoded
    @POST("updatePwd.json")
    Observable<String> changePassword(@Field("email") String email, @Field("oldPwd") String oldPwd, @Field("newPwd") String newPwd, @Field("uid") String uid);


    /**
     * 忘记密码
     */
    @FormUrlEncoded
    @POST("findPassword.json")
    Observable<String> findPassword(@Field("email") String email);


    /**
     * 命令Beagle上报状态
     */
    @FormUrlEncoded
    @POST("reportBeagleState.json")
    Observable<String> reportBeagleState(@Field("identifier") String beagleId, @Field("state") int state, @Field("uid") String uid);

    /**
     * 获取我的蓝牙标签List
     */
    @FormUrlEncoded
    @POST("getMyBeagleList.json")
    Observable<String> getMyBeagleList(@Field("uid") String uid, @Field("appVersion") String appVersion);


    /**
     * 注册一个新的Beagle
     */
    @FormUrlEncoded
    @POST("registerNewBeagle.json")
    Observable<String> registerNewBeagle(@Field("identifier") String beagleId, @Field("dev_version") String devVersion, @Field("uid") String uid, @Field("name") String name);


    /**
     * 删除一个已绑定的Beagle
     */
    @FormUrlEncoded
    @POST("delBeagle.json")
    Observable<String> delBeagle(@Field("identifier") String beagleId, @Field("uid") String uid);


    /**
     * 获取附近其他Beagle信息
     */
    @FormUrlEncoded
    @POST("findOtherBeagle.json")
    Observable<String> findOtherBeagle(@Field("identifier") String beagleId, @Field("lon") double longitude, @Field("lat") double latitude);

    /**
     * 获取最新OTA版本信息
     */
    @FormUrlEncoded
    @POST("getNewOTAVersion.json")
    Observable<String> getNewOTAVersion(@Field("uid") String uid);

}
