/*
 * Links the gallery's photo view to a bound DLNA service and keeps a Listener's DLNA button state
 * in step with it. updateCurrentPhoto and setFilmMode record the photo path and call try2Update,
 * which lazily starts a worker HandlerThread, asks it to bind the service, and queues one photo
 * update. The worker waits on Mutex until onServiceConnected stores the binder and notifies, then
 * update2Dlna reads the service's mode and device list to pick a button state or push the photo to
 * a device. Devices are chosen from an AlertDialog or a ListPopupWindowCommon where index 0 is the
 * local entry; onPause drops the paths and listener, and onDestroy unbinds, unregisters and quits
 * the worker.
 */
package com.oppo.gallery3d.util;

import android.util.Log;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;

import com.android.dlna.service.IDlnaService;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.data.LocalImage;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.widget.OppoOptionMenuBar;

import java.util.List;

public class DlnaHelper {

    /**
     * Message codes for the worker handler: bind the service, or send the current photo state.
     */
    private static final int MSG_CONNECTSERVICE = 0;
    private static final int MSG_UPDATE_PHOTO = 1;
    private static final int DLNA_MIME_TYPE_IMAGE = 1;
    private static final int DLNA_MODE_ON = 1;
    private static final int DLNA_MODE_OFF = 0;
    private static final String TAG = "DlnaHelper";
    private static final String SERVICE_ACTION = "com.android.dlna.service.command";
    private static final String MEDIA_TYPE_CHANGE = "com.oppo.dlna.service.mediatype.change";
    private static final String BROADCAST_ACTION = "com.oppo.dlna.service.device.add";
    private final Context mContext;

    private IDlnaService mDlnaService = null;
    private Handler mSubHandler;
    private String mLastFilePath;
    private String mFilePath;
    /**
     * Lock and wait/notify object shared by the main thread and the worker; it is never
     * reassigned, so every block locks the same instance.
     */
    private Integer Mutex = 1;
    private boolean isRegisterReceiver;
    private boolean isFilmMode;

    /**
     * Values passed to Listener.showDlnaButton and kept in mButtonState.
     */
    public static final int BUTTON_STATE_VISIBLE = 0;
    public static final int BUTTON_STATE_INVISIBLE = 1;
    public static final int BUTTON_STATE_CONNECTED = 2;
    private OppoOptionMenuBar.OnMenuVisibilityListener mOnMenuVisibilityListener;
    private ListPopupWindowCommon mPopupWindow;
    public interface Listener {
        void showDlnaButton(int state);
    }

    private Listener mListener;
    private int mButtonState;
    /**
     * Stays true until a bind attempt fails; after that updateCurrentPhoto reports the button
     * invisible and a waiting update returns at once.
     */
    private boolean isServiceSupport = true;
    /**
     * Volatile because it is written by the worker thread in executebindService and read by
     * onDestroy on the caller's thread.
     */
    private volatile boolean isServiceBound;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Debugger.d(TAG, "onServiceConnected: ");
            // Storing the binder under Mutex and calling notifyAll wakes the worker blocked in
            // MSG_UPDATE_PHOTO. The receiver is registered only on the first connection, guarded
            // by isRegisterReceiver.
            synchronized (Mutex) {
                mDlnaService = IDlnaService.Stub.asInterface(service);
                if (!isRegisterReceiver) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(BROADCAST_ACTION);
                    filter.addAction(MEDIA_TYPE_CHANGE);
                    mContext.registerReceiver(mReceiver, filter);
                    isRegisterReceiver = true;
                }
                Mutex.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Debugger.d(TAG, "onServiceDisconnected: ");
            synchronized (Mutex) {
                // With the binder null again, the next try2Update queues a new bind request.
                mDlnaService = null;
            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Debugger.d(TAG, "onReceive: " + action);
            // Only a type extra of -1, or no extra at all, clears mLastFilePath, so the current
            // photo is sent again rather than skipped as a repeat in update2Device.
            if (MEDIA_TYPE_CHANGE.equalsIgnoreCase(action)) {
                int tpye = intent.getIntExtra("type", -1);
                if (tpye == -1) {
                    mLastFilePath = null;
                    if (mDlnaService != null && mListener != null) {
                        try2Update();
                    }
                }
            } else if (BROADCAST_ACTION.equalsIgnoreCase(action)) {
                // A device being added also clears mLastFilePath so the current photo is re-sent.
                mLastFilePath = null;
                if (mDlnaService != null && mListener != null) {
                    try2Update();
                }
            }
        }
    };

    private DialogInterface.OnClickListener mDeviceSelectListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            onSelectDevice(which);
        }
    };

    public DlnaHelper(GalleryActivity activity) {
        mContext = activity.getAndroidContext();

    }
    
    public void addOnMenuVisibilityListener(OppoOptionMenuBar.OnMenuVisibilityListener listener){
        mOnMenuVisibilityListener = listener;
    }
    
    public void removeOnMenuVisibilityListener(OppoOptionMenuBar.OnMenuVisibilityListener listener){
        mOnMenuVisibilityListener = null;
    }

    /**
     * A null anchor falls back to the AlertDialog form. The popup is built once and reused, and
     * each call toggles it open or closed; nothing happens while no binder is held.
     */
    public void  showDeviceDialog(View view){
        if(view == null){
            showDeviceDialog();
        }else{
            if (mPopupWindow == null) {
                mPopupWindow = new ListPopupWindowCommon(mContext,
                        new ListPopupWindowCommon.Listener() {

                            @Override
                            public void onItemClick(int position) {
                                onSelectDevice(position);
                            }

                            @Override
                            public void onShow(boolean isShow) {
                                if (mOnMenuVisibilityListener != null) {
                                    mOnMenuVisibilityListener
                                            .onMenuVisibilityChanged(isShow);
                                }
                            }
                        });
            }
            try {
                if (mDlnaService != null) {
                    mPopupWindow.switchPopupWindowStatus(view,mDlnaService.getDlnaDeviceList(), mDlnaService.getDeviceID());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Needs a connected service, since mDlnaService is used without a check. The local entry is
     * put first so that dialog index 0 means local and index n means service device n-1 in
     * onSelectDevice.
     */
    public void showDeviceDialog() {
        try {
            List<String> list = mDlnaService.getDlnaDeviceList();
            list.add(0, mContext.getResources().getString(R.string.dlna_local));
            String[] str = new String[list.size()];
            list.toArray(str);
            new AlertDialog.Builder(mContext)
                    .setTitle(mContext.getResources().getString(R.string.dlna_dialog_title))
                    .setItems(str, mDeviceSelectListener).show();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Index 0 (or below) is the local entry: DLNA mode is turned off, the last path is cleared and
     * the button shows as visible. Any other index is shifted down by one to the service's device
     * index, so position 2 plays on device 1.
     */
    private void onSelectDevice(int which) {
        try {
            if (which <= 0) {
                mLastFilePath = null;
                mDlnaService.setDlnaMode(DLNA_MODE_OFF);
                notifyDlnaButton(BUTTON_STATE_VISIBLE);
            } else {
                update2Device(which - 1);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * While in film mode updates are held back; leaving it sends an update for the stored path.
     */
    public void setFilmMode(boolean filmMode) {
        isFilmMode = filmMode;
        if (!isFilmMode) {
            try2Update();
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public int getButtonState() {
        return mButtonState;
    }

    /**
     * Items that are not LocalImage leave mFilePath as it was.
     */
    public void updateCurrentPhoto(MediaItem item) {
        if (!isServiceSupport) {
            notifyDlnaButton(BUTTON_STATE_INVISIBLE);
        } else if (item instanceof LocalImage) {
            mFilePath = ((LocalImage) item).filePath;
            if (!isFilmMode) {
                try2Update();
            }
        }
    }

    /**
     * Binding is requested only while no binder is held, and it is queued before the update so the
     * bind runs first on the same looper. Removing a pending update before sending a new one folds
     * a burst of photo changes into one update.
     */
    private void try2Update() {
        if (mDlnaService == null) {
            initSubHandler();
            mSubHandler.sendEmptyMessage(MSG_CONNECTSERVICE);
        }
        if (mSubHandler != null) {
            mSubHandler.removeMessages(MSG_UPDATE_PHOTO);
            mSubHandler.sendEmptyMessage(MSG_UPDATE_PHOTO);
        }
    }

    /**
     * One HandlerThread named after TAG is made on first use and lives until onDestroy quits its
     * looper.
     */
    private void initSubHandler() {
        if (mSubHandler == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();

            mSubHandler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_CONNECTSERVICE: {
                            // The bind result becomes isServiceSupport; on failure the lock is
                            // notified so any waiter rechecks that flag and returns.
                            if (mDlnaService == null) {
                                isServiceSupport = executebindService();
                                if (!isServiceSupport) {
                                    Log.i(TAG, "handleMessage: not support Dlna");
                                    synchronized (Mutex) {
                                        Mutex.notifyAll();
                                    }
                                }
                            }
                            break;
                        }
                        case MSG_UPDATE_PHOTO: {
                            synchronized (Mutex) {
                                // Blocks the worker until onServiceConnected sets the binder,
                                // rechecking after each wake-up; if binding failed the update is
                                // dropped.
                                while (mDlnaService == null) {
                                    try {
                                        if (!isServiceSupport) {
                                            return;
                                        }
                                        Mutex.wait();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                try {
                                    update2Dlna();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (mDlnaService != null) {
                                        try {
                                            mDlnaService.stop();
                                        } catch (RemoteException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            };
        }
    }

    /**
     * Mode on and auto sends the photo to the service's current device; mode on without auto shows
     * the button. With mode off the button is visible if the device list has entries and invisible
     * if it is null or empty.
     */
    private void update2Dlna() throws RemoteException {
        Debugger.d(TAG, "update2Dlna: getDlnaMode=" + mDlnaService.getDlnaMode()
                + ", isDlnaAuto=" + mDlnaService.isDlnaAuto() + ", getDeviceID="
                + mDlnaService.getDeviceID());
        if (mDlnaService.getDlnaMode() == DLNA_MODE_ON) {
            if (mDlnaService.isDlnaAuto()) {
                update2Device(-1);
                return;
            } else {
                notifyDlnaButton(BUTTON_STATE_VISIBLE);
            }
        } else {
            List<String> list = mDlnaService.getDlnaDeviceList();
            if (list != null && list.size() > 0) {
                notifyDlnaButton(BUTTON_STATE_VISIBLE);
            } else {
                notifyDlnaButton(BUTTON_STATE_INVISIBLE);
            }
        }
    }

    /**
     * A negative id means the service's current device, otherwise id is the device index. The
     * button is marked connected every time, but play runs only when the path is set and differs
     * from mLastFilePath, so the same photo is not sent twice.
     */
    private void update2Device(int id) throws RemoteException {
        notifyDlnaButton(BUTTON_STATE_CONNECTED);
        if (mFilePath != null && !mFilePath.equals(mLastFilePath)) {
            Debugger.d(TAG, "update2Device: " + mFilePath);
            mLastFilePath = mFilePath;
            mDlnaService.setDlnaMode(DLNA_MODE_ON);
            mDlnaService.play(mFilePath, DLNA_MIME_TYPE_IMAGE, id < 0 ? mDlnaService.getDeviceID()
                    : id);
        }
    }

    /**
     * The state is stored even with no listener so getButtonState stays current; the listener may
     * be called on the worker thread.
     */
    private void notifyDlnaButton(int state) {
        mButtonState = state;
        if (mListener != null) {
            mListener.showDlnaButton(state);
        }
    }

    /**
     * startService comes before bindService, and the bind result is kept so onDestroy unbinds only
     * after a successful bind.
     */
    private boolean executebindService() {
        Intent intent = new Intent(SERVICE_ACTION);
        mContext.startService(intent);
        boolean bound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        isServiceBound = bound;
        return bound;
    }

    /**
     * Clearing both paths and the listener stops later updates from re-sending the old photo or
     * reaching the paused UI. The binding, receiver and worker stay until onDestroy.
     */
    public void onPause() {
        mLastFilePath = null;
        mFilePath = null;
        mListener = null;
        if(mPopupWindow != null){
            mPopupWindow.hidePopupWindow();
        }
    }

    /**
     * Each resource is released only if it was acquired, and each flag is cleared first, so a
     * second call does nothing; mDlnaService itself is left set.
     */
    public void onDestroy() {
        if (isServiceBound) {
            isServiceBound = false;
            mContext.unbindService(mServiceConnection);
        }
        if (isRegisterReceiver) {
            isRegisterReceiver = false;
            mContext.unregisterReceiver(mReceiver);
        }
        if (mSubHandler != null) {
            mSubHandler.getLooper().quit();
            mSubHandler = null;
        }
    }
}
