package com.baidu.pcs.common.tools;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a 128-bit key made from the MD5 of a password; the cipher text is Base64.
 */
public final class AES {
    private static final String TAG = "AES";

    /** @return the cipher text, or null when the cipher fails */
    public static String encrypt(String password, String plain) {
        try {
            byte[] key = MessageDigest.getInstance("MD5").digest(StringTools.getUTF8Bytes(password));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return Base64.encodeToString(cipher.doFinal(StringTools.getUTF8Bytes(plain)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            CloudDebugger.e(TAG, e.getMessage());
            return null;
        }
    }
}
