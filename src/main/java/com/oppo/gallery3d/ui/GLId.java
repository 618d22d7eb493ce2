package com.oppo.gallery3d.ui;

// Texture and buffer names, handed out without a GL context so that any thread can name an object
// that the render thread creates later.
public class GLId {
    private static int sNextId = 1;

    public synchronized static void glGenTextures(int n, int[] textures, int offset) {
        while (n-- > 0) {
            textures[offset + n] = sNextId++;
        }
    }

    public synchronized static void glGenBuffers(int n, int[] buffers, int offset) {
        while (n-- > 0) {
            buffers[offset + n] = sNextId++;
        }
    }
}
