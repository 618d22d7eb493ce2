/*
 * Turns either a gallery selection or one file path into a list of upload targets and starts the
 * upload through ServiceHelper. Each static extracted method builds a one-shot instance and calls
 * execute, which gathers the list and then picks the fixed or free target-album path from the
 * helper's flags. A logged-in user uploading an album set, or uploading to a fixed target album,
 * uploads directly after the network check. Otherwise a wait-confirm job is queued and an activity
 * is started with request code 10001; the host activity must pass that result back to
 * ServiceHelper to run or cancel the job.
 */
package com.oppo.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nearme.ocloud.account.OcloudAccountAgent;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.app.OppoNetworkChecker;
import com.oppo.gallery3d.data.DataManager;
import com.oppo.gallery3d.data.LocalAlbum;
import com.oppo.gallery3d.data.LocalImage;
import com.oppo.gallery3d.data.MediaObject;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.ui.SelectionManager;
import com.oppo.gallery3d.util.Debugger;

import java.util.ArrayList;
import java.util.Iterator;

public class UploadMenuSlicer {
    private static final String TAG = "UploadMenuSlicer";
    private final ServiceHelper mServiceHelper;
    private SelectionManager mSelectionManager;
    private final Context mContext;
    private String mFileString;
    /**
     * Only the selection constructor sets this; getFileList, its only reader, runs only when a
     * selection manager exists.
     */
    private DataManager mDataManager;



    /**
     * Selection entry point: the activity supplies the data manager and the service helper.
     */
    public static void extracted(GalleryActivity activity, SelectionManager selectionManager) {
        UploadMenuSlicer slicer = new UploadMenuSlicer(activity, selectionManager);
        slicer.execute();
    }

    /**
     * Single-file entry point: the helper is passed in, and no data manager is needed.
     */
    public static void extracted(GalleryActivity act, ServiceHelper serviceHelper, String file) {
        UploadMenuSlicer slicer = new UploadMenuSlicer(act, serviceHelper, file);
        slicer.execute();
    }

    private UploadMenuSlicer(GalleryActivity activity, ServiceHelper serviceHelper, String fileString) {
        mFileString = fileString;
        mSelectionManager = null;
        mContext = activity.getAndroidContext();
        mServiceHelper = serviceHelper;
    }

    private UploadMenuSlicer(GalleryActivity activity, SelectionManager selectionManager) {
        mFileString = null;
        mSelectionManager = selectionManager;
        mContext = activity.getAndroidContext();
        this.mDataManager = activity.getDataManager();
        this.mServiceHelper = activity.getServiceHelper();
    }

    /**
     * A selection takes precedence over a file path, and with neither nothing happens. The list
     * can still be null or empty here, which both deal methods treat as nothing to upload.
     */
    private void execute() {
        ArrayList<String> files = null;
        if (this.mSelectionManager != null) {
            files = getFileList();
        } else if (this.mFileString != null) {
            files = new ArrayList<String>();
            files.add(this.mFileString);
        } else {
            return;
        }
        
        if (mServiceHelper.isChooseUpload() && mServiceHelper.isFixedTargetAlbum()) {
            dealFixedTargetAlbum(files);
        } else {
            dealNotFixedTargetAlbum(files);
        }
        
    }

    /**
     * For an album set, keeps the path strings of local albums; otherwise keeps local image file
     * paths, dropping null paths and any ending in .mpo in any letter case. For example, selecting
     * a.jpg and B.MPO gives [a.jpg]. Objects of other types are skipped, and the method returns
     * null when nothing is selected.
     */
    private ArrayList<String> getFileList() {
        ArrayList<String> uris = null;
        ArrayList<Path> list = this.mSelectionManager.getSelected(false);
        if (list != null && list.size() > 0) {
            uris = new ArrayList<String>();
            boolean isAlbumSet = this.mSelectionManager.isAlbumSet();
            if (isAlbumSet) {
                Iterator<Path> iterator = list.iterator();
                while (iterator.hasNext()) {
                    Path p = iterator.next();
                    MediaObject object = this.mDataManager.getMediaObject(p);
                    if ((object instanceof LocalAlbum)) {
                        uris.add(p.toString());
                    }
                }
            } else {
                Iterator<Path> iterator = list.iterator();
                while (iterator.hasNext()) {
                    Path p = iterator.next();
                    MediaObject object = this.mDataManager.getMediaObject(p);
                    if ((object instanceof LocalImage)) {
                        String file = ((LocalImage) object).filePath;
                        // MPO files are not uploaded
                        if ((file == null) || file.toLowerCase().endsWith(".mpo")) {
                            Debugger.d(TAG, "getFileList ignore:" + file);
                        } else {
                            uris.add(file);
                        }
                    }
                }
            }
        }
        return uris;
    }
    
    private void dealNotFixedTargetAlbum(final ArrayList<String> fileList) {
        Debugger.d(TAG, "dealNotFixedTargetAlbum: ");
        if (fileList == null || fileList.isEmpty()) {
            return;
        }
        // A single file has no selection manager, so it counts as not an album set and gets upload
        // kind 2.
        boolean isAlbumSet = (this.mSelectionManager == null) ? false : this.mSelectionManager.isAlbumSet();
        final int uploadKind = (isAlbumSet ? 3 : 2);

        // For an album set, a logged-in user uploads directly once the network check runs the
        // callback; without login the job waits for the upload screen's result.
        if (isAlbumSet) {
            if (OcloudAccountAgent.isLogin(this.mContext)) {
                OppoNetworkChecker.connect(this.mContext, new Runnable() {
                        
                        @Override
                        public void run() {
                            mServiceHelper.uploadFile(uploadKind, fileList); 
                        }
                    });
            } else {
                // The context is cast to Activity to start the screen, so the caller must supply
                // an activity.
                mServiceHelper.addWaitConfirmJob(uploadKind, fileList);
                Intent intent = new Intent("com.oppo.gallery3d.upload");
                // Always false here, because this branch runs only for an album set.
                intent.putExtra("choose-upload-target-album", !isAlbumSet);
                intent.setType("*/*"); 
                ((Activity) this.mContext).startActivityForResult(intent, 10001);
            }
        } else {
            // The job is queued before any screen opens, so the result handler can find it to
            // execute or cancel.
            mServiceHelper.addWaitConfirmJob(uploadKind, fileList);
            // Only let a logged-in user choose the target album directly
            if (OcloudAccountAgent.isLogin(this.mContext)) {
               
                // A logged-in user goes to the target-album chooser after the network check; a
                // user who is not logged in goes to the upload screen with album choice enabled.
                OppoNetworkChecker.connect(this.mContext, new Runnable() {
                        
                        @Override
                        public void run() {
                            Intent intent = new Intent("com.oppo.gallery3d.chooseuploadtargetalbum");
                            intent.putExtra("choose-upload-target-album", !isAlbumSet);
                            intent.setType("*/*"); 
                            ((Activity) mContext).startActivityForResult(intent, 10001);
                            
                        }
                    });
            } else {
               
                Intent intent = new Intent("com.oppo.gallery3d.upload");
                intent.putExtra("choose-upload-target-album", !isAlbumSet);
                intent.setType("*/*"); 
                ((Activity) mContext).startActivityForResult(intent, 10001);
            }
        }

     
    }
    
    /**
     * Used when the helper reports a fixed target album, so no album chooser is offered; only the
     * login state decides between a direct upload and a queued job with the upload screen.
     */
    private void dealFixedTargetAlbum(final ArrayList<String> fileList) {
        Debugger.d(TAG, "dealFixedTargetAlbum: ");
        if (fileList == null || fileList.isEmpty()) {
            return;
        }
        boolean isAlbumSet = this.mSelectionManager.isAlbumSet();
        final int uploadKind = isAlbumSet ? 3 : 2;
        if (OcloudAccountAgent.isLogin(this.mContext)) {
            OppoNetworkChecker.connect(this.mContext, new Runnable() {
                    
                    @Override
                    public void run() {
                        mServiceHelper.uploadFile(uploadKind, fileList);
                    }
                });
        } else {
            mServiceHelper.addWaitConfirmJob(uploadKind, fileList);
            Intent intent = new Intent("com.oppo.gallery3d.upload");
            // Album choice is switched off because the target album is fixed.
            intent.putExtra("choose-upload-target-album", false);
            intent.setType("*/*"); 
            ((Activity) this.mContext).startActivityForResult(intent, 10001);
        }
    }
}
