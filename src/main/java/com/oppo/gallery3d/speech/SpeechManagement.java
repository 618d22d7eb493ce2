/*
 * Connects the gallery to an external speech service so that voice wake-ups can drive the gallery.
 * start() binds to the service by action intent. On connection, the code registers a client binder
 * described by CSpeechBinderInfo together with a listener. When the service reports success,
 * waiting for a wake word begins, but only if the system setting is 1. Start and stop requests are
 * posted as messages to a private HandlerThread, where EngineHandler calls the service binder.
 * Wake results come back through the static AwaitingWakeListener, which turns them into messages
 * for a caller-supplied Handler. destroy() tears all of this down and must follow construction,
 * because the constructor starts the thread.
 */
package com.oppo.gallery3d.speech;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.oppo.speechassist.engine.info.EngineType;
import com.oppo.speechassist.engine.info.EngineTypeSet;
import com.oppo.speechassist.engine.info.RecognizeResult;
import com.oppo.speechassist.engine.service.IAwaitingWakeListener;
import com.oppo.speechassist.engine.service.ISpeechBinderInfo;
import com.oppo.speechassist.engine.service.ISpeechService;
import com.oppo.speechassist.engine.service.ISpeechServiceBinder;
import com.oppo.speechassist.engine.service.ISpeechServiceBinderListener;

import java.lang.ref.WeakReference;

public class SpeechManagement {

    protected static final String TAG = "SpeechManagement";
    
    /**
     * Message codes understood by EngineHandler; they are separate from the codes
     * AwaitingWakeListener sends to the caller's Handler.
     */
    private static final int MSG_STOP_SPEECH = 2;
    private static final int MSG_START = 8;
	/**
	 * Its looper runs EngineHandler, so binder calls for start and stop run off the caller's
	 * thread.
	 */
	private HandlerThread mThread;
    private EngineHandler mEngineMsgHandler;
    public static final String SETTING_SPEECH = "com.oppo.gallery3d_voiceswitch_enable";
    /**
     * Assigned in onServiceConnected; until then EngineHandler ignores every message.
     */
    protected ISpeechServiceBinder mServiceHandler;
    
    /**
     * A single instance is registered both on connection and again when MSG_START finds the binder
     * not bound.
     */
    private final ISpeechServiceBinderListener iListener = new CSpeechServiceBinderListener(this);
    /**
     * Set true on connect and false on disconnect; start() binds only while it is false.
     */
    private boolean mHasBind;
    private Context mContext;
	/**
	 * Static so the static binder listener can reach it. Each constructor overwrites it, so the
	 * last instance's listener is the one used; destroy() clears it.
	 */
	private static AwaitingWakeListener mAwaitingWakeListener;
	public static final boolean SWITCHER_SPEECH = true;
    
	/**
	 * Holds the manager weakly, so a stub kept alive by the remote service does not also keep the
	 * manager alive.
	 */
	private static final class CSpeechServiceBinderListener extends ISpeechServiceBinderListener.Stub{
           private WeakReference<SpeechManagement> mSpeechManagement;
           public CSpeechServiceBinderListener(SpeechManagement speechManagement){
        	   mSpeechManagement = new WeakReference<SpeechManagement>(speechManagement);
           }
           
		@Override
		public void onError(int errorno) throws RemoteException {
		}

		@Override
		public void onLoss(boolean touch) throws RemoteException {
		}

		@Override
		public void onSuccess() throws RemoteException {
			Log.i(TAG, "bind success");
			SpeechManagement speechManagement = mSpeechManagement.get();
			if(speechManagement.enableSpeech() ) {
				if(mAwaitingWakeListener != null) {
					speechManagement.startAwaitingWaked(mAwaitingWakeListener);
				} else {
					Log.w(TAG, "onSuccess, mAwaitingWakeListener is null!");
				}
			} else {
				Log.w(TAG, "onSuccess, Setting is disable!");
			}
		}

		@Override
		public void onFree() throws RemoteException {
		}
	}

    public SpeechManagement(Context context,AwaitingWakeListener listener){
       mThread = new HandlerThread("gallery_speech_thread");
       mThread.start();
       mEngineMsgHandler = new EngineHandler(this,mThread.getLooper());
       mContext = context;
       mAwaitingWakeListener = listener;
    }


    /**
     * Returns true only when the system setting equals 1. Any other value gives false, and so does
     * a missing setting, because the not-found exception is caught.
     */
    public boolean enableSpeech() {
		boolean result = false;
		try {
			if (Settings.System.getInt(mContext.getContentResolver(),
					SETTING_SPEECH) == 1) {
				result = true;
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}
    
    /**
     * Quitting the thread first discards queued start and stop messages. The client handler is
     * then unregistered before the service connection is released.
     */
    public void destroy(){
    	if(mThread != null){
    		mThread.quit();
    	}
    	if(mServiceHandler != null){
    		try {
    			mServiceHandler.unBindHandler();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
    	}
    	mContext.unbindService(conn);
    	if(mAwaitingWakeListener != null){
    		mAwaitingWakeListener = null;
    	}
    }
    
    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the result arrives asynchronously
     * in conn.
     */
    public void start(){
		if (!mHasBind) {
			Intent service = new Intent("com.oppo.speechassist.speechservice");
			mContext.bindService(service, conn, Context.BIND_AUTO_CREATE);
		}
	}
    private final ServiceConnection conn = new ServiceConnection() {
		// Wraps the raw binder, asks the service for a per-client binder described by
		// CSpeechBinderInfo, and registers iListener, which leads to onSuccess.
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i(TAG, "service connected.");
			mHasBind = true;
			ISpeechService ss = ISpeechService.Stub.asInterface(service);
			try {
				mServiceHandler = ss.generateSpeechServiceBinder(new CSpeechBinderInfo());
				mServiceHandler.bindHandler(iListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mHasBind = false;
		}
	};
	
    /**
     * Identifies this client to the service by name, level, non-transient flag and the simple
     * engine type.
     */
    private static final class CSpeechBinderInfo extends ISpeechBinderInfo.Stub {
		@Override
		public String getName() throws RemoteException {
			return "Gallery";
		}

		@Override
		public int getLevel() throws RemoteException {
			return 2;
		}

		@Override
		public boolean isTransient() throws RemoteException {
			return false;
		}

		@Override
		public EngineTypeSet initType() throws RemoteException {
			EngineTypeSet typeSet = EngineTypeSet.of(EngineType.SIMPLE);
			return typeSet;
		}
	}
    private static final class EngineHandler extends Handler {

    	private WeakReference<SpeechManagement> speechMgrRef;
    	
        public EngineHandler(SpeechManagement speechMgr,Looper looper) {
            super(looper);
            speechMgrRef = new WeakReference<SpeechManagement>(speechMgr);
        }

        @Override
        public void handleMessage(Message msg) {
        	SpeechManagement speechManagement = speechMgrRef.get();
        	ISpeechServiceBinder serviceHandler = speechManagement.mServiceHandler;
        	if(serviceHandler != null) {
	        	switch (msg.what) {
	                case MSG_START:
						if(serviceHandler != null) {
							try {
								// If the client is no longer bound, it re-registers instead of
								// starting. The service's onSuccess callback then posts another
								// MSG_START that does the actual start.
								if(!serviceHandler.isBound()){
									serviceHandler.bindHandler(speechManagement.iListener);
								}else{
									// 12 is the gallery wake scene
									serviceHandler.startAwaitingWakedWithScene((IAwaitingWakeListener)msg.obj, 12);
									}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
	        		 break;
	                case MSG_STOP_SPEECH:
	                	try {
	                		if(serviceHandler != null) {
	                			// msg.obj is the listener given to stopAwaitingWaked and may be
	                			// null after destroy().
	                			serviceHandler.stopAwaitingWaked((IAwaitingWakeListener)msg.obj);
	                		}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
	        		 break;
	               
	        	}
        	}
        }
    }
    /**
     * The listener travels in msg.obj to the background thread.
     */
    public void startAwaitingWaked(IAwaitingWakeListener listener) {
		mEngineMsgHandler.sendMessage(mEngineMsgHandler.obtainMessage(MSG_START, listener));
	}
    /**
     * Uses the shared static listener, which is null once destroy() has run.
     */
    public void startAwaitingWaked(){
    	startAwaitingWaked(mAwaitingWakeListener);
    }
    
    public void stopAwaitingWaked(IAwaitingWakeListener listener) {
		mEngineMsgHandler.sendMessage(mEngineMsgHandler
				.obtainMessage(MSG_STOP_SPEECH, listener));
	}
    public void stopAwaitingWaked(){
    	stopAwaitingWaked(mAwaitingWakeListener);
    }

	// Forwards speech events to the given handler as message codes 2 (stop), 3 (start), 4 (waked), 5 (error)
	public static final class AwaitingWakeListener extends IAwaitingWakeListener.Stub {
		private Handler mHandler;

		public AwaitingWakeListener(Handler handler) {
			mHandler = handler;
		}

		@Override
		public boolean onStartAwaitingWaked() throws RemoteException {
			if(mHandler != null)
				mHandler.sendEmptyMessage(3);
			else
				Log.w(TAG, "onStartAwaitingWaked, Handler is null!");
			return false;
		}

		@Override
		public boolean onStopAwaitingWaked() throws RemoteException {
			if(mHandler != null)
				mHandler.sendEmptyMessage(2);
			else
				Log.w(TAG, "onStopAwaitingWaked, Handler is null!");
			return false;
		}

		@Override
		public boolean onWakedSucess(RecognizeResult result) throws RemoteException {
			if(mHandler != null) {
				// Reads the second entry of the action list. For example, ["x", "action_prev"]
				// sends arg1 = 8, and an unrecognised action sends -1.
				String opera = result.getAction().get(1);
				int operationReuslt = -1;
				// 7 = next item, 8 = previous item
				if ("action_next".equals(opera)) {
					operationReuslt = 7;
				} else if ("action_prev".equals(opera)) {
					operationReuslt = 8;
				}
				
				Message msg = mHandler.obtainMessage();
				msg.what = 4;
				msg.arg1 = operationReuslt;
				mHandler.sendMessage(msg);
			} else {
				Log.w(TAG, "onWakedSucess, Handler is null!");
			}
			return false;
		}

		@Override
		public boolean onError(int errorno) throws RemoteException {
			if(mHandler != null) {
				// Sends the service error number in arg1, with arg2 always 0.
				mHandler.sendMessage(mHandler.obtainMessage(5, errorno, 0));
			} else {
				Log.w(TAG, "onError, Handler is null!");
			}
			return false;
		}

	}
}
