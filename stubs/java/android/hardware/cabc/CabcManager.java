// Stand-in for the ROM's android.hardware.cabc.CabcManager, which switches the panel's content
// adaptive backlight control on and off. Here it only records whether CABC is on.
package android.hardware.cabc;

import android.util.Log;

public class CabcManager {
    private static final String TAG = "CabcManager";
    private static CabcManager sInstance;

    private boolean mOpen = true;

    public static synchronized CabcManager getCabcManagerInstance() {
        if (sInstance == null) {
            sInstance = new CabcManager();
        }
        return sInstance;
    }

    public void closeCabc() {
        mOpen = false;
        Log.d(TAG, "closeCabc");
    }

    public void openCabc() {
        mOpen = true;
        Log.d(TAG, "openCabc");
    }

    public boolean isCabcOpen() {
        return mOpen;
    }
}
