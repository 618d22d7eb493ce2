/*
 * Static helpers for assertions, null-tolerant comparison, clamping, rounding to a power of two, a
 * table-driven 64-bit CRC, closing without throwing, waiting without an interrupt escaping, and
 * free-space queries. The CRC table is filled once in the static initializer, before any crc64Long
 * call can read it.
 */
package com.oppo.gallery3d.common;

import android.os.StatFs;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

public class Utils {
    private static final String TAG = "Utils";

    private static final long POLY64REV = 0x95AC9329AC4BC9B5L;
    private static final long INITIALCRC = 0xFFFFFFFFFFFFFFFFL;
    private static final long[] sCrcTable = new long[256];

    static {
        for (int i = 0; i < 256; i++) {
            long part = i;
            for (int j = 0; j < 8; j++) {
                // Each table entry is the byte value shifted right eight times, with the constant
                // XORed in whenever the bit shifted out was set.
                part = (part >> 1) ^ ((part & 1) != 0 ? POLY64REV : 0);
            }
            sCrcTable[i] = part;
        }
    }

    public static void assertTrue(boolean cond) {
        if (!cond) {
            throw new AssertionError();
        }
    }

    public static void fail(String message, Object... args) {
        throw new AssertionError(String.format(message, args));
    }

    public static <T> T checkNotNull(T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return object;
    }

    public static boolean equals(Object a, Object b) {
        // Two nulls count as equal; a null first argument is never dereferenced.
        return a == b || (a != null && a.equals(b));
    }

    public static int compare(int a, int b) {
        // Compares instead of subtracting, because a - b overflows for values far apart.
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    public static int clamp(int x, int min, int max) {
        // The max test runs first, so when min > max the result is max; for example, clamp(5, 10,
        // 3) returns 3.
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    public static float clamp(float x, float min, float max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    // The smallest power of 2 that is >= n, for n in 1..2^30.
    public static int nextPowerOf2(int n) {
        n -= 1;
        n |= n >> 16;
        n |= n >> 8;
        n |= n >> 4;
        n |= n >> 2;
        n |= n >> 1;
        // For example, 5 becomes 4, the ORs spread its top bit into 7, and adding 1 gives 8; an
        // exact power such as 8 stays 8.
        return n + 1;
    }

    public static long crc64Long(byte[] buffer) {
        long crc = INITIALCRC;
        for (byte b : buffer) {
            // The byte is sign-extended by the XOR, but the 0xff mask keeps only its low eight
            // bits as the table index.
            crc = sCrcTable[((int) crc ^ b) & 0xff] ^ (crc >>> 8);
        }
        return crc;
    }

    public static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException t) {
            Log.w(TAG, "close fail", t);
        }
    }

    public static void waitWithoutInterrupt(Object object) {
        try {
            // The caller must hold the object's monitor. An interrupt is logged and the method
            // returns, so the caller has to recheck whatever condition it waits for.
            object.wait();
        } catch (InterruptedException e) {
            Log.w(TAG, "unexpected interrupt: " + object);
        }
    }

    // The bytes free for the app on the volume that holds the path.
    public static long getStorageAvailableSize(String path) {
        return new StatFs(path).getAvailableBytes();
    }
}
