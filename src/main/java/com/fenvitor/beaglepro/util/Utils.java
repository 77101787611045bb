package com.fenvitor.beaglepro.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;

import com.fenvitor.beaglepro.App;
import com.fenvitor.beaglepro.event.DownloadEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Shortest password that register, login and change password accept.
     */
    public static final int PASSWORD_MIN_LENGTH = 6;

    /**
     * A new random id (UUID string) each call.
     */
    public static String getLocalIdentifier() {
        return UUID.randomUUID().toString();
    }

    /**
     * Opens this app's page in the system settings; the result comes back with requestCode.
     */
    public static void gotoAppSettings(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, requestCode);
    }

    public static boolean isEmailValid(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPasswordValid(String password) {
        return password != null && password.length() >= PASSWORD_MIN_LENGTH;
    }

    public static int getWindowWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * MD5 of the file's bytes as 32 lowercase hex digits, or null when it cannot be read.
     */
    public static String getFileMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            LogUtil.e(TAG, "getFileMD5: " + e);
            return null;
        }
    }

    /**
     * Fetches url on a new thread into the app's files folder, named after its fileName parameter or else
     * its last path segment, then posts a DownloadEvent with the saved path. A failed fetch is only logged.
     */
    public static void downloadFile(String url) {
        new Thread(() -> {
            Uri uri = Uri.parse(url);
            String name = uri.getQueryParameter("fileName");
            if (TextUtils.isEmpty(name)) name = uri.getLastPathSegment();
            File file = new File(App.getInstance().getFilesDir(), new File(name).getName());
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                }
                DownloadEvent event = new DownloadEvent();
                event.setPath(file.getAbsolutePath());
                EventBus.getDefault().post(event);
            } catch (IOException e) {
                LogUtil.e(TAG, "downloadFile " + url + ": " + e);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
}
