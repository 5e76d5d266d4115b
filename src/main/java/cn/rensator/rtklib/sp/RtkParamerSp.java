/*
 * Stores RTK settings in the private SharedPreferences file "rtk_file_cache", keyed by the public
 * string constants. getInstance builds one shared instance lazily, and only the first caller's
 * Context is used to open the file; the public constructor can still create further instances over
 * the same file. Each put commits through apply, so the value is visible in memory at once and
 * written to disk in the background.
 */
package cn.rensator.rtklib.sp;

import android.content.Context;
import android.content.SharedPreferences;

public class RtkParamerSp {

    private final String RTK_FILE_CACHE = "rtk_file_cache";
    //RTK奇享模式
    public static final String RTK_QX_INFO = "rtk_qx_info";
    //自组局域网模式
    public static final String RTK_RADIO_INFO = "rtk_radio_info";
    //RTK千寻模式
    public static final String RTK_AUTO_INFO = "rtk_auto_info";
    public static final String RTK_AUTO_REAL_TYPE = "rtk_auto_real_type";
    //RTK移动认证模式
    public static final String RTK_CMCC_INFO = "rtk_cmcc_info";
    //RTK自定义模式参考基站
    public static final String RTK_NTRIP_INFO = "rtk_ntrip_info";
    //RTK模式
    public static final String RTK_MODE = "rtk_mode";

    private SharedPreferences preferences;
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile RtkParamerSp instance;


    public RtkParamerSp(Context context) {
        preferences = context.getSharedPreferences(RTK_FILE_CACHE, Context.MODE_PRIVATE);
    }

    public static RtkParamerSp getInstance(Context context) {
        if (instance == null) {
            synchronized (RtkParamerSp.class) {
                // Rechecked under the lock so two threads that both saw null create only one
                // instance.
                if (instance == null) {
                    instance = new RtkParamerSp(context);
                }
            }
        }
        return instance;
    }

    /**
     * 存储String
     */
    public void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * 获取String
     */
    public String getString(String key) {
        // Missing keys read as "", 0 or false in these getters.
        return preferences.getString(key, "");
    }

    /**
     * 存储Int
     */
    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * 获取Int
     */
    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    /**
     * 存储Boolean
     */
    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * 获取Boolean
     */
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

}
