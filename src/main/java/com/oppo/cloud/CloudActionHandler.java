/*
 * Base for cloud operations: subclasses implement execute and may pass a task list to
 * startTaskList, which posts CloudServiceHelper.startTaskList to the context's main looper.
 */
package com.oppo.cloud;

import android.content.Context;
import android.os.Handler;

import com.nearme.cs.CloudServiceHelper;
import com.nearme.cs.Task;

import java.util.List;

public abstract class CloudActionHandler {
    protected Context mContext;

    public CloudActionHandler(Context context) {
        mContext = context;
    }

    public abstract void execute();

    protected void startTaskList(final List<Task> tasks) {
        // An empty list posts nothing; a null list throws here.
        if (!tasks.isEmpty()) {
            Handler handler = new Handler(mContext.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CloudServiceHelper.startTaskList(tasks);
                }
            });
        }
    }
}
