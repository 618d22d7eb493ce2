package com.oppo.gallery3d.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ReverseGeocoder {

    // A null string is written as "" and read back as null.
    public static void writeUTF(DataOutputStream dos, String string) throws IOException {
        dos.writeUTF(string == null ? "" : string);
    }

    public static String readUTF(DataInputStream dis) throws IOException {
        String value = dis.readUTF();
        return value.length() == 0 ? null : value;
    }
}
