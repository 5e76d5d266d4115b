/*
 * Independent static helpers for strings, JSON parsing, NMEA sentences and coordinate formats;
 * they share no state.
 */
package cn.rensator.rtklib.utils;

import android.util.Base64;

import com.blankj.utilcode.util.GsonUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;

public class StringUtil {


    public static boolean isEmpty(String content) {
        if (content == null || content.equals("")) return true;
        return false;
    }

    /**
     * Returns null when GsonUtils throws, after printing the exception.
     */
    public static <T> T toParse(String content, Class<T> beanClass) {
        T t = null;
        try {
            t = GsonUtils.fromJson(content, beanClass);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return t;
    }

    public static int transferMap(Map<String, Object> map, String content) {
        int value = 0;
        Object object = map.get(content);

        if (object != null) {
            try {
                // Only an Integer value casts; a missing key, null or any other type, such as a
                // Long, yields 0.
                value = (int) object;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;

    }

    public static String ToBase64(String data) {
        // The CRLF flag ends each encoded line with CR LF; the bytes come from the platform
        // default charset.
        return Base64.encodeToString(data.getBytes(), Base64.CRLF);
    }

    public static String CalculateChecksum(String str) {
        char[] chars = str.toCharArray();
        int check = 0;
        // XORs the characters after index 0 up to the first '*' and returns two lowercase hex
        // digits, e.g. "$AB*" gives 0x41^0x42 = "03"; input without '*' runs past the end and
        // throws.
        for (int i = 1; ; i++) {
            if (chars[i] == '*') {
                return String.format("%02x", check);
            }
            check ^= chars[i];
        }
    }


    /**
     * 获取gga格式的utc时间
     */
    public static String getGgaUtcTime() {
        // 设置日期格式
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss.00");
        // Etc/GMT-0 is UTC; the output is HHmmss with a fixed ".00", e.g. 08:05:09 gives
        // "080509.00".
        sdf.setTimeZone(TimeZone.getTimeZone("Etc/GMT-0"));
        // 获取当前时间的时间戳（毫秒）
        long timestampInMillis = System.currentTimeMillis();
        // 格式化时间
        String formattedTime = sdf.format(timestampInMillis);
        return formattedTime;
    }


    /**
     * 经纬度格式转换
     * 从度格式到百分分格式
     */
    public static double formatLatlng(double latlng) {
        // The (int) cast truncates, so 30.5 gives 30*100 + 0.5*60 = 3030.0; minutes round half-up
        // to 7 places, and negative input keeps its sign, -30.5 giving -3030.0.
        double degree = (int) latlng;
        return new BigDecimal((latlng - degree) * 60).setScale(7, BigDecimal.ROUND_HALF_UP).doubleValue() + degree * 100;
    }
}
