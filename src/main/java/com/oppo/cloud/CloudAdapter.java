/*
 * Feeds a list view with cloud upload and download tasks, binding each row's name, sizes, percent,
 * status, thumbnail and start or pause button. setData replaces the task list and restarts the
 * shared thumbnail loader; scrolling stops the loader and an idle list starts it again. A
 * NetHelper listener keeps mNetEnable current, and the start button is refused with a toast while
 * it is false. Button clicks find their task through the position stored on the button, call
 * CloudServiceHelper, record a user action and then notify the optional operation listener.
 */
package com.oppo.cloud;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nearme.cs.CloudServiceHelper;
import com.nearme.cs.DownloadTask;
import com.nearme.cs.Task;
import com.nearme.cs.UploadTask;
import com.oppo.cloud.cloudthumbnail.AsyncThumbnailLoader;
import com.oppo.cloud.cloudthumbnail.IThumbLoaderListener;
import com.oppo.cloud.cloudthumbnail.ImageThumbnailLoaderListener;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.gallery3d.util.NetHelper;

import java.io.File;
import java.util.ArrayList;

public class CloudAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
    private static final String TAG = "CloudAdapter";
    private IThumbLoaderListener mLoadListener;
    private ArrayList<Task> mTasks;
    private Context mContext;
    private Toast mToast;
    /**
     * False until the NetHelper listener reports state 1 or 2.
     */
    private boolean mNetEnable = false;
    /**
     * Main-thread handler, so the toast is shown on the UI thread wherever it is posted from.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mToastMsg;
    /**
     * Reuses one Toast and sets its text on each run, so a new message replaces the shown one; the
     * text is read from mToastMsg when the runnable runs, not when it was posted.
     */
    private Runnable mToastRunnable = new Runnable() {
        @Override
        public void run() {
            if (mToast == null) {
                mToast = Toast.makeText(mContext, mToastMsg, Toast.LENGTH_SHORT);
            }
            mToast.setText(mToastMsg);
            mToast.show();
        }
    };
    private AsyncThumbnailLoader mAsyncThumbnailLoader;

    public CloudAdapter(Context context) {
        mContext = context;
        mNetHelper = new NetHelper(mContext);
        // mNetStateListener is declared further down, but all field initializers run before the
        // constructor body, so it is already set when registered here.
        mNetHelper.addNetStateListener(mNetStateListener);
        mNetHelper.resume();
        
        mAsyncThumbnailLoader = AsyncThumbnailLoader.getInstance();
        mLoadListener = new ImageThumbnailLoaderListener(mContext);
    }
    
    public AsyncThumbnailLoader getAsyncThumbnailLoader() {
        Debugger.v(TAG, "getAsyncThumbnailLoader");
        return mAsyncThumbnailLoader;
    }

    /**
     * Keeps the caller's list and restarts the loader, which a scroll may have stopped.
     */
    public void setData(ArrayList<Task> tasks) {
        mTasks = tasks;
        mAsyncThumbnailLoader.start();
        notifyDataSetChanged();
    }
    
    private NetHelper.NetStateListener mNetStateListener = new NetHelper.NetStateListener() {
        
        @Override
        public void onStateChange(int state) {
            // states 1 and 2 mean a connection is available
            if(state == 1 || state == 2) {
                Debugger.v(TAG, "isConnected");
                mNetEnable = true;
            } else {
                Debugger.v(TAG, "not isConnected");
                mNetEnable = false;
            }
        }
    };
    private NetHelper mNetHelper;
    private onOperationListener mOperationListener;
    
    public void setOperationListener(onOperationListener l) {
        this.mOperationListener = l;
    }
    
    private void notifyOperationListener() {
        if (mOperationListener != null) {
            mOperationListener.onOperation();
        }
    }
    
    public NetHelper getNetHelper() {
        return mNetHelper;
    }

    /**
     * A null list gives zero rows; getItem also returns null then.
     */
    public int getCount() {
        return mTasks == null ? 0 : mTasks.size();
    }

    public Object getItem(int pos) {
        return mTasks == null ? null : mTasks.get(pos);
    }

    public long getItemId(int pos) {
        return pos;
    }
    
    /**
     * Zero bytes are shown as "--"; any other size goes through the platform file size formatter.
     */
    private String toBKMG(long size) {
        return size == 0 ? "--" : Formatter.formatFileSize(mContext, size);
    }

    /**
     * A new row gets its holder and one click listener shared by both buttons; recycled rows are
     * only rebound, with the current position put on the buttons through holder.setTag.
     */
    public View getView(int pos, View v, ViewGroup parent) {
        if (v == null) {
            LayoutInflater mInflater = LayoutInflater.from(mContext);
            v = mInflater.inflate(R.layout.updown_load_list_item, null);
            ViewHolder holder = new ViewHolder();
            holder.image_thumb = (ImageView) v.findViewById(R.id.image_thumb);
            holder.icon = (ImageView) v.findViewById(R.id.icon);
            holder.imageName = (TextView) v.findViewById(R.id.image_name_view);
            holder.offSize = (TextView) v.findViewById(R.id.offset_size_view);
            holder.totalSize = (TextView) v.findViewById(R.id.total_size_view);
            holder.progressView = (TextView) v.findViewById(R.id.progress_view);
            holder.startBtn = (ImageButton) v.findViewById(R.id.start_btn);
            holder.pauseBtn = (ImageButton) v.findViewById(R.id.pause_btn);
            holder.status = (TextView) v.findViewById(R.id.status_view);
            v.setTag(holder);
            View.OnClickListener listener = new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The position comes from the clicked button's tag, which every bind rewrites,
                    // so a recycled row acts on the task it now shows.
                    int position = (Integer) v.getTag();
                    Object object = getItem(position);
                    switch (v.getId()) {
                    case R.id.pause_btn:
                        if (object != null) {
                            Task task = (Task) object;
                            Debugger.d(TAG, "pasue_btn_pressed : " + task.getTaskId());
                            CloudServiceHelper.pauseTask(task.getTaskId());
                            CloudUserActionStatistics.addUserAction(mContext, 200080007);
                        }
                        break;
                    case R.id.start_btn:
                        if (!mNetEnable) {
                            mToastMsg = mContext.getString(R.string.network_error);
                            // Removing pending posts first means rapid taps while offline queue
                            // one toast, not several.
                            mMainHandler.removeCallbacks(mToastRunnable);
                            mMainHandler.post(mToastRunnable);
                            break;
                        }
                        if (object != null) {
                            Task task = (Task) object;
                            CloudServiceHelper.startTask(task.getTaskId());
                            CloudUserActionStatistics.addUserAction(mContext, 200080008);
                        }
                        break;
                    default:
                        break;
                    }
                    // Runs after every click, including an offline refusal.
                    notifyOperationListener();
                }
            };
            holder.startBtn.setOnClickListener(listener);
            holder.pauseBtn.setOnClickListener(listener);
        }
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.setTag(pos);
        Object object = getItem(pos);
        // getItem returns null only for a null list or a null entry; the row is then not bound and
        // null is returned.
        if (object == null) {
            return null;
        }
        Task task = (Task) object;
        if (task instanceof UploadTask) {
            holder.isUp = true;
        } else {
            holder.isUp = false;
        }
        holder.imageName.setText(task.getFileName());
        holder.offSize.setText(toBKMG(task.getOffset()));
        holder.totalSize.setText(toBKMG(task.getSize()));
        // Integer math truncates: offset 999 of size 1000 gives 99. A size of 0 or less keeps 0
        // and avoids dividing by zero.
        int percent = 0;
        if (task.getSize() > 0) {
            percent = (int) (task.getOffset() * 100 / task.getSize());
        }
        holder.progressView.setText(String.valueOf(percent) + "%");
        // finished small uploads are shown as complete
        if (task instanceof UploadTask
                && task.getCurrentState() == Task.STATE_TASK_DONE) {
            // 100 * 1024 = 102400 bytes: a finished upload of that size or less is shown as full
            // size and 100% whatever offset it reports.
            if (task.getSize() <= 100 * 1024) {
                holder.offSize.setText(toBKMG(task.getSize()));
                holder.totalSize.setText(toBKMG(task.getSize()));
                holder.progressView.setText("100%");
                Debugger.d(TAG, "the file size < 100K, then set offset to the size");
            }
        }
        String path = task.getLocalPath();
        ImageView thumbView = holder.image_thumb;
        // The image view's tag holds the path bound last time; it is handed to the loader as
        // oldPath before the tag is set to the new path.
        Object tag = thumbView.getTag();
        String oldPath = null;
        if (tag != null) {
            oldPath = (String)tag;
        }
        thumbView.setTag(path);
        
        Drawable drawable = null;
        // Uploads show the local file's thumbnail, or the deleted icon if the file is gone.
        // Downloads load a thumbnail only when done and at 100%, and otherwise show the plain file
        // icon. Other task types keep whatever image the row had.
        if (task instanceof UploadTask) {
            if (!checkPathValid(path)) {
                drawable = mContext.getResources().getDrawable(R.drawable.file_image_icon_deleted);
                thumbView.setImageDrawable(drawable);
            } else {
                mAsyncThumbnailLoader.load(path, oldPath, thumbView, mLoadListener);
            }
        } else if (task instanceof DownloadTask) {
            if (task.getCurrentState() == Task.STATE_TASK_DONE && percent == 100) {
                if (!checkPathValid(path)) {
                    drawable = mContext.getResources().getDrawable(R.drawable.file_image_icon_deleted);
                    thumbView.setImageDrawable(drawable);
                } else {
                    mAsyncThumbnailLoader.load(path, oldPath, thumbView, mLoadListener);
                }
            } else {
                drawable = mContext.getResources().getDrawable(R.drawable.file_image_icon);
                thumbView.setImageDrawable(drawable);
            }
        }
        int state = task.getCurrentState();
        holder.refresh(state, task);
        return v;
    }

    /**
     * Any exception, such as a null path rejected by File, counts as missing.
     */
    private boolean checkPathValid(String path) {
        boolean exsits = false;
        try {
            File f = new File(path);
            if (f.exists()) {
                exsits = true;
            }
        } catch (Exception e) {
        }
        return exsits;
    }

    /**
     * Stored as the row view's tag so getView finds the child views without searching again.
     */
    private final class ViewHolder {
        ImageView icon;
        ImageView image_thumb;
        TextView imageName;
        TextView offSize;
        TextView totalSize;
        TextView progressView;
        TextView status;
        ImageButton startBtn;
        ImageButton pauseBtn;
        ImageView downIcon;
        /**
         * Chooses the upload or download icon, and the transfer status text, in refresh.
         */
        boolean isUp = true;

        /**
         * Pause shows only while transferring and start only while paused; an unknown state leaves
         * the text and buttons from the row's previous use.
         */
        void refresh(int state, Task task) {
            icon.setImageResource(isUp ? R.drawable.list_item_upload_icon
                    : R.drawable.list_item_download_icon);
            switch (state) {
            case Task.STATE_TASK_PENDING:
                status.setText(R.string.status_pending);
                startBtn.setVisibility(View.GONE);
                pauseBtn.setVisibility(View.GONE);
                break;
            case Task.STATE_TASK_TRANSACTION:
                if(isUp) {
                    // An upload whose offset has reached its size shows the verify status instead
                    // of uploading.
                    if (task.getOffset() >= task.getSize()) {
                        status.setText(R.string.status_verify);
                    } else {
                        status.setText(R.string.status_upload);
                    }
                } else {
                    status.setText(R.string.status_download);
                }
                startBtn.setVisibility(View.GONE);
                pauseBtn.setVisibility(View.VISIBLE);
                break;
            case Task.STATE_TASK_TRANSACTION_PAUSE:
                status.setText(R.string.status_pause);
                startBtn.setVisibility(View.VISIBLE);
                pauseBtn.setVisibility(View.GONE);
                break;
            case Task.STATE_TASK_TRANSACTION_FAILED:
                status.setText(R.string.status_fail);
                startBtn.setVisibility(View.GONE);
                pauseBtn.setVisibility(View.GONE);
                break;
            case Task.STATE_TASK_DONE:
                status.setText(R.string.status_done);
                startBtn.setVisibility(View.GONE);
                pauseBtn.setVisibility(View.GONE);
                break;

            default:
                break;
            }
        }

        /**
         * Boxed position read back by the click listener.
         */
        void setTag(int pos) {
            startBtn.setTag(Integer.valueOf(pos));
            pauseBtn.setTag(Integer.valueOf(pos));
        }
    }

    public static interface onOperationListener {
        void onOperation();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Thumbnails load only while the list is at rest; any scrolling state stops the loader.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            mAsyncThumbnailLoader.start();
        } else {
            mAsyncThumbnailLoader.stop();
        }
    }
}
