package com.oppo.gallery3d.common;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * A disk cache of byte blobs by long key. Two files, <path>.0 and <path>.1, take turns: new
 * entries are appended to the active file; when it holds half of maxEntries or maxBytes, the
 * other file is emptied and becomes the active one, so the oldest entries drop out. An entry
 * found only in the inactive file is copied into the active one.
 */
public class BlobCache {
    private static final int MAGIC = 0xB10BCAC1;
    // magic, version, generation
    private static final int HEADER_SIZE = 12;
    // key, data length
    private static final int RECORD_HEADER_SIZE = 12;

    private final int mMaxEntries;
    private final int mMaxBytes;
    private final int mVersion;
    private final DataFile[] mFiles = new DataFile[2];
    private int mActive;

    private static class DataFile {
        RandomAccessFile file;
        // key -> offset of its record
        HashMap<Long, Long> index = new HashMap<Long, Long>();
        int generation;
    }

    public BlobCache(String path, int maxEntries, int maxBytes, int version) throws IOException {
        mMaxEntries = maxEntries / 2;
        mMaxBytes = maxBytes / 2;
        mVersion = version;
        for (int i = 0; i < 2; i++) {
            mFiles[i] = new DataFile();
            mFiles[i].file = new RandomAccessFile(path + "." + i, "rw");
            load(mFiles[i]);
        }
        mActive = mFiles[1].generation > mFiles[0].generation ? 1 : 0;
    }

    private void load(DataFile df) throws IOException {
        RandomAccessFile f = df.file;
        long end = f.length();
        if (end < HEADER_SIZE) {
            reset(df, 0);
            return;
        }
        f.seek(0);
        if (f.readInt() != MAGIC || f.readInt() != mVersion) {
            reset(df, 0);
            return;
        }
        df.generation = f.readInt();
        long pos = HEADER_SIZE;
        while (pos + RECORD_HEADER_SIZE <= end) {
            f.seek(pos);
            long key = f.readLong();
            int length = f.readInt();
            if (length < 0 || pos + RECORD_HEADER_SIZE + length > end) break;
            df.index.put(key, pos);
            pos += RECORD_HEADER_SIZE + length;
        }
        // Drops a record that was cut short.
        f.setLength(pos);
    }

    private void reset(DataFile df, int generation) throws IOException {
        RandomAccessFile f = df.file;
        f.setLength(0);
        f.seek(0);
        f.writeInt(MAGIC);
        f.writeInt(mVersion);
        f.writeInt(generation);
        df.generation = generation;
        df.index.clear();
    }

    public synchronized void insert(long key, byte[] data) throws IOException {
        DataFile df = mFiles[mActive];
        if (!df.index.isEmpty() && (df.index.size() >= mMaxEntries
                || df.file.length() + RECORD_HEADER_SIZE + data.length > HEADER_SIZE + mMaxBytes)) {
            int other = 1 - mActive;
            reset(mFiles[other], df.generation + 1);
            mActive = other;
            df = mFiles[other];
        }
        long pos = df.file.length();
        df.file.seek(pos);
        df.file.writeLong(key);
        df.file.writeInt(data.length);
        df.file.write(data);
        df.index.put(key, pos);
    }

    public synchronized byte[] lookup(long key) throws IOException {
        byte[] data = read(mFiles[mActive], key);
        if (data != null) return data;
        data = read(mFiles[1 - mActive], key);
        if (data != null) insert(key, data);
        return data;
    }

    private byte[] read(DataFile df, long key) throws IOException {
        Long pos = df.index.get(key);
        if (pos == null) return null;
        df.file.seek(pos + 8);
        byte[] data = new byte[df.file.readInt()];
        df.file.readFully(data);
        return data;
    }
}
