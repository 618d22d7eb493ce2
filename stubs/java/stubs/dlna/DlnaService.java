// Stand-in for the ROM's DLNA service (action com.android.dlna.service.command), which finds the
// renderer devices on the network and pushes files to them. The devices are the names in the system
// property gallery.dlna.devices (comma-separated); each play request is recorded in PLAYED as
// "device: path". Once a device is chosen the mode is on and later photos go to it on their own.
package stubs.dlna;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.dlna.service.IDlnaService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DlnaService extends Service {
    public static final List<String> PLAYED = new CopyOnWriteArrayList<String>();
    private int mMode;
    private int mDeviceId = -1;

    private static List<String> devices() {
        String names = System.getProperty("gallery.dlna.devices", "");
        return new ArrayList<String>(names.isEmpty() ? Arrays.<String>asList() : Arrays.asList(names.split(",")));
    }

    private final IDlnaService.Stub mBinder = new IDlnaService.Stub() {
        public List<String> getDlnaDeviceList() {
            return devices();
        }

        public int getDeviceID() {
            return mDeviceId;
        }

        public int getDlnaMode() {
            return mMode;
        }

        public void setDlnaMode(int mode) {
            mMode = mode;
            if (mode == 0) mDeviceId = -1;
        }

        public boolean isDlnaAuto() {
            return mDeviceId >= 0;
        }

        public void play(String path, int mimeType, int device) {
            mDeviceId = device;
            PLAYED.add(devices().get(device) + ": " + path);
        }

        public void stop() {
            setDlnaMode(0);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
