/*
 * Saves a copy of a media item's content to a file on storage while a progress dialog is shown.
 * performSave shows the dialog and submits a SaveJob to the activity's thread pool; the job's
 * completion listener dismisses the dialog. SaveJob picks the output directory in its constructor,
 * on the calling thread. Its run method, on a pool thread, chooses a free SAVE_n file name with an
 * extension matching the item's MIME type, copies the bytes and asks the media scanner to index
 * the file. Results are reported by toasts posted back to the UI thread.
 */
package com.oppo.gallery3d.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.OppoEnvironment;
import com.oppo.gallery3d.util.Future;
import com.oppo.gallery3d.util.FutureListener;
import com.oppo.gallery3d.util.ThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ActionSaveHeper{
	
	private final GalleryActivity mActivity;
    private final ThreadPool mThreadPool;
	/**
	 * Replaced on each performSave call and dismissed from the job's completion listener.
	 */
	private  ProgressDialog mDialog;

	public ActionSaveHeper(GalleryActivity activity) {
		mActivity = activity;
		mThreadPool = mActivity.getThreadPool();
	}
    
	public void performSave(MediaItem item, String outDirectoryPath) {
		// The two flags make the dialog indeterminate and not cancelable, so only job completion
		// removes it.
		mDialog = ProgressDialog.show((Activity)mActivity, null,
				mActivity.getResources().getString(R.string.saving_image), true, false);
		mThreadPool.submit(new SaveJob(item,outDirectoryPath),
					new FutureListener<Void>() {
						public void onFutureDone(Future<Void> future) {
							mDialog.dismiss();
						}
					});
	}
	
	private class SaveJob implements ThreadPool.Job<Void> {
		private MediaItem mItem;
		private String mOutDirectoryPath;
		
        /**
         * Uses the given path if it already is a directory or can be created. Otherwise it tries
         * internal storage, then external storage, each with "/Download" appended. If that
         * directory cannot be made, the path stays null and run reports an error.
         */
        public SaveJob(MediaItem item, String outDirectoryPath) {
			super();
			mItem = item;
			if(outDirectoryPath != null) {
	            mOutDirectoryPath = outDirectoryPath;
				File directory = new File(mOutDirectoryPath);
				if(!directory.isDirectory() && !directory.mkdirs()){
					mOutDirectoryPath = null;
				}
			}
			
	        if(mOutDirectoryPath == null) {
				String root = OppoEnvironment.getInternalSdcard(mActivity.getAndroidContext());
				if(root == null)
					root = OppoEnvironment.getExternalSdcard(mActivity.getAndroidContext());
				mOutDirectoryPath = root + "/Download";
				File directory = new File(mOutDirectoryPath);
				if(!directory.isDirectory() && !directory.mkdirs()){
					mOutDirectoryPath = null;
				}
			}
		}


		@Override
		public Void run(ThreadPool.JobContext jc) {
			// Reached when no item was given or no directory could be prepared; shows the saving
			// error and writes nothing.
			if(mItem == null || mOutDirectoryPath == null){
				Log.e("ActionSaveHeper", "mItem or mOutDirectoryPath is null");
				showToast(((Activity)mActivity).getString(R.string.saving_error));
				return null;
			}
			FileOutputStream out = null;
			InputStream is = null;
			String filePath = null;
			Activity activity = (Activity) mActivity;
			try {
				is = activity.getContentResolver().openInputStream(mItem.getContentUri());
				// Probes SAVE_1, SAVE_2 and so on until a name is free. For example, if SAVE_1.jpg
				// and SAVE_2.jpg exist, the copy goes to SAVE_3.jpg.
				int i = 1;
				String postfix = getPostfix();
				filePath = mOutDirectoryPath + "/SAVE_"+i+postfix;
				String filename = null;
				while(true){
					if(new File(filePath).exists()){
						i++;
						filePath = mOutDirectoryPath + "/SAVE_"+i+postfix;
					} else {
						filename = filePath;
						break;
					}
				}
				out = new FileOutputStream(new File(filename));
				// Copies 1024 bytes at a time until read returns -1 at end of stream.
				byte[] bs = new byte[1024];
				while (true) {
					int c = is.read(bs);
					if (c == -1)
						break;
					out.write(bs, 0, c);
				}
				// Closed before the scan broadcast so that the file is complete when indexed; the
				// finally block closes the streams again and ignores errors.
				is.close();
				out.close();
               //add the save new file into data base
				Uri uri  =Uri.parse("file://"+filename);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(uri);
				activity.sendBroadcast(intent);
				
				showToast(activity.getString(R.string.save_complete,
						OppoEnvironment.transformPath(activity, filePath)));
			} catch (Exception e) {
				// Any failure, including while writing, shows the error toast and deletes the
				// partly written file if one exists.
				showToast(activity.getString(R.string.saving_error));
				//delete the saved file when save error 
				if(filePath != null)
				  if(new File(filePath).exists()){
					 new File(filePath).delete();
				    }
				e.printStackTrace();
			} finally {
				try {
					if (is != null) is.close();
				} catch (IOException ignored) {
				}
				try {
					if (out != null) out.close();
				} catch (IOException ignored) {
				}
			}
			
			return null;
		}
			
		/**
		 * Looks up the item's MIME type in a table of "extension,type" pairs separated by ';' and
		 * returns "." plus the extension of the first entry ending in that type. For example,
		 * image/png gives ".png", image/gif gives ".gif" rather than ".ifm", and an unknown type
		 * gives "".
		 */
		private String getPostfix(){
			String mimeType = mItem.getMimeType();
			String mimeTypeMap = "jpg,image/jpeg;png,image/png;gif,image/gif;bmp,image/bmp;cal,image/x-cals;cod,image/cis-cod;dcx,image/x-dcx;eri,image/x-eri;fh4,image/x-freehand;fh5,image/x-freehand;fhc,image/x-freehand;fif,image/fif;fpx,image/x-fpx;ief,image/ief;ifm,image/gif;ifs,image/ifs;j2k,image/j2k;mil,image/x-cals;nbmp,image/nbmp;nokia-op-logo,image/vnd.nok-oplogo-color;pbm,image/x-portable-bitmap;pcx,image/x-pcx;pda,image/x-pda;pgm,image/x-portable-graymap;pict,image/x-pict;pnm,image/x-portable-anymap;ppm,image/x-portable-pixmap;qti,image/x-quicktime;qtif,image/x-quicktime;ras,image/x-cmu-raster;rf,image/vnd.rn-realflash;rgb,image/x-rgb;rp,image/vnd.rn-realpix;si6,image/si6;si7,image/vnd.stiwap.sis;si9,image/vnd.lgtwap.sis;svf,image/vnd;svg,image/svg-xml;svh,image/svh;tif,image/tiff;tiff,image/tiff;toy,image/toy;wbmp,image/vnd.wap.wbmp;wi,image/wavelet;wpng,image/x-up-wpng;xbm,image/x-xbitmap;xpm,image/x-xpixmap;xwd,image/x-xwindowdump";
			String[] mimeTypeMaps = mimeTypeMap.split(";");
			for(String str: mimeTypeMaps) {
				if(str.endsWith(mimeType)) {
					return "." + str.split(",")[0];
				}
			}
			return "";
		}
			
	}
	/**
	 * The job runs on a pool thread, so the toast is posted to the activity's UI thread.
	 */
	private void showToast(final String str) {
		((Activity) mActivity).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText((Activity) mActivity, str, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}
}
