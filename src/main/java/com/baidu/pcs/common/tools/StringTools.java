/*
 * Static helpers for UTF-8 conversion between strings and bytes, MD5 hashing to lowercase hex, and
 * small string utilities. String MD5 goes through getUTF8Bytes and then the byte-array digest. The
 * file digest reads the whole file into memory before hashing. Other helpers take a simple class
 * name from a dotted name, take a base file name from a path, and build date-based storage
 * prefixes. Most of them return "" rather than null on failure.
 */
package com.baidu.pcs.common.tools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;

public class StringTools {
    /**
     * A null string gives an empty array, not null, so callers can hash or copy the result without
     * a null check.
     */
    public static byte[] getUTF8Bytes(String originStr) {
        if (originStr == null) {
            return new byte[0];
        }
        try {
            return originStr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignore
        }

        // Fallback: modified UTF-8 via DataOutputStream, dropping the 2-byte length prefix
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF(originStr);
            byte[] jdata = bos.toByteArray();
            bos.close();
            dos.close();
            // writeUTF starts with a 2-byte length, so dropping the first two bytes leaves only
            // the encoded characters; "ab" writes 4 bytes and 2 remain.
            byte[] realbytes = new byte[jdata.length - 2];
            System.arraycopy(jdata, 2, realbytes, 0, realbytes.length);
            return realbytes;
        } catch (IOException ex) {
            // ignore
        }

        return new byte[0];
    }

    public static String getUTF8String(byte[] b) {
        if (b == null) {
            return "";
        } else {
            return getUTF8String(b, 0, b.length);
        }
    }

    /**
     * A null array or an unsupported charset both give "", while bad start or length values are
     * not caught and still throw.
     */
    public static String getUTF8String(byte[] b, int start, int length) {
        String result = "";
        try {
            result = (b == null ? "" : new String(b, start, length, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
        return result;
    }

    /**
     * Reads the whole file into memory, then hashes it as one array and returns 32 lowercase hex
     * characters; any exception, including a missing file, is printed and "" is returned.
     */
    public static String getMD5(File file) {
        String md50 = "";
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // The read buffer is sized from what the stream reports as available at open time, and
            // each chunk read is appended to bo until read returns zero or less.
            byte[] buffer = new byte[bis.available()];
            while (true) {
                int len = bis.read(buffer, 0, buffer.length);
                if (len <= 0) {
                    break;
                }
                bo.write(buffer, 0, len);
            }

            bo.close();
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] md5Bytes = md.digest(bo.toByteArray());
            StringBuffer hexValue = new StringBuffer();
            for (int i = 0; i < md5Bytes.length; i++) {
                // Masking to 0..255 and padding values below 16 keeps two digits per byte, so 0x05
                // gives "05"; unlike MD5Util the letters stay lowercase.
                int val = (md5Bytes[i]) & 0xff;
                if (val < 16) {
                    hexValue.append("0");
                }
                hexValue.append(Integer.toHexString(val));
            }

            md50 = hexValue.toString();
            System.out.println("2: " + md50);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return md50;
    }

    /**
     * Same lowercase hex formatting as the file variant, but works directly on an array that is
     * already in memory.
     */
    public static String getMD5(byte[] bytes) {
        String md50 = "";
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            byte[] md5Bytes = algorithm.digest(bytes);
            StringBuffer hexValue = new StringBuffer();
            for (int i = 0; i < md5Bytes.length; i++) {
                int val = (md5Bytes[i]) & 0xff;
                if (val < 16) {
                    hexValue.append("0");
                }
                hexValue.append(Integer.toHexString(val));
            }

            md50 = hexValue.toString();
        } catch (NoSuchAlgorithmException e) {
            // ignore
        }
        return md50;
    }

    /**
     * Hashes the UTF-8 bytes of the string; a null string hashes as an empty array.
     */
    public static String getMD5(String str) {
        return getMD5(getUTF8Bytes(str));
    }

    // 取类名称
    public static String getClassName(String instance) {
        // Null or "" is returned as given; otherwise the text after the last dot is kept, so
        // "com.a.Foo" gives "Foo" and a name with no dot is unchanged.
        String name = instance;
        if (instance != null && !instance.equals("")) {
            int pos = name.lastIndexOf(".");
            if (pos != -1) {
                name = name.substring(pos + 1);
            }
        }
        return name;
    }

    public static String trimNull(String str) {
        return str == null ? "" : str;
    }

    public static void main(String[] args) {
        System.out.println(getMD5("X903"));
    }

    /**
     * Returns the part between the last '/' and the last '.', so "/a/b/c.jpg" gives "c" and "a.b"
     * gives "a"; when there is no dot, or the last dot comes before the last slash, null is
     * returned.
     */
    public static String getName2Gid(String name) {
        int dotIndex = name.lastIndexOf(".");
        int slashIndex = name.lastIndexOf("/");
        // A slash at index 0 or no slash at all both count as 0, so a dot at index 0 or later is
        // accepted.
        if (slashIndex <= 0) {
            slashIndex = 0;
        }
        if (dotIndex < slashIndex) {
            return null;
        }
        return name.substring(name.lastIndexOf("/") + 1, dotIndex);
    }

    /**
     * Builds "image/" when pos is 0 and "thumbnail/" for any other value, followed by
     * year/month/day/ with no zero padding, such as "image/<year>/5/7/".
     */
    public static String getPrefix(int pos) {
        StringBuilder sb = new StringBuilder();
        if (pos == 0) {
            sb.append("image/");
        } else {
            sb.append("thumbnail/");
        }
        // The date is taken in a fixed GMT+08:00 zone rather than the device zone, so the day can
        // differ from local time near midnight.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to give months 1 to 12.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        sb.append(year);
        sb.append("/");
        sb.append(month);
        sb.append("/");
        sb.append(day);
        sb.append("/");
        return sb.toString();
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || "".equals(s);
    }
}
