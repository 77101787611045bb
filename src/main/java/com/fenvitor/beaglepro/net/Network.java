/*
 * Builds one shared APIService on first use, on an OkHttp client that retries on connection
 * failure and keeps session cookies for the configured server. Response cookies pass through
 * saveFromResponse into cookieStore under the HOST_APP key. loadForRequest then hands them to
 * later requests whose URL starts with that host, and requests to other hosts carry no cookies.
 * Every later getAPIService call returns the same instance.
 */
package com.fenvitor.beaglepro.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class Network {

    private static APIService apis;

    private static CallAdapter.Factory rxJavaCallAdapterFactory = RxJavaCallAdapterFactory.create();

    // Requests run on several io threads at once, so the store must be safe to share.
    public static Map<String, List<Cookie>> cookieStore = new ConcurrentHashMap<>();

    public static APIService getAPIService() {
        if (apis == null) {


            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);

            OkHttpClient client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .cookieJar(new CookieJar() {
                        @Override
                        public void saveFromResponse(HttpUrl httpUrl, List<Cookie> cookies) {

                            List<Cookie> cookieList = new ArrayList<>();


                            //只保存本服务器的Cookie，去掉rememberMe
                            if (httpUrl.toString().startsWith(Constant.HOST_APP)) {

                                // Walks the response cookies from last to first, so the stored
                                // list is reversed: a response setting A, rememberMe, B stores [B,
                                // A]. Each save replaces the whole previous list rather than
                                // merging with it.
                                for (int i = cookies.size() - 1; i >= 0; i--) {
                                    if (!cookies.get(i).name().contains("rememberMe")) {
                                        cookieList.add(cookies.get(i));
                                    }
                                }
                                Network.cookieStore.put(Constant.HOST_APP, cookieList);
                            }
                        }

                        @Override
                        public List<Cookie> loadForRequest(HttpUrl httpUrl) {

                            List<Cookie> cookies = null;

                            if (httpUrl.toString().startsWith(Constant.HOST_APP)) {
                                cookies = Network.cookieStore.get(Constant.HOST_APP);
                            }

                            // Returns an empty list instead of null when nothing is stored or the
                            // host differs, because OkHttp uses the result directly.
                            return cookies == null ? new ArrayList<>() : cookies;
                        }
                    })
                    .build();

            // Relative paths such as register.json resolve against HOST_APP, so a beagle.host
            // value must end with a slash or Retrofit.Builder rejects it.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(Constant.HOST_APP)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addCallAdapterFactory(rxJavaCallAdapterFactory)
                    .client(client)
                    .build();
            apis = retrofit.create(APIService.class);

        }
        return apis;
    }

}
