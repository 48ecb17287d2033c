/*
 * Static helpers for an Android app: checksums for 8-byte frames, byte and hex conversion, MD5 hex
 * digests, an email pattern check, device, camera and network queries, and mapping the shared
 * Setting.LANGUAGE value to a Locale or request-language code. checkBufferSum and
 * generateDataSignature compute the same value, the low byte of the sum of the first seven bytes.
 * checkBufferSum compares that value with the eighth byte, and generateDataSignature returns it.
 * setLocale takes its locale from getAppLocale, so it reflects whatever Setting.LANGUAGE holds at
 * the moment it is called.
 */
package com.dorrivio.android.airscaleu.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.Gson;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Pattern;

public class Tools {

    /**
     * One Gson instance shared by all callers through this static field.
     */
    public static Gson gson=new Gson();

    /**
     * Prints the manufacturer to standard output; the comparison with "HTC" is exact and
     * case-sensitive.
     */
    public static boolean isCurrentHTCDevice() {
        String manufacturer = Build.MANUFACTURER;
        System.out.println(manufacturer);
        if (manufacturer.equals("HTC")) {
            return true;
        }
        return false;
    }

    public static boolean isEmail(String account) {
        // The whole string must match: a local part of letters, digits, underscore, hyphen or dot,
        // then "@", then dotted labels or a bracketed numeric prefix, ending in 2 to 4 letters or
        // 1 to 3 digits.
        if (!Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$").
                matcher(account).matches()) {
            return false;
        }
        return true;
    }

    // Checks that the last byte of an 8-byte frame equals the low byte of the sum of the first 7 bytes
    public static boolean checkBufferSum(byte[] data) {
        // Frames of any other length are rejected before any index is read; a null array throws
        // here.
        if (8 != data.length) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            // byte2Int makes negative bytes count as 128 to 255 rather than subtracting from the
            // sum.
            sum += byte2Int(data[i]);
        }
        String hex = "0" + Integer.toHexString(sum);

        // The last two hex digits are the low byte of the sum; the leading 0 gives sums below 16
        // two digits. Example: seven 0xFF bytes sum to 1785 = 0x6f9, giving "f9" = 249.
        int checkSum = Integer.valueOf(hex.substring(hex.length() - 2), 16);
        if (checkSum == byte2Int(data[7])) {
            return true;
        } else {
            Log.e("checkBufferSum", "recv sum:" + sum + ", cpt sum:" +
                    byte2Int(data[7]));
            return false;
        }
    }

    public static int generateDataSignature(byte[] sendData) {
        if (sendData == null) return 0;
        // Arrays shorter than 7 bytes throw here; only null is handled above, returning 0.
        int dataSum = 0;
        for (int i = 0; i < 7; i++) {
            dataSum += byte2Int(sendData[i]);
        }
        // The "0" prefix gives sums below 16 two hex digits; for example, a sum of 5 becomes "05"
        // and parses to 5, and 28 becomes "01c", giving "1c" = 28.
        String dataSumStr = "0" + Integer.toHexString(dataSum);
        return Integer.valueOf(dataSumStr.substring(dataSumStr.length() - 2), 16);
    }

    public static String byte2HexString(byte b) {
        // byte2Int keeps the value positive, so (byte) -1 gives "ff" and 10 gives "a", which is
        // then padded to "0a".
        String h = Integer.toHexString(byte2Int(b));
        return h.length() < 2 ? "0" + h : h;
    }

    public static int byte2Int(byte b) {
        // Masking drops the sign extension, so (byte) -1 becomes 255 instead of -1.
        return b & 0xFF;
    }

    // When comparing whether two data are equal (also for byte types), be sure to check each item of data separately.
    public static boolean isByteArrayEquals(byte[] first, byte[] second) {
        // Null on either side or differing lengths give false; two empty arrays give true because
        // the loop never runs.
        boolean flag = false;
        if ((first == null) || (second == null)) {
            return false;
        }
        if (first.length == second.length) {
            flag = true;

            for (int i = 0, len = first.length; i < len; i++) {
                if (first[i] != second[i]) {
                    flag = false;
                    break;
                }
            }
        }

        return flag;
    }

    /**
     * MD5 digest as a lowercase hex string
     * @return the hex digest, or null on failure
     */
    public static String md5(String s) {
        final char hexDigits[] = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };
        try {
            // getBytes uses the platform default charset; a null s throws here and the catch below
            // turns that into a null result.
            byte[] inputBytes = s.getBytes();
            MessageDigest digester = MessageDigest.getInstance("md5");
            digester.update(inputBytes);
            byte[] md = digester.digest();
            int len = md.length;
            char hexChars[] = new char[len * 2];
            int k = 0;
            for (int i = 0; i < len; i++) {
                byte digestByte = md[i];
                // The byte is promoted to int with sign extension before the shift, and the 0xf
                // mask cuts it back to one nibble; 0xAB becomes 'a' then 'b'.
                hexChars[k++] = hexDigits[digestByte >>> 4 & 0xf];
                hexChars[k++] = hexDigits[digestByte & 0xf];
            }
            return new String(hexChars);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compares shortCode with Locale.toString forms such as "zh_CN" and "ko"; any other value,
     * including null, falls through to "en".
     */
    public static String getReqLanguage(String shortCode) {
        if (Locale.SIMPLIFIED_CHINESE.toString().equals(shortCode)) {
            return "zh-Hans";
        } else if (Locale.KOREAN.toString().equals(shortCode)) {
            return "ko";
        } else if (Setting.SPANISH.toString().equals(shortCode)) {
            return "es";
        }

        return "en";
    }

    /** Check if this device has a camera */
    public static boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    // 判断网络是否链接
    public static boolean isNetworkConnected(Context context) {
        // A null context or a missing active network both give false.
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                return activeNetwork.isAvailable();
            }
        }

        return false;
    }

    public static void setLocale(Context wrappedContext) {
        // app locale
        Locale appLocale = getAppLocale();
        if (appLocale == null) {
            return;
        }

        Resources resources = wrappedContext.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // The locale is written into the resources' configuration object, and updateConfiguration
        // then applies it together with the current display metrics.
        configuration.locale = appLocale;

        resources.updateConfiguration(configuration, displayMetrics);

    }

    /**
     * Setting.LANGUAGE is compared with the toString form of each supported locale; any unmatched
     * value yields English, so the result is never null.
     */
    public static Locale getAppLocale() {
        if (Setting.LANGUAGE.equals(Locale.SIMPLIFIED_CHINESE.toString())) {
            return Locale.SIMPLIFIED_CHINESE;
        } else if (Setting.LANGUAGE.equals(Locale.KOREAN.toString())) {
            return Locale.KOREAN;
        } else if (Setting.LANGUAGE.equals(Setting.SPANISH.toString())) {
            return Setting.SPANISH;
        }

        // return default
        return Locale.ENGLISH;
    }
}
