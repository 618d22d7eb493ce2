/*
 * Static facade that runs cloud-drive operations through the PCS client library and reports
 * results to the app's Callback and TaskListener types. Almost every operation first calls
 * getAuthToken. That method either hands over the stored token at once on the caller's thread, or
 * asks the account agent for a new one and continues later on a Handler. Single requests then run
 * on the shared cached thread pool, each with a fresh BaiduPCSClient, and wrap the reply in a
 * CloudServiceResponse. File transfers instead go through one lazily built, shared
 * BaiduPCSFileClient, whose task objects are wrapped as DownloadTask or UploadTask for listeners.
 * setContext must be called before anything else, because token lookup, preferences and every
 * client read sContext; destory and reset drop the cached clients so the next use builds them
 * again.
 */
package com.nearme.cs;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSClient;
import com.baidu.pcs.BaiduPCSFileClient;
import com.baidu.pcs.BaiduPCSFileDownloadTask;
import com.baidu.pcs.BaiduPCSFileTransferTask;
import com.baidu.pcs.BaiduPCSFileUploadTask;
import com.baidu.pcs.common.tools.CloudDebugger;
import com.baidu.pcs.common.tools.StringTools;
import com.baidu.pcs.file.BaiduPCSFileTaskListener;
import com.nearme.aidl.UserEntity;
import com.nearme.cs.util.PreferenceUtil;
import com.nearme.ocloud.account.OcloudAccountAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds no per-call state: only the context, the executor and the two cached clients are shared
 * between calls, and all of them are static.
 */
public final class CloudServiceHelper {
    private static final String TAG = "CloudServiceHelper";
    /**
     * Page size for searchImageList. A page that comes back with exactly this many items makes the
     * loop ask for the next one. For example, 2500 images take three requests at offsets 0, 1000
     * and 2000, and the last returns 500. With exactly 2000 images, a third request at offset 2000
     * returns nothing and ends the loop.
     */
    private static final int SEARCH_PAGE_SIZE = 1000;
    /**
     * Cached pool, so concurrent requests are not serialized and callbacks can arrive in any order
     * on pool threads. submit returns a Future that no caller keeps, so an exception thrown inside
     * a submitted task is stored in it and the callback is never invoked.
     */
    static ExecutorService sExecutorService = Executors.newCachedThreadPool();
    /**
     * Read by getAuthToken, PreferenceUtil and every client constructor; until setContext is
     * called it is null.
     */
    static Context sContext;

    /**
     * Created once by getPcsClient with the first token it is given and reused after that; only
     * downloadDirectory refreshes its token through setAccessToken.
     */
    private static BaiduPCSClient sPcsClient;
    /**
     * Shared transfer queue used by all task operations; built once from the stored preferences in
     * getPcsFileClient.
     */
    private static BaiduPCSFileClient sPcsFileClient;

    /**
     * A null argument is ignored, so an earlier context stays in place rather than being cleared.
     */
    public static final void setContext(Context context) {
        if (context != null) {
            sContext = context;
        }
    }

    public static final Context getContext() {
        return sContext;
    }

    /**
     * Searches the whole app root recursively, because a null path selects the root in the
     * overload below.
     */
    public static void search(String key, Callback<CloudServiceResponse> callback) {
        search(null, key, true, callback);
    }

    /**
     * path is relative to the app root, so a non-empty path "Trip" becomes the root prefix
     * followed by "Trip".
     */
    public static void search(String path, String key, boolean recurrence, Callback<CloudServiceResponse> callback) {
        if (!StringTools.isNullOrEmpty(path)) {
            path = "/apps/NearMe\u7f51\u76d8/" + path;
        }
        // An empty key fails at once on the caller's thread, before any token is requested.
        if (StringTools.isNullOrEmpty(key)) {
            if (callback != null) {
                callback.onFailure("key is null or empty");
            }
        } else {
            // A null path falls back to the root. An empty but non-null path stays "" and becomes
            // "/" on the next line, so it matches every path that starts with a slash.
            String folder = path != null ? path : "/apps/NearMe\u7f51\u76d8/";
            // The trailing slash makes the prefix test in searchImageList match whole folder
            // names: folder "/r/a/" accepts "/r/a/x.jpg" but not "/r/ab/x.jpg".
            searchImageList(folder.endsWith("/") ? folder : folder + "/", key, recurrence, callback);
        }
    }

    // Pages through the user's pictures on the server and answers those under the folder whose
    // file name holds the key; without recurrence only those right in the folder.
    private static void searchImageList(final String folder, final String key, final boolean recurrence,
                                        final Callback<CloudServiceResponse> callback) {
        // The listener may run on the caller's thread when a token is stored, or on the Handler's
        // thread after a fresh request; the search itself always runs on the pool.
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(final String token) {
                // An empty token reports "retry" instead of sending a request that has no
                // credentials.
                if (!StringTools.isNullOrEmpty(token)) {
                    sExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            // A new client per request, rather than the cached sPcsClient, so the
                            // request carries the token just obtained.
                            BaiduPCSClient pcsClient = new BaiduPCSClient(sContext, token);
                            CloudServiceResponse result = new CloudServiceResponse();
                            int start = 0;
                            BaiduPCSActionInfo.PCSImageListInfoResponse response;
                            do {
                                response = pcsClient.imageListWithLimit(start, SEARCH_PAGE_SIZE);
                                // A null page stops the search; the result then keeps the matches
                                // and status from earlier pages, or the default status if the
                                // first page failed.
                                if (response == null) {
                                    break;
                                }
                                // The status is overwritten on each page, so the result carries
                                // the status of the last page that answered.
                                result.status = new CloudServiceResponse.Status(response.status);
                                // The loop breaks before the while condition runs, so
                                // response.list is read there only after it has been checked for
                                // null.
                                if (response.status.errorCode != 0 || response.list == null) {
                                    break;
                                }
                                for (BaiduPCSActionInfo.PCSImageInfo i : response.list) {
                                    CloudServiceResponse.CSFileInfo file = new CloudServiceResponse.CSFileInfo(i);
                                    // Non-recursive mode keeps only direct children: with folder
                                    // "/r/a/" (length 5), "/r/a/x.jpg" has no slash at or after
                                    // index 5 and is kept, while "/r/a/b/x.jpg" has one at index 6
                                    // and is dropped. The key is matched against the library's
                                    // fileName, not the path, so a key that appears only in a
                                    // folder name does not count.
                                    if (file.path.startsWith(folder)
                                            && (recurrence || file.path.indexOf('/', folder.length()) < 0)
                                            && i.fileName.contains(key)) {
                                        result.list.add(file);
                                    }
                                }
                                // Advances by the page size, not by the number of items received;
                                // the two are equal whenever the loop continues.
                                start += SEARCH_PAGE_SIZE;
                            } while (response.list.size() == SEARCH_PAGE_SIZE);

                            // Success is reported even if the server returned an error code, so
                            // callers must check result.status.
                            if (callback != null) {
                                callback.onSuccess(result);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onFailure("retry");
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                // Passes on the failure from getAuthToken, which is "logout" when no token could
                // be obtained.
                if (callback != null) {
                    callback.onFailure(message);
                }
            }
        });
    }

    public static void startTask(Task task) {
        // When the token is stored, the worker is built and queued synchronously on the caller's
        // thread; otherwise this happens on the Handler's thread.
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(String token) {
                BaiduPCSFileClient pcsFileClient = getPcsFileClient();
                BaiduPCSFileTransferTask worker = null;
                // Each task gets its own adapter, which reads the task's TaskListener once, at
                // this point.
                BaiduPCSFileTaskListener fileTaskListener = buildTaskListener(task);
                // Only DownloadTask and UploadTask are turned into library workers.
                if (task instanceof DownloadTask) {
                    // The local path is used as given; the remote path is placed under the app
                    // root by convertPath.
                    worker = new BaiduPCSFileDownloadTask(task.getInnerLocalPath(),
                            convertPath(task.getInnerRemotePath()), fileTaskListener);

                } else if (task instanceof UploadTask) {
                    worker = new BaiduPCSFileUploadTask(task.getInnerLocalPath(),
                            convertPath(task.getInnerRemotePath()), fileTaskListener);

                }
                // The token is set on each worker, because the shared file client keeps the token
                // it was first built with.
                worker.setAccessToken(token);
                pcsFileClient.startFileTask(sContext, worker);
            }

            // A token failure is ignored: the task is not queued and, since this method takes no
            // callback, the caller is not told.
            @Override
            public void onFailure(String message) {

            }
        });
    }


    /**
     * Restarts a task that the shared file client already holds, found by its id; the token only
     * confirms that the user is logged in.
     */
    public static void startTask(long id) {
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(String token) {
                BaiduPCSFileClient pcsFileClient = getPcsFileClient();
                pcsFileClient.startTask(id);
            }

            @Override
            public void onFailure(String message) {

            }
        });
    }

    /**
     * Builds one worker per task, each with its own listener, and hands them all to the file
     * client in a single call.
     */
    public static void startTaskList(List<Task> list) {
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(String token) {
                BaiduPCSFileClient pcsFileClient = getPcsFileClient();
                BaiduPCSFileTransferTask worker = null;
                List<BaiduPCSFileTransferTask> tasks = new ArrayList<BaiduPCSFileTransferTask>();
                BaiduPCSFileTaskListener fileTaskListener;
                for (Task task : list) {
                    fileTaskListener = buildTaskListener(task);
                    if (task instanceof DownloadTask) {
                        worker = new BaiduPCSFileDownloadTask(task.getInnerLocalPath(),
                                convertPath(task.getInnerRemotePath()),
                                fileTaskListener);
                    } else if (task instanceof UploadTask) {
                        worker = new BaiduPCSFileUploadTask(task.getInnerLocalPath(),
                                convertPath(task.getInnerRemotePath()),
                                fileTaskListener);
                    }
                    worker.setAccessToken(token);
                    tasks.add(worker);
                }
                pcsFileClient.startFileTaskList(sContext, tasks);
            }

            @Override
            public void onFailure(String message) {

            }
        });
    }

    /**
     * Like the other id-based and "all" operations below, this only uses the token as a login
     * check and then acts on the shared file client.
     */
    public static void pauseTask(long taskId) {
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(String token) {
                BaiduPCSFileClient pcsFileClient = getPcsFileClient();
                pcsFileClient.pauseTask(taskId);
            }

            @Override
            public void onFailure(String message) {
            }
        });

    }

    public static void removeTask(long taskId) {
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(String token) {
                BaiduPCSFileClient pcsFileClient = getPcsFileClient();
                pcsFileClient.removeTask(taskId);
            }

            @Override
            public void onFailure(String message) {
            }
        });
    }

    /**
     * Pause, resume and remove of all tasks pass the library's ALL type, so they affect every task
     * in the shared queue, not only the ones started through this class.
     */
    public static void pauseAllTask() {
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(String token) {
                BaiduPCSFileClient pcsFileClient = getPcsFileClient();
                pcsFileClient.pauseAllTasks(BaiduPCSActionInfo.PauseTaskType.ALL);
            }

            @Override
            public void onFailure(String message) {
            }
        });
    }


    public static void resumeAllTask() {
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(String token) {
                BaiduPCSFileClient pcsFileClient = getPcsFileClient();
                pcsFileClient.resumeAllTask(BaiduPCSActionInfo.PauseTaskType.ALL);
            }

            @Override
            public void onFailure(String message) {
            }
        });
    }


    public static void removeAllTask() {
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(String token) {
                BaiduPCSFileClient pcsFileClient = getPcsFileClient();
                pcsFileClient.removeAllTask(BaiduPCSActionInfo.TaskType.ALL);
            }

            @Override
            public void onFailure(String message) {
            }
        });

    }

    /**
     * Returns a snapshot of the file client's in-memory task list. Each entry gets a new wrapper,
     * so two calls never return the same Task objects. The callback runs on whichever thread
     * delivered the token, not on the pool.
     */
    public static void getTaskList(final Callback<ArrayList<Task>> callback) {
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(String token) {
                if (!StringTools.isNullOrEmpty(token)) {
                    ArrayList<Task> tasks = new ArrayList<Task>();
                    BaiduPCSFileClient pcsFileClient = getPcsFileClient();
                    List<BaiduPCSFileTransferTask> baiduTasks = pcsFileClient.getMemoryFileTaskList();

                    Task task = null;

                    for (int i = 0; i < baiduTasks.size(); i++) {
                        BaiduPCSFileTransferTask t = baiduTasks.get(i);
                        // Null entries in the library list are skipped.
                        if (t != null) {
                            if (t instanceof BaiduPCSFileDownloadTask) {
                                task = new DownloadTask((BaiduPCSFileDownloadTask) t);
                            } else if (t instanceof BaiduPCSFileUploadTask) {
                                task = new UploadTask((BaiduPCSFileUploadTask) t);
                            }
                            tasks.add(task);
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(tasks);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure("retry");
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                if (callback != null) {
                    callback.onFailure(message);
                }
            }
        });
    }

    /**
     * Adapts library task events to the TaskListener held by the given Task. The listener is
     * captured when the adapter is created, so a listener set on the task later is not seen.
     */
    static BaiduPCSFileTaskListener buildTaskListener(final Task task) {
        BaiduPCSFileTaskListener fileTaskListener = new BaiduPCSFileTaskListener() {
            // Read once from the task when the anonymous object is created; every callback below
            // uses this copy.
            private final TaskListener listener = task.getTaskListener();

            @Override
            public void onProgress(BaiduPCSFileTransferTask mTask, long current, long total) {
                // Each event wraps the library task in a new DownloadTask or UploadTask, so a
                // listener should not rely on object identity between events.
                if (listener != null) {
                    Task t = null;
                    if (mTask instanceof BaiduPCSFileDownloadTask) {
                        t = new DownloadTask((BaiduPCSFileDownloadTask) mTask);
                    } else if (mTask instanceof BaiduPCSFileUploadTask) {
                        t = new UploadTask((BaiduPCSFileUploadTask) mTask);
                    }
                    listener.onProgress(t, current, total);
                }
            }

            @Override
            public void onStatus(BaiduPCSFileTransferTask mTask, int status, String message) {
                if (listener != null) {
                    Task t = null;
                    if (mTask instanceof BaiduPCSFileDownloadTask) {
                        t = new DownloadTask((BaiduPCSFileDownloadTask) mTask);
                    } else if (mTask instanceof BaiduPCSFileUploadTask) {
                        t = new UploadTask((BaiduPCSFileUploadTask) mTask);
                    }
                    listener.onStatus(t, status, message);
                }
            }

            @Override
            public long progressInterval() {
                // The default of 200 is used only when there is no listener; otherwise the
                // TaskListener decides the interval.
                long interval = 200;
                if (listener != null) {
                    interval = listener.progressInterval();
                }
                return interval;
            }

            // Reports a task that the library has just added; it is wrapped the same way as in the
            // progress and status events.
            @Override
            public void onNewTask(BaiduPCSFileTransferTask mTask) {
                if (listener != null) {
                    Task t = null;
                    if (mTask instanceof BaiduPCSFileDownloadTask) {
                        t = new DownloadTask((BaiduPCSFileDownloadTask) mTask);
                    } else if (mTask instanceof BaiduPCSFileUploadTask) {
                        t = new UploadTask((BaiduPCSFileUploadTask) mTask);
                    }

                    listener.onNewTask(t);
                }

            }
        };

        return fileTaskListener;
    }


    /**
     * Downloads a whole remote folder, given relative to the app root, into localDir. Every file
     * task is reported to the given TaskListener. Nothing is sent to the caller on failure, and
     * the token failure branch below is empty.
     */
    public static void downloadDirectory(final String remoteDir,
                                         final String localDir, final TaskListener listener) {
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(final String token) {
                sExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike the single-file requests, this uses the cached sPcsClient, which
                        // may carry an older token; the setAccessToken call below brings it up to
                        // date.
                        BaiduPCSClient pcsClient = getPcsClient(token);
                        // Does the same adapting as buildTaskListener(TaskListener): library tasks
                        // are wrapped in new DownloadTask or UploadTask objects, and the interval
                        // falls back to 200 when there is no listener.
                        BaiduPCSFileTaskListener fileTaskListener = new BaiduPCSFileTaskListener() {

                            @Override
                            public void onNewTask(BaiduPCSFileTransferTask mTask) {
                                if (listener != null) {
                                    Task t = null;
                                    if (mTask instanceof BaiduPCSFileDownloadTask) {
                                        t = new DownloadTask((BaiduPCSFileDownloadTask) mTask);
                                    } else if (mTask instanceof BaiduPCSFileUploadTask) {
                                        t = new UploadTask((BaiduPCSFileUploadTask) mTask);
                                    }

                                    listener.onNewTask(t);
                                }
                            }

                            @Override
                            public void onProgress(BaiduPCSFileTransferTask mTask, long current, long total) {
                                if (listener != null) {
                                    Task t = null;
                                    if (mTask instanceof BaiduPCSFileDownloadTask) {
                                        t = new DownloadTask((BaiduPCSFileDownloadTask) mTask);
                                    } else if (mTask instanceof BaiduPCSFileUploadTask) {
                                        t = new UploadTask((BaiduPCSFileUploadTask) mTask);
                                    }
                                    listener.onProgress(t, current, total);
                                }
                            }

                            @Override
                            public void onStatus(BaiduPCSFileTransferTask mTask, int status, String message) {
                                if (listener != null) {
                                    Task t = null;
                                    if (mTask instanceof BaiduPCSFileDownloadTask) {
                                        t = new DownloadTask((BaiduPCSFileDownloadTask) mTask);
                                    } else if (mTask instanceof BaiduPCSFileUploadTask) {
                                        t = new UploadTask((BaiduPCSFileUploadTask) mTask);
                                    }
                                    listener.onStatus(t, status, message);
                                }
                            }

                            @Override
                            public long progressInterval() {
                                long interval = 200;
                                if (listener != null) {
                                    interval = listener.progressInterval();
                                }
                                return interval;
                            }
                        };

                        // Needed because getPcsClient uses its token argument only the first time
                        // it creates the client.
                        pcsClient.setAccessToken(token);
                        // Passing the shared file client puts the folder's file tasks in the same
                        // queue that the pause, resume, remove and list operations act on.
                        pcsClient.downloadDirectory(sContext, convertPath(remoteDir), localDir, getPcsFileClient(), fileTaskListener, false);
                    }

                });
            }

            @Override
            public void onFailure(String message) {

            }
        });

    }

    /**
     * Destroys the file client through the PCS client first, because that call needs sPcsClient;
     * then both references are dropped so the next getPcsFileClient builds fresh ones from
     * preferences.
     */
    static void destory() {
        if (sPcsClient != null) {
            sPcsClient.destroyBaiduPCSFileClient();
        }

        sPcsClient = null;
        sPcsFileClient = null;
    }

    /**
     * The token is used only when the client is first created; later calls return the cached
     * client whatever token they pass.
     */
    static BaiduPCSClient getPcsClient(String token) {
        if (sPcsClient == null) {
            sPcsClient = new BaiduPCSClient(sContext, token);
        }
        return sPcsClient;
    }

    /**
     * Reads the token and user name from preferences rather than taking the caller's token. This
     * works after a fresh login because getAuthToken stores both values before it calls its
     * listener.
     */
    static BaiduPCSFileClient getPcsFileClient() {
        if (sPcsFileClient == null) {
            String token = PreferenceUtil.getToken(sContext);
            String userName = PreferenceUtil.getUserName(sContext);
            sPcsFileClient = getPcsClient(token).initializeAndGetBaiduPCSFileClient(
                    sContext, 3, 3, token, userName);
        }
        return sPcsFileClient;
    }

    /**
     * Prefixes a relative path with the app root: "dir/a.jpg" becomes the root followed by
     * "dir/a.jpg", and null or "" gives the root alone. No slashes are normalised, so "/a" yields
     * a double slash after the root.
     */
    static String convertPath(String path) {
        StringBuffer newPath = new StringBuffer();
        newPath.append("/apps/NearMe\u7f51\u76d8/");
        if (!StringTools.isNullOrEmpty(path)) {
            newPath.append(path);
        }
        return newPath.toString();
    }

    /**
     * Delegates to createGallery, so the path must contain a slash, and only the text after the
     * first slash names the gallery.
     */
    public static void mkDir(String path, Callback<CloudServiceResponse> callback) {
        createGallery(path, callback);
    }

    /**
     * Checks are made on the caller's thread and throw instead of calling the callback.
     * "root/Trip" creates "Trip", "a/b/c" sends "b/c" unchanged, "a/" sends an empty name, and
     * "Trip" without a slash throws.
     */
    private static void createGallery(String path, final Callback<CloudServiceResponse> callback) {
        if (StringTools.isNullOrEmpty(path)) {
            throw new IllegalArgumentException("path is null");
        }
        String g = null;
        int index = path.indexOf('/');
        if (index >= 0) {
            g = path.substring(index + 1);
        }

        if (g == null) {
            throw new IllegalArgumentException("gallery is null");
        }

        final String gallery = g;
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(String token) {
                if (!StringTools.isNullOrEmpty(token)) {
                    sExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            CloudServiceResponse result = new CloudServiceResponse();
                            BaiduPCSClient pcsClient = new BaiduPCSClient(sContext, token);
                            // A null response leaves the default status in place, but success is
                            // still reported.
                            BaiduPCSActionInfo.PCSSimplefiedResponse response = pcsClient.createGallery(gallery);
                            if (response != null) {
                                result.status = new CloudServiceResponse.Status(response);
                            }
                            if (callback != null) {
                                callback.onSuccess(result);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onFailure("retry");
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                if (callback != null) {
                    callback.onFailure(message);
                }
            }
        });

    }

    /**
     * Answers with the list of galleries; each one becomes a CSFileInfo whose path is the gallery
     * name.
     */
    public static void list(String path, final Callback<CloudServiceResponse> callback) {
        getGalleryList(callback);
    }

    private static void getGalleryList(final Callback<CloudServiceResponse> callback) {
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(final String token) {
                if (!StringTools.isNullOrEmpty(token)) {
                    // Submitted as a Callable only so that call may throw; the Future is dropped
                    // just like the Runnable ones.
                    sExecutorService.submit(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            CloudServiceResponse result = new CloudServiceResponse();
                            BaiduPCSClient pcsClient = new BaiduPCSClient(sContext, token);
                            BaiduPCSActionInfo.PCSGalleryListResponse response = pcsClient.galleryList();
                            if (response != null) {
                                if (response.list != null) {
                                    // Only the gallery name is copied into each entry.
                                    for (BaiduPCSActionInfo.PCSGalleryListInfo g : response.list) {
                                        CloudServiceResponse.CSFileInfo mCSFileInfo = new CloudServiceResponse.CSFileInfo();
                                        mCSFileInfo.setPath(g.galleryName);
                                        result.list.add(mCSFileInfo);
                                    }
                                }
                                // The status is set only when a response arrived; a null response
                                // is logged, and success is still reported with an empty list.
                                result.status = new CloudServiceResponse.Status(response.status);
                            } else {
                                CloudDebugger.w(TAG, "getGalleryList: response null");
                            }
                            if (callback != null) {
                                callback.onSuccess(result);
                            } else {
                                CloudDebugger.w(TAG, "getGalleryList: callback null");
                            }
                            return null;
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onFailure("retry");
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                if (callback != null) {
                    callback.onFailure(message);
                }
            }
        });
    }

    /**
     * An empty name throws on the caller's thread before any token is requested.
     */
    private static void removeGallery(final String gallery, final Callback<CloudServiceResponse> callback) {
        if (StringTools.isNullOrEmpty(gallery)) {
            throw new IllegalArgumentException("gallery is null");
        }

        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(final String token) {
                if (!StringTools.isNullOrEmpty(token)) {
                    sExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            CloudServiceResponse result = new CloudServiceResponse();
                            BaiduPCSClient pcsClient = new BaiduPCSClient(sContext, token);
                            BaiduPCSActionInfo.PCSSimplefiedResponse response = pcsClient.deleteGallery(gallery);
                            if (response != null) {
                                result.status = new CloudServiceResponse.Status(response);
                            }
                            if (callback != null) {
                                callback.onSuccess(result);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onFailure("retry");
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                if (callback != null) {
                    callback.onFailure(message);
                }
            }
        });
    }

    /**
     * Both names are checked before the token is requested, so a bad argument throws synchronously
     * rather than reaching the callback.
     */
    public static void renameGallery(final String oldName, final String newName, final Callback<CloudServiceResponse> callback) {
        if (StringTools.isNullOrEmpty(oldName) || StringTools.isNullOrEmpty(newName)) {
            throw new IllegalArgumentException("gallery is null");
        }
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(final String token) {
                if (!StringTools.isNullOrEmpty(token)) {
                    sExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            CloudServiceResponse result = new CloudServiceResponse();
                            BaiduPCSClient pcsClient = new BaiduPCSClient(sContext, token);
                            BaiduPCSActionInfo.PCSSimplefiedResponse response = pcsClient.renameGallery(oldName, newName);
                            if (response != null) {
                                result.status = new CloudServiceResponse.Status(response);
                            }
                            if (callback != null) {
                                callback.onSuccess(result);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onFailure("retry");
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                if (callback != null) {
                    callback.onFailure(message);
                }
            }
        });
    }

    /**
     * The null or empty check runs on the pool after the token is obtained, so even an empty list
     * needs a token, and its failure arrives asynchronously. All names go to the server in one
     * deleteGallery call.
     */
    public static void removeGallery(final List<String> data, final Callback<CloudServiceResponse> callback) {
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(final String token) {
                if (!StringTools.isNullOrEmpty(token)) {
                    sExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            if (data == null || data.isEmpty()) {
                                if (callback != null) {
                                    callback.onFailure("path is empty!");
                                }
                            } else {
                                CloudServiceResponse result = new CloudServiceResponse();
                                BaiduPCSClient pcsClient = new BaiduPCSClient(sContext, token);
                                BaiduPCSActionInfo.PCSSimplefiedResponse response = pcsClient.deleteGallery(data);
                                if (response != null) {
                                    result.status = new CloudServiceResponse.Status(response);
                                }

                                if (callback != null) {
                                    callback.onSuccess(result);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onFailure("retry");
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                if (callback != null) {
                    callback.onFailure(message);
                }
            }
        });
    }

    /**
     * Fetches one page of the user's images starting at start, with no path filtering; a null list
     * gives an empty result that still carries the status.
     */
    public static void imageList(final int start, final int size, final Callback<CloudServiceResponse> callback) {
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(final String token) {
                if (!StringTools.isNullOrEmpty(token)) {
                    sExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            BaiduPCSClient pcsClient = new BaiduPCSClient(sContext, token);
                            CloudServiceResponse result = new CloudServiceResponse();
                            BaiduPCSActionInfo.PCSImageListInfoResponse response = pcsClient.imageListWithLimit(start, size);
                            if (response != null) {
                                if (response.list != null) {
                                    for (BaiduPCSActionInfo.PCSImageInfo i : response.list) {
                                        result.list.add(new CloudServiceResponse.CSFileInfo(i));
                                    }
                                }
                                result.status = new CloudServiceResponse.Status(response.status);
                            }

                            if (callback != null) {
                                callback.onSuccess(result);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onFailure("retry");
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                if (callback != null) {
                    callback.onFailure(message);
                }
            }
        });
    }

    /**
     * Same as the public page fetch but limited to one gallery; each entry is built with the
     * gallery name so its path can be formed from it.
     */
    private static void imageList(final String gallery, final int start, final int size, final Callback<CloudServiceResponse> callback) {
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(final String token) {
                if (!StringTools.isNullOrEmpty(token)) {
                    sExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            BaiduPCSClient pcsClient = new BaiduPCSClient(sContext, token);
                            CloudServiceResponse result = new CloudServiceResponse();
                            BaiduPCSActionInfo.PCSImageListInfoResponse response = pcsClient.imageListWithLimit(gallery, start, size);
                            if (response != null) {
                                for (BaiduPCSActionInfo.PCSImageInfo g : response.list) {
                                    result.list.add(new CloudServiceResponse.CSFileInfo(gallery, g));
                                }
                                result.status = new CloudServiceResponse.Status(response.status);
                            }

                            if (callback != null) {
                                callback.onSuccess(result);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onFailure("retry");
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                if (callback != null) {
                    callback.onFailure(message);
                }
            }
        });
    }

    /**
     * 采用相册设计，路径按相册/文件形式: gallery/name.extension
     */
    public static void getThumbnail(String path, int quality, int width, int height, final Callback<CloudServiceResponse> callback) {
        // Splits at the first slash: "Trip/a.jpg" gives gallery "Trip" and file "a.jpg". Without a
        // slash both stay null and are passed on as null.
        if (path == null) {
            throw new IllegalArgumentException("path is null");
        }
        String gallery = null;
        String file = null;
        int index = path.indexOf('/');
        if (index >= 0) {
            file = path.substring(index + 1);
            gallery = path.substring(0, index);
        }

        int sizeInt;
        // Picks a size bucket from the width: 250 gives 200, 300 and 499 give 400, and 500 or more
        // gives 600.
        if (width < 300) {
            sizeInt = 200;
        } else if (width < 500) {
            sizeInt = 400;
        } else {
            sizeInt = 600;
        }
        getThumbnail(file, gallery, 2, sizeInt, callback);
    }

    /**
     * 相册包含文件
     *
     * @param file     文件名不包含gallery
     * @param size     200,400,600 分别代表S,M,L
     */
    private static void getThumbnail(String file, String gallery, int type, int size, final Callback<CloudServiceResponse> callback) {
        // The public overload always passes 200, 400 or 600, so this check cannot fire from there.
        if (size <= 0) {
            throw new IllegalArgumentException("size must be setted");
        }
        final String fileName = file;
        final int thumbSize = size;
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(final String token) {
                if (!StringTools.isNullOrEmpty(token)) {
                    sExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            BaiduPCSClient pcsClient = new BaiduPCSClient(sContext, token);
                            CloudServiceResponse result = new CloudServiceResponse();
                            BaiduPCSActionInfo.PCSThumbnailResponse response = pcsClient.thumbnail(fileName, gallery, type, thumbSize);
                            if (response != null) {
                                result.status = new CloudServiceResponse.Status(response.status);
                                // The bitmap can be null even when a response arrived; that case
                                // is only logged, and success is still reported.
                                result.bitmap = response.bitmap;

                                if (result.bitmap == null) {
                                    CloudDebugger.w(TAG, "bitmap is null in CloudServiceHelper");
                                }
                            }

                            if (callback != null) {
                                callback.onSuccess(result);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onFailure("retry");
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                if (callback != null) {
                    callback.onFailure(message);
                }
            }
        });

    }

    /**
     * The path goes to deleteFile as given, without convertPath. The empty check runs on the pool
     * after the token arrives.
     */
    public static void remove(String path, final Callback<CloudServiceResponse> callback) {
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(final String token) {
                if (!StringTools.isNullOrEmpty(token)) {
                    sExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            if (path == null || path.length() <= 0) {
                                if (callback != null) {
                                    callback.onFailure("path is empty!");
                                }
                            } else {
                                CloudServiceResponse result = new CloudServiceResponse();
                                BaiduPCSClient pcsClient = new BaiduPCSClient(sContext, token);
                                BaiduPCSActionInfo.PCSSimplefiedResponse response = pcsClient.deleteFile(path);
                                if (response != null) {
                                    result.status = new CloudServiceResponse.Status(response);
                                }

                                if (callback != null) {
                                    callback.onSuccess(result);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onFailure("retry");
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                if (callback != null) {
                    callback.onFailure(message);
                }
            }
        });
    }

    /**
     * Deletes several files from one gallery. The gallery is the part before the first slash of
     * the first path that has a slash, and the gallery parts of all later paths are ignored:
     * ["A/x.jpg", "B/y.jpg"] deletes "x.jpg" and "y.jpg" from "A". Null paths and paths without a
     * slash are skipped.
     */
    public static void remove(final List<String> data, final Callback<CloudServiceResponse> callback) {
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(final String token) {
                if (!StringTools.isNullOrEmpty(token)) {
                    sExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            if (data == null || data.isEmpty()) {
                                if (callback != null) {
                                    callback.onFailure("path is empty!");
                                }
                            } else {
                                List<String> list = new ArrayList<String>();
                                String gallery = null;
                                String fileName;
                                for (String path : data) {
                                    if (path != null) {
                                        int index = path.indexOf('/');
                                        if (index >= 0) {
                                            if (gallery == null) {
                                                gallery = path.substring(0, index);
                                            }
                                            fileName = path.substring(index + 1);
                                            if (fileName != null) {
                                                list.add(fileName);
                                            }
                                        }
                                    }
                                }

                                // Reports failure when no path had a slash, because no gallery
                                // could be found.
                                if (gallery == null || list.isEmpty()) {
                                    if (callback != null) {
                                        callback.onFailure("galleryName null or params empty!");
                                    }
                                } else {
                                    CloudServiceResponse result = new CloudServiceResponse();
                                    BaiduPCSClient pcsClient = new BaiduPCSClient(sContext, token);
                                    BaiduPCSActionInfo.PCSSimplefiedResponse response = pcsClient.deleteFiles(gallery, list);
                                    if (response != null) {
                                        result.status = new CloudServiceResponse.Status(response);
                                    }

                                    if (callback != null) {
                                        callback.onSuccess(result);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onFailure("retry");
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                if (callback != null) {
                    callback.onFailure(message);
                }
            }
        });
    }

    /**
     * Sends the anchor to amazonDiff and returns the response's record in result.anchor, together
     * with the status.
     */
    public static void inspectChange(final String anchor, final Callback<CloudServiceResponse> callback) {
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(final String token) {
                if (!StringTools.isNullOrEmpty(token)) {
                    sExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            CloudServiceResponse result = new CloudServiceResponse();
                            BaiduPCSClient pcsClient = new BaiduPCSClient(sContext, token);
                            BaiduPCSActionInfo.PCSAmoazonDiffResponse response = pcsClient.amazonDiff(anchor);
                            if (response != null) {
                                result.status = new CloudServiceResponse.Status(response.status);
                                result.anchor = response.record;
                            }
                            if (callback != null) {
                                callback.onSuccess(result);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onFailure("retry");
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                if (callback != null) {
                    callback.onFailure(message);
                }
            }
        });
    }

    /**
     * total and used are filled only when the error code is 0; otherwise they keep their defaults
     * and no status is set, yet success is still reported.
     */
    private static void getAmazonQuota(final Callback<CloudServiceResponse> callback) {
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(final String token) {
                if (!StringTools.isNullOrEmpty(token)) {
                    sExecutorService.submit(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            CloudServiceResponse result = new CloudServiceResponse();
                            BaiduPCSClient pcsClient = new BaiduPCSClient(sContext, token);
                            BaiduPCSActionInfo.PCSQuotaResponse response = pcsClient.amazonQuota();
                            if (response.status.errorCode == 0) {
                                result.total = response.total;
                                result.used = response.used;
                            }

                            if (callback != null) {
                                callback.onSuccess(result);
                            }

                            return null;
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onFailure("retry");
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                if (callback != null) {
                    callback.onFailure(message);
                }
            }
        });
    }

    /**
     * Supplies a token to the listener. If the user is logged in and a token is stored, onSuccess
     * runs at once on the caller's thread. Otherwise the account agent is asked and the answer
     * arrives on a Handler. That Handler uses the calling thread's Looper, so this path must be
     * entered from a thread that has one.
     */
    private static void getAuthToken(final CredentialListener listener) {
        final String token = PreferenceUtil.getToken(sContext);
        if (OcloudAccountAgent.isLogin(sContext) && !StringTools.isNullOrEmpty(token)) {
            if (listener != null) {
                listener.onSuccess(token);
            }
        } else {
            // The reply is expected in msg.obj as a UserEntity; a missing entity or empty token is
            // reported as "logout".
            OcloudAccountAgent.reqToken(sContext, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    UserEntity mUserEntity = (UserEntity) msg.obj;
                    String newToken = null;
                    if (mUserEntity != null && !StringTools.isNullOrEmpty(mUserEntity.getAuthToken())) {
                        // The user name and token are saved before the listener runs, so
                        // getPcsFileClient, which reads preferences, builds with the new
                        // credentials.
                        PreferenceUtil.setUserName(sContext, mUserEntity.getUsername());
                        newToken = mUserEntity.getAuthToken();
                        PreferenceUtil.setToken(sContext, newToken);
                        if (listener != null) {
                            listener.onSuccess(newToken);
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailure("logout");
                        }
                    }

                }
            });
        }
    }

    /**
     * Asks the shared file client whether any task is active; the callback runs on whichever
     * thread delivered the token.
     */
    public static void isTaskExistInProcessor(final Callback<Boolean> callback) {
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(String token) {
                BaiduPCSFileClient pcsFileClient = getPcsFileClient();
                boolean isExist = pcsFileClient.hasActiveTask();
                if (callback != null) {
                    callback.onSuccess(isExist);
                }
            }

            @Override
            public void onFailure(String message) {
                if (callback != null) {
                    callback.onFailure(message);
                }
            }
        });
    }


    /**
     * Attaches one adapter for the given TaskListener to every task already in the file client's
     * memory list, so tasks started earlier report to it. A token failure is only logged.
     */
    public static void setInitTaskListener(final TaskListener listener) {
        getAuthToken(new CredentialListener() {
            @Override
            public void onSuccess(String token) {
                if (!StringTools.isNullOrEmpty(token)) {
                    BaiduPCSFileClient pcsFileClient = getPcsFileClient();
                    List<BaiduPCSFileTransferTask> tasks = pcsFileClient.getMemoryFileTaskList();
                    BaiduPCSFileTaskListener fileTaskListener = buildTaskListener(listener);
                    for (BaiduPCSFileTransferTask task : tasks) {
                        task.setFileTaskListener(fileTaskListener);
                    }
                } else {
                    CloudDebugger.w(TAG, "token is null");
                }
            }

            @Override
            public void onFailure(String message) {
                CloudDebugger.w(TAG, message);
            }
        });

    }

    /**
     * Same adapter as the Task overload, but with the listener given directly. A null listener
     * yields an adapter that drops every event and answers 200 for the interval.
     */
    static BaiduPCSFileTaskListener buildTaskListener(final TaskListener listener) {
        BaiduPCSFileTaskListener fileTaskListener = new BaiduPCSFileTaskListener() {

            @Override
            public void onProgress(BaiduPCSFileTransferTask mTask, long current, long total) {
                if (listener != null) {
                    Task t = null;
                    if (mTask instanceof BaiduPCSFileDownloadTask) {
                        t = new DownloadTask((BaiduPCSFileDownloadTask) mTask);
                    } else if (mTask instanceof BaiduPCSFileUploadTask) {
                        t = new UploadTask((BaiduPCSFileUploadTask) mTask);
                    }
                    listener.onProgress(t, current, total);
                }
            }

            @Override
            public void onStatus(BaiduPCSFileTransferTask mTask, int status, String message) {
                if (listener != null) {
                    Task t = null;
                    if (mTask instanceof BaiduPCSFileDownloadTask) {
                        t = new DownloadTask((BaiduPCSFileDownloadTask) mTask);
                    } else if (mTask instanceof BaiduPCSFileUploadTask) {
                        t = new UploadTask((BaiduPCSFileUploadTask) mTask);
                    }
                    listener.onStatus(t, status, message);
                }
            }

            @Override
            public long progressInterval() {
                long interval = 200;
                if (listener != null) {
                    interval = listener.progressInterval();
                }
                return interval;
            }

            @Override
            public void onNewTask(BaiduPCSFileTransferTask mTask) {
                if (listener != null) {
                    Task t = null;
                    if (mTask instanceof BaiduPCSFileDownloadTask) {
                        t = new DownloadTask((BaiduPCSFileDownloadTask) mTask);
                    } else if (mTask instanceof BaiduPCSFileUploadTask) {
                        t = new UploadTask((BaiduPCSFileUploadTask) mTask);
                    }

                    listener.onNewTask(t);
                }

            }
        };

        return fileTaskListener;
    }


    /**
     * Clears the stored user name, token and refresh token when a context is set, then destroys
     * the cached clients either way. After this, getAuthToken finds no token and requests a new
     * one.
     */
    static void reset() {
        CloudDebugger.i(TAG, "reset");
        if (sContext != null) {
            PreferenceUtil.setUserName(sContext, "");
            PreferenceUtil.setToken(sContext, "");
            PreferenceUtil.setRefreshToken(sContext, "");
        }
        destory();
    }


    public enum Sort {
        NAME, TIME, SIZE
    }

    /**
     * onSuccess runs either on the caller's thread (stored token) or on the Handler's thread
     * (fresh token). getAuthToken calls onFailure only from the Handler path, always with
     * "logout".
     */
    interface CredentialListener {
        void onSuccess(String token);

        void onFailure(String message);
    }

}
