/*
 * Test helpers around the cloud service under Robolectric. signIn starts a test server in a fresh
 * temp folder, publishes its address and a test account as system properties, and reports Wi-Fi.
 * signOut undoes all of this. service() lazily builds one CloudService that the other helpers
 * share. await turns a callback-style helper call into a return value or a thrown AssertionError,
 * and waitFor polls while idling the main looper. The task and server-listing helpers build on
 * these two.
 */
package com.nearme.cs;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.oppo.cloud.CloudService;
import com.oppo.cloud.ICloudService;
import com.oppo.service.account.AccountAgent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubs.cloud.CloudServer;

/** Signs a test account in to the cloud stand-in, and waits for the app's answers. */
public class TestCloud {
    /**
     * Shared by service(), deliverStarts() and bind(); cleared by signOut() and restart(), so the
     * next service() builds a new instance.
     */
    private static ServiceController<CloudService> sService;
    private static java.io.File sDir;

    public static java.io.File serverDir() {
        return sDir;
    }

    public static void signIn() throws IOException {
        // The assignment inside the call records the temp folder in sDir before the server starts
        // in it; the property receives whatever start returns.
        System.setProperty(CloudServer.PROPERTY, CloudServer.start(sDir = Files.createTempDirectory("cloud").toFile()));
        System.setProperty(AccountAgent.KEY_TOKEN, "token-1");
        System.setProperty(AccountAgent.KEY_USER, "user1");
        network(ConnectivityManager.TYPE_WIFI);
    }

    public static void signOut() {
        // Destroys the service before the helper and server are reset, mirroring signIn in
        // reverse.
        if (sService != null) sService.destroy();
        sService = null;
        CloudServiceHelper.reset();
        CloudServer.stop();
        System.clearProperty(CloudServer.PROPERTY);
        System.clearProperty(AccountAgent.KEY_TOKEN);
        System.clearProperty(AccountAgent.KEY_USER);
    }

    /** Stops the service and the transfer client, as a killed process does; the task table stays. */
    public static void restart() {
        if (sService != null) sService.destroy();
        sService = null;
        CloudServiceHelper.destory();
    }

    public static String remotePath(String path) {
        return CloudServiceHelper.convertPath(path);
    }

    public static void network(int type) {
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    public static ServiceController<CloudService> service() {
        if (sService == null) {
            // Built and created once, then reused until signOut or restart drops it.
            sService = Robolectric.buildService(CloudService.class, new Intent("com.oppo.gallery.AUTOUPLOAD")).create();
        }
        return sService;
    }

    /** Hands the service the start intents the app sent, as the system would. */
    public static int deliverStarts() {
        int count = 0;
        Intent intent;
        // Drains the application's queue of started-service intents and feeds each to
        // onStartCommand with start ids 1, 2, 3…. The count of intents handed over is returned, 0
        // when none were queued.
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service().get().onStartCommand(intent, 0, ++count);
        }
        return count;
    }

    public static ICloudService bind() {
        return ICloudService.Stub.asInterface(service().get().onBind(new Intent()));
    }

    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep, so it gives up after roughly ten seconds plus
        // looper time. Each round idles the main looper first, so posted callbacks run before the
        // condition is checked.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    public static <T> T await(Consumer<Callback<T>> call) throws InterruptedException {
        AtomicReference<Object> answer = new AtomicReference<Object>();
        call.accept(new Callback<T>() {
            @Override
            protected void onSuccess(T result) {
                // A null reference means no answer yet, so a null result is stored as the marker
                // string "null" and mapped back to null below.
                answer.set(result == null ? "null" : result);
            }

            @Override
            protected void onFailure(String reason) {
                // A failure is kept as an AssertionError and rethrown on the waiting test thread,
                // where JUnit can report it.
                answer.set(new AssertionError(reason));
            }
        });
        if (!waitFor(() -> answer.get() != null)) throw new AssertionError("no answer");
        if (answer.get() instanceof AssertionError) throw (AssertionError) answer.get();
        @SuppressWarnings("unchecked")
        T result = answer.get() == "null" ? null : (T) answer.get();
        return result;
    }

    public static ArrayList<Task> tasks() throws InterruptedException {
        return await(CloudServiceHelper::getTaskList);
    }

    /** The state of every task, "<file name> <state>", in list order. */
    public static List<String> states() {
        List<String> states = new ArrayList<String>();
        try {
            for (Task task : tasks()) states.add(task.getFileName() + " " + task.getCurrentState());
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns whatever states were gathered, an empty list
            // if tasks() was interrupted.
            Thread.currentThread().interrupt();
        }
        return states;
    }

    /** Whether the task list holds that many tasks, all done; asks once. */
    public static boolean isDone(int count) {
        try {
            List<Task> tasks = tasks();
            // False while the list is longer or shorter than count, even if every task in it is
            // done.
            return tasks.size() == count && tasks.stream().allMatch(t -> t.getCurrentState() == Task.STATE_TASK_DONE);
        } catch (InterruptedException e) {
            return false;
        }
    }

    public static boolean allDone(int count) throws InterruptedException {
        return waitFor(() -> isDone(count));
    }

    /** The server's pictures, "<album>/<file name>", in the server's order. */
    public static List<String> serverFiles() throws InterruptedException {
        // One request for entries 0 to 1000, enough for these tests.
        CloudServiceResponse response = await(c -> CloudServiceHelper.imageList(0, 1000, c));
        List<String> files = new ArrayList<String>();
        // Keeps what follows the first '/' at index 6 or later; for example "xxxxxx/Trip/a.jpg"
        // becomes "Trip/a.jpg".
        for (CloudServiceResponse.CSFileInfo file : response.list) files.add(file.path.substring(file.path.indexOf('/', 6) + 1));
        return files;
    }
}
