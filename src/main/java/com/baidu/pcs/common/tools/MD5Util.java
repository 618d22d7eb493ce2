/*
 * Computes MD5 digests of strings or byte arrays and renders byte arrays as uppercase hexadecimal
 * text. Strings are encoded to bytes first, UTF-8 by default, and then passed to the byte-array
 * digest. The two hex methods give the same output; one uses Integer.toHexString and the other a
 * lookup table.
 */
package com.baidu.pcs.common.tools;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @Description: MD5工具类
 * 
 */
public final class MD5Util {


    public static byte[] digest(String code) {
        return digest(code,"UTF-8");
    }

    public static   byte[] digest(String code, String charsetName) {
        byte[] bytes = null;
        // A null or empty string skips hashing, so the method returns null rather than the digest
        // of zero bytes; an unknown charset name also leads to null.
        if (!TextUtils.isEmpty(code)) {
            try {
                bytes = digest(code.getBytes(charsetName));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }

    public static   byte[] digest(byte[] bytes) {
        byte[] md5 = null;
        try {
            // A fresh MessageDigest is taken on every call, so no digest state is shared between
            // callers.
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            algorithm.update(bytes);
            md5 = algorithm.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }
    
    /**
     * Each byte becomes exactly two uppercase hex characters, so a 16-byte MD5 gives a
     * 32-character string; null input gives an empty string.
     */
    public static final String toHex(byte bytes[]){
        if(bytes != null){
        StringBuilder md5StrBuff = new StringBuilder(bytes.length << 1);
        int i = 0;
        for (byte b : bytes) {
            // Masking with 0xFF turns a negative byte into 0..255, so 0xAB (-85) becomes 171 and
            // then "AB", not a sign-extended "FFFFFFAB".
            i = b & 0xFF;
            String hexStr = Integer.toHexString(i);
            hexStr = hexStr.toUpperCase();
            // Values below 16 give a single digit, so 0x0A would give "A" and needs a leading 0 to
            // keep the two-character width.
            if (hexStr.length() == 1) {
                md5StrBuff.append(0);
            }
            md5StrBuff.append(hexStr);
        }
        return md5StrBuff.toString();
        }else{
            return "";
        }
    }
    
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5',    
        '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    
    public static final String encodeHex(byte bytes[]){
        if(bytes != null){
        StringBuilder md5StrBuff = new StringBuilder(bytes.length << 1);
        for (int i = 0, j = bytes.length; i < j; i++) {
            // The high nibble is masked, then shifted down to index the table; 0xAB gives 0xA0 >>>
            // 4 = 10, which is 'A', then 0x0B gives 'B'.
            md5StrBuff.append(HEX_DIGITS[(bytes[i] & 0xf0) >>>4]);
            md5StrBuff.append(HEX_DIGITS[bytes[i] & 0x0F]);
        }
        return md5StrBuff.toString();
        }else{
            return "";
        }
    }
}
