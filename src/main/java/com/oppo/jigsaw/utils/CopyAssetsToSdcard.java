package com.oppo.jigsaw.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Copies the files of a folder of the app's assets into a folder on the storage; a file copied on
// an earlier start stays.
public class CopyAssetsToSdcard {
    private static final String TAG = "CopyAssetsToSdcard";

    private final Context mContext;

    public CopyAssetsToSdcard(Context context) {
        mContext = context;
    }

    public void copyAsset(String assetFolder, String destDir) {
        AssetManager assets = mContext.getAssets();
        try {
            for (String name : assets.list(assetFolder)) {
                File target = new File(destDir, name);
                if (target.exists()) continue;
                InputStream in = assets.open(assetFolder + "/" + name);
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot copy " + assetFolder + " to " + destDir, e);
        }
    }
}
