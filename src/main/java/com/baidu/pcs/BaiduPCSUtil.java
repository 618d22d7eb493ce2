/*
 * Static helpers that hash text to a lowercase hex MD5 digest. md5String digests the string's
 * bytes and passes the result to byte2HexString for encoding.
 */
package com.baidu.pcs;

import android.text.TextUtils;

import com.baidu.pcs.common.tools.CloudDebugger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * util class
 *
 */
class BaiduPCSUtil {
    private static final String TAG = "PCSUtil";
    
    private static final char[] hexChar = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
        'c', 'd', 'e', 'f' };    
    
    
    
    /**
     * Returns "" for null or empty input, and also when the digest fails, so an empty result does
     * not tell these cases apart. getBytes uses the platform default charset.
     */
    public static String md5String(String str) {
        String msgDigest = "";
        MessageDigest messageDigest;
        if (TextUtils.isEmpty(str)) {
            return msgDigest;
        }
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(str.getBytes());
            msgDigest = byte2HexString(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            CloudDebugger.e(TAG, e.getMessage());
        } catch (NullPointerException e) {
            CloudDebugger.e(TAG, e.getMessage());
        }

        return msgDigest;
    }
    
    /**
     * byte array convert to String
     *
     * @param bytes : byte array
     * @return Hex
     */
    public static String byte2HexString(byte[] bytes) {
        String hexString = "";
        if (bytes != null) {
            StringBuilder retString = new StringBuilder(bytes.length * 2);
            for (int i = 0; i < bytes.length; i++) {
                // Each byte becomes two characters, high nibble first. Masking drops the sign of
                // negative bytes, so (byte)0xA5 gives "a5" and not a negative index.
                retString.append(hexChar[(bytes[i] & 0xf0) >>> 4]).append(hexChar[bytes[i] & 0x0f]);
            }
            hexString = retString.toString();
        }
        return hexString;
    }
}
