// Stand-in for the phone maker's ROM class com.oppo.os.OppoUsbEnvironment, which names the removable
// sd card. Here the card is the first removable volume that the public StorageManager API lists.
package com.oppo.os;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

public class OppoUsbEnvironment {
    private static StorageVolume getExternalVolume(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null) return null;
        for (StorageVolume volume : sm.getStorageVolumes()) {
            if (volume.isRemovable()) {
                return volume;
            }
        }
        return null;
    }

    // The root folder of the removable card, or null when there is none or it is not mounted.
    public static String getExternalPath(Context context) {
        File dir = getExternalSdDirectory(context);
        return dir == null ? null : dir.getAbsolutePath();
    }

    public static File getExternalSdDirectory(Context context) {
        StorageVolume volume = getExternalVolume(context);
        return volume == null ? null : volume.getDirectory();
    }

    // One of the Environment.MEDIA_* states; MEDIA_REMOVED when there is no card.
    public static String getExternalSdState(Context context) {
        StorageVolume volume = getExternalVolume(context);
        return volume == null ? Environment.MEDIA_REMOVED : volume.getState();
    }
}
