// Stand-in for the voice assistant app's speech service (action com.oppo.speechassist.speechservice).
// Each client gets a binder that accepts its registration (bindHandler answers onSuccess) and its
// waits for a wake word; hear("next") or hear("previous") plays the assistant recognizing those
// words: every waiting client gets a result whose operation is action_next or action_prev.
package stubs.speech;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.oppo.speechassist.engine.info.RecognizeResult;
import com.oppo.speechassist.engine.service.IAwaitingWakeListener;
import com.oppo.speechassist.engine.service.ISpeechBinderInfo;
import com.oppo.speechassist.engine.service.ISpeechService;
import com.oppo.speechassist.engine.service.ISpeechServiceBinder;
import com.oppo.speechassist.engine.service.ISpeechServiceBinderListener;
import com.oppo.speechassist.engine.service.impl.IFlyAction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpeechAssistService extends Service {
    // The names of the registered clients, and the listeners waiting for a wake word.
    public final List<String> clients = new CopyOnWriteArrayList<String>();
    public final List<IAwaitingWakeListener> waiting = new CopyOnWriteArrayList<IAwaitingWakeListener>();

    private class Client extends ISpeechServiceBinder.Stub {
        private final String mName;
        private boolean mBound;

        Client(String name) {
            mName = name;
        }

        public void bindHandler(ISpeechServiceBinderListener listener) throws RemoteException {
            mBound = true;
            clients.add(mName);
            listener.onSuccess();
        }

        public void unBindHandler() {
            mBound = false;
            clients.remove(mName);
        }

        public boolean isBound() {
            return mBound;
        }

        public void startAwaitingWakedWithScene(IAwaitingWakeListener listener, int scene)
                throws RemoteException {
            waiting.add(listener);
            listener.onStartAwaitingWaked();
        }

        public void stopAwaitingWaked(IAwaitingWakeListener listener) throws RemoteException {
            if (waiting.remove(listener)) {
                listener.onStopAwaitingWaked();
            }
        }
    }

    private final ISpeechService.Stub mBinder = new ISpeechService.Stub() {
        public ISpeechServiceBinder generateSpeechServiceBinder(ISpeechBinderInfo info)
                throws RemoteException {
            return new Client(info.getName());
        }
    };

    public void hear(String words) throws RemoteException {
        IFlyAction action = new IFlyAction();
        action.setOperation("next".equals(words) ? "action_next" : "previous".equals(words) ? "action_prev" : null);
        RecognizeResult result = new RecognizeResult();
        result.setRawText(words);
        result.setAction(action);
        for (IAwaitingWakeListener listener : waiting) {
            listener.onWakedSucess(result);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
