/*
 * Groups static helpers for a network check, one preferences file and toast messages. Every
 * preference read and write goes through getPrefs, so all keys share the same file, and clearPrefs
 * wipes every key in it: values from putPrefString as well as the institution flags and name read
 * here.
 */
package com.selvirel.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class AppUtils {

    public static boolean isNetworkAvailable(Activity activity) {
        Context context = activity.getApplicationContext();
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true only when a connectivity service exists and it reports an active network
        // whose isAvailable is true; a missing service or no active network both give false.
        if (connectivity == null) {
            return false;
        } else {
            // 获取网络连接管理的对象
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInstitutionBound(Context context, String id) {
        // The flag key is the fixed prefix followed by the id, so id "12" reads
        // key_bind_Institution12; ids never written give false.
        return getPrefs(context).getBoolean("key_bind_Institution" + id, false);
    }

    public static String getPrefString(Context context, String key) {
        // Returns null when the key was never stored.
        return getPrefs(context).getString(key, null);
    }

    public static String getInstitutionName(Context context) {
        return getPrefs(context).getString("institution_name", null);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("selvirel-project", Context.MODE_PRIVATE);
    }

    public static void putPrefString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, value);
        // commit writes synchronously and its success result is ignored.
        editor.commit();
    }

    public static void clearPrefs(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.clear();
        editor.commit();
    }

    public static void showShortToastRes(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToastRes(Context context, int resId, boolean isLong) {
        // isLong picks LENGTH_LONG, otherwise LENGTH_SHORT; resId must name a string resource.
        Toast.makeText(context, resId, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String msg, boolean isLong) {
        Toast.makeText(context, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
