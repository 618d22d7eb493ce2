/*
 * Downloads one remote file into a local temporary path and reports progress and status to a
 * listener, as a task that can be saved to and restored from a task database. The constructors set
 * the mode fields and two saved data strings: mData1 holds a mode code, and mData2 holds a file
 * type or a '|'-joined source list. The cursor constructor rebuilds the mode from those strings
 * through initFromDB. run holds the shared running-task lock, checks the local file against the
 * saved offset in initFileOffset, then passes through runTask, downloadFileFromServer (which
 * queries download info) and startDownloading (which writes the file with FileDownload). detect
 * then sets the final state, renames the finished temporary file and notifies the listener.
 */
package com.baidu.pcs;

import android.database.Cursor;

import com.baidu.pcs.amazon.FileDownload;
import com.baidu.pcs.common.tools.CloudDebugger;
import com.baidu.pcs.file.BaiduPCSFileTaskListener;
import com.baidu.pcs.file.BaiduPCSTaskDBManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The class for file task which is used for downloading files from Baidu CloudStorage. 
 * 
 * The class extends from BaiduPCSFileTransferTask class. 
 */
public class BaiduPCSFileDownloadTask extends BaiduPCSFileTransferTask {

	private static final String TAG = "DownloadTask";
	private static final String CONTENT_LENGTH =  "Content-Length";//根据响应获取内容长度
	private static final String KEY_RANGE = "RANGE";
    private static final String ACCESS_READ_WRITE = "rw";

	private static final String SPLIT_FILE = "/";
	private static final int  MAX_PIECE_SIZE = 50 * 1024;

	// value for task method
	private static final String VALUE_METHOD = "download";
	private static final String VALUE_METHOD_STREAMING = "streaming";
	private static final String VALUE_METHOD_BATCH_DOWNLOAD = "batchdownload"; 

	// values for downloading using streaming
	private static final String MS_COMMAND = "stream";
	private static final String MF_COMMAND = "file";
	private static final String KEY_TYPE = "type";
	
	private boolean mIsStream = false;
	
	/* the key for unzipping a batch */
	private static final String KEY_ZIP_NAME = "zipname";
	private static final String KEY_ZIP_CONTENT = "zipcontent";
	
	private boolean mBatchDownload = false;
	private String mFileType = "";

	/**
	 * Mode codes saved in mData1 and read back by initFromDB: "3" normal, "1" streaming, "2"
	 * typed, "0" batch.
	 */
	private static final String UPLOAD_STRING = "1";
	private static final String UPLOAD_TYPE = "2";
	private static final String UPLOAD_NORMAL = "3";
	private static final String UPLOAD_BATCH = "0";

	/**
	 * Remote paths of a batch; joined with '|' into mData2 and split back by initFromDB.
	 */
	private List<String> mBatchSources = new ArrayList<String>();

	/**
	 * When true, run does not short-circuit a task in state 110, and detect skips its final
	 * notifyStatus call.
	 */
	private boolean mNeedUnzip = false;
	
	/**
	 * Restores a download task from a database row. 
	 * @param cursor
	 */
	public BaiduPCSFileDownloadTask(Cursor cursor) {
		super(cursor);
		mType = 1;
		// The offset restored from the row is kept as mOrignalOffset so initFileOffset can compare
		// it with the local file length.
		mOrignalOffset = mOffset;
		initFromDB();
	}
	
	/**
	 * Normal download task. 
	 * 
	 * @param localpath
	 * local file path for storing the downloaded file. 
	 * 
	 * @param remotepath
	 * remote file path on BaiduPCS.  
	 * 
	 * @param fileTaskListener
	 * file task listener for get the update status of task.
	 */
	public BaiduPCSFileDownloadTask(String localpath, String remotepath, 
			BaiduPCSFileTaskListener fileTaskListener) {
		// The local path gets the temporary suffix, so /sdcard/a.jpg becomes /sdcard/a.jpg.tmp;
		// detect strips it again after a successful download.
		super(BaiduPCSFileHelper.createTempPath(localpath), remotepath);
		mFileTaskListener = fileTaskListener;
		mType = 1;
		mOrignalOffset = mOffset;
		mIsStream = false;
		mBatchDownload = false;
		mFileType = "";
		// A restored task with code "3" matches none of initFromDB's branches and keeps the
		// normal-mode field values.
		mData1 = UPLOAD_NORMAL;
		mData2 = "";	
	}

	/**
	 * Downloading task for streaming or for a given file type. 
	 * 
	 * @param localpath
	 * @param remotepath
	 * @param isStream
	 * @param fileType
	 * @param fileTaskListener
	 */
	public BaiduPCSFileDownloadTask(String localpath, String remotepath,
			boolean isStream, String fileType, 
			BaiduPCSFileTaskListener fileTaskListener) {
		// Unlike the normal constructor, this one uses the local path as given, without the
		// temporary suffix.
		super(localpath, remotepath);
		mFileTaskListener = fileTaskListener;
		mType = 1;
		mOrignalOffset = mOffset;

		mIsStream = isStream;
		mFileType = fileType;
		mBatchDownload = false;
		if(isStream) {
			mData1 = UPLOAD_STRING;
			mData2 = "";
		} else {
			// With a null or empty type, mData1 and mData2 are not assigned here.
			if(fileType == null || "".equalsIgnoreCase(fileType)) {
				// normal way
			} else {
				mData1 = UPLOAD_TYPE;
				mData2 = fileType;
			}
		}
	}

	/**
	 * Batch download tasks. 
	 * @param localPath
	 * @param batchSources
	 * @param fileTaskListener
	 */
	@Deprecated
	public BaiduPCSFileDownloadTask(String localPath,
			List<String> batchSources, 
			BaiduPCSFileTaskListener fileTaskListener) {
		super(localPath, "batch download");
		mFileTaskListener = fileTaskListener;
		mType = 1;
		mOrignalOffset = mOffset;
		mIsStream = false;
		mFileType = "";
		mBatchDownload = true;
		mBatchSources = batchSources;
		mData1 = UPLOAD_BATCH;
		
		// construct data in the db, the data in the is like data1|data2|
		StringBuffer sb = new StringBuffer();
		// Example: sources [/a, /b] build "/a|/b|", and the trailing '|' is cut, giving "/a|/b".
		if(batchSources != null && !batchSources.isEmpty()) {
			Iterator<String> iter = batchSources.iterator();
			while(iter.hasNext()) {
				sb.append(iter.next());
				sb.append("|");
			}
			String data = sb.substring(0, sb.length() - 1);
			mData2 = data;
		} else {
			// error batch sources is  null or empty.
			mData2 = "";
		}
	}

	/**
	 * Same as the batch constructor, but also records whether the result needs unzipping.
	 */
	@Deprecated
	public BaiduPCSFileDownloadTask(String localPath,
			List<String> batchSources, 
			BaiduPCSFileTaskListener fileTaskListener, boolean needUnzip) {
		this(localPath, batchSources, fileTaskListener);
		mNeedUnzip = needUnzip;
	}
	
	@Override
	protected void remove() {
		CloudDebugger.i(TAG, "remove delete file " + mSize);
		// The keep-or-delete decision uses the state as it is before super.remove() runs. A file
		// is kept only when the task is done and the file's length reaches mSize.
		boolean needRemove = false;
		File file = new File(mLocalPath);
		if(file.exists()) {
			// keep a completed and fully downloaded file
			if(STATE_TASK_DONE == getCurrentState() && file.length() >= mSize) {
			} else {
				needRemove = true;
			}
		}
		
		super.remove();
		if(needRemove) {
			if(!file.delete()) {
				CloudDebugger.e(TAG, "delete file failed");
			}
		}
	}

	/**
	 * Returns false only when loadFileSuccess rejects the path, meaning it is empty or lies on
	 * unmounted external storage. Otherwise it makes the resume point match the disk. If the file
	 * exists with a length other than mOrignalOffset, it is deleted and both offsets reset to 0;
	 * for example, a 4096-byte file with a saved offset of 8192. A missing file with a non-zero
	 * offset also resets them.
	 */
	private boolean initFileOffset() {
		CloudDebugger.i(TAG, "initFileOffset ");
		boolean result = true;
		if(!BaiduPCSFileHelper.loadFileSuccess(mLocalPath)) {
			result = false;
		} else {
			boolean needReset = false;
			File file = new File(mLocalPath);
			if(file.exists()) {
				long length = file.length();
				CloudDebugger.i(TAG, "initFileOffset  file length:" 
						+ length + " :orignalOffset" + mOrignalOffset + " size: " + mSize);

				if(length != mOrignalOffset) {
					CloudDebugger.i(TAG, "initFileOffset  file reset");
					boolean isSuccess = file.delete();
					if(!isSuccess) {
						CloudDebugger.i(TAG, "initFileOffset  delete file failed file is " + mLocalPath);
					}
					needReset = true;
				}
			} else {
				if(mOrignalOffset != 0) {
					CloudDebugger.i(TAG, "initFileOffset  file does not exist orignalOffset: " + mOrignalOffset);
					needReset = true;
				}
			}

			if(needReset) {
				CloudDebugger.i(TAG, "initFileOffset  reset to initial ");
				mOrignalOffset = 0;
				mOffset = 0;
			}
		}
		return result;
	}

	/**
	 * Rebuilds the mode fields from mData1 and mData2. For a batch, mData2 is split on an escaped
	 * '|' because split takes a regex, and empty pieces are skipped, so "/a||/b" yields [/a, /b].
	 */
	private void initFromDB() {

		if(mData1 != null) {
			if(UPLOAD_BATCH.equalsIgnoreCase(mData1)) {
				mBatchDownload = true;
				if(mData2 != null && !"".equalsIgnoreCase(mData2)) {
					String[] array = mData2.split("\\|");
					for(String path : array) {
						if(path == null) break;
						if(!"".equalsIgnoreCase(path)) {
							mBatchSources.add(path);
						}
					}
				}

			} else if(UPLOAD_STRING.equalsIgnoreCase(mData1)) {
				mBatchDownload = false;
				mIsStream = true;
				mFileType = "";
			} else if(UPLOAD_TYPE.equalsIgnoreCase(mData1)) {
				mBatchDownload = false;
				mIsStream = false;
				mFileType = mData2;
			}
		}
	}

	@Override
	public void run() {
		try {
			mRunningTaskLock.lock();
			mIsCancelledTask = false;
			// When more than one task is counted as running or waiting, this call does nothing
			// except the cleanup in the finally block.
			if(mRunningOrWaitingTasks.get() > 1) {

			} else if(110 == mCurrentState && !mNeedUnzip) {
				notifyStatus(0, null);
			} else {
				CloudDebugger.i(TAG, "downloadFile----run start: batchDownload:" 
					+ mBatchDownload + " isStream:" + mIsStream 
					+ " fileType:" + mFileType + " batchSources" + mBatchSources.toString());
				// Resume from the current offset; initFileOffset may still reset it to 0.
				mOrignalOffset = mOffset;
				if(!initFileOffset()) {
					setTaskState(STATE_TASK_TRANSACTION_FAILED);
					notifyStatus(31067, "Load file failed");
				} else if(!mIsPause) {
					runTask();
				}
			}
		} catch (Exception e) {
			CloudDebugger.e(TAG, "downloadFile----run exception:" + e.getMessage());
			setTaskState(STATE_TASK_TRANSACTION_FAILED);
			// Any exception marks the transaction failed and reports code 39008 with the exception
			// message.
			notifyStatus(39008, e.getMessage());
		} finally {
			CloudDebugger.i(TAG, " mRunningOrWaitingTasks is " + mRunningOrWaitingTasks);
			// The counter decrement and the unlock run on every path, including the early no-op
			// and the exception path.
			mRunningOrWaitingTasks.getAndDecrement();
			mIsCancelledTask = false;
			mRunningTaskLock.unlock();
		}
		CloudDebugger.i(TAG, "downloadFile----run end");
	}

	// marks the task as running and starts the download
	private void runTask() {
		setTaskState(STATE_TASK_TRANSACTION);
		notifyStatus(0, "task begin running"); // notify user that it is running
		downloadFile(mRemotePath,mLocalPath);
	}

	private BaiduPCSActionInfo.PCSSimplefiedResponse downloadFile(String source, String target) {
		BaiduPCSActionInfo.PCSSimplefiedResponse ret = null;
		ret = downloadFileFromServer(source, target);
		return ret;
	}

	private BaiduPCSActionInfo.PCSSimplefiedResponse downloadFileFromServer(String source, String target) {
		BaiduPCSActionInfo.PCSSimplefiedResponse ret = null;
		if (source == null || target == null || source.length() <= 0 || target.length() <= 0) {
		} else {
			
			String gallery = null;
			String fileName = null;
			// Removes a fixed app-folder prefix by its length. The first segment left becomes the
			// gallery and the rest becomes the file name; for example, prefix + "trip/day1/a.jpg"
			// gives gallery "trip" and fileName "day1/a.jpg".
			String path = source.substring("/apps/NearMe网盘/".length());
			if (path != null){
				int index = path.indexOf('/');
				if (index >= 0){
					
					fileName = path.substring(index+1);
					gallery = path.substring(0, index);

					CloudDebugger.i(TAG, 
							"downloadFileFromServer fileName = " + fileName + ", gallery = " + gallery);
				}
			}
			
			// Without both parts, no request is made and an empty response is returned.
			if (fileName != null && fileName.length() > 0 && gallery != null && gallery.length() > 0){
				PCSQueryDownload mPCSDownload = new PCSQueryDownload();
				mPCSDownload.setAccessToken(getAccessToken());
				BaiduPCSActionInfo.DownloadInfoResponse info = mPCSDownload.info(fileName, gallery, 1, 0);
				
				setFileName(info.fileName);
				
				// If a resumed offset already equals the known size, for example offset 1000 with
				// size 1000, the task is marked done without downloading. Any other offset only
				// logs and continues to startDownloading.
				if (0 != mSize && 0 != mOrignalOffset){
					if (mOrignalOffset < mSize){
						CloudDebugger.i(TAG, 
								"downloadFileFromServer orignalOffset:" + mOrignalOffset 
								+ " size:" + mSize);  
					} else if (mOrignalOffset == mSize && mOrignalOffset > 0){
						CloudDebugger.i(TAG, 
								"downloadFileFromServer end of file:" + mOrignalOffset 
								+ " size:" + mSize);
						setTaskState(STATE_TASK_DONE);
						notifyStatus(0, "end of file");
						ret = new BaiduPCSActionInfo.PCSSimplefiedResponse();
						return ret;
					}
				}
				ret = startDownloading(info, target);
			}
		}
		// Callers always receive a non-null response.
		if (ret == null){
			ret = new BaiduPCSActionInfo.PCSSimplefiedResponse();
		}

		CloudDebugger.i(TAG, "downloadFileFromServer end");
		return ret;
	}

	private BaiduPCSActionInfo.PCSDownloadResponse doDownloadFile(final BaiduPCSActionInfo.DownloadInfoResponse response,File file){
		CloudDebugger.i(TAG, "doDownloadFile fileName = " + response.fileName);
		
			// A new FileDownload is stored in mFileDownload on each call. Each progress callback
			// reports bytes transferred against the size from the info response.
			mFileDownload = new FileDownload();
			BaiduPCSActionInfo.PCSDownloadResponse ret = mFileDownload.download(file, response,
					new FileDownload.ProgressChangeListener() {

						@Override
						public void onProgressChanged(long bytesTransferred) {
							notifyProgress(bytesTransferred, response.fileSize);

						}
					});
			return ret;		
	}
	
	private BaiduPCSActionInfo.PCSSimplefiedResponse startDownloading(BaiduPCSActionInfo.DownloadInfoResponse info,
			String target) {
		CloudDebugger.i(TAG, " mRunningOrWaitingTasks is " + mRunningOrWaitingTasks);
		BaiduPCSActionInfo.PCSSimplefiedResponse result = new BaiduPCSActionInfo.PCSSimplefiedResponse();
		int taskState = -1;
		// Another task is counted, so this one is flagged as cancelled and detect is not called;
		// run's finally block clears the flag.
		if(mRunningOrWaitingTasks.get() > 1) {
			CloudDebugger.i(TAG, "too many instance running and num is: ----------------" + mRunningOrWaitingTasks);
			result.errorCode = 0;
			mIsCancelledTask = true;// notify the line behind that it is cancelled
			CloudDebugger.i(TAG, "startDownloading resultCode/msg" + result.errorCode + " " + result.message);
		} else {
			result.message = info.status.message;
			// A pause seen before writing gives state 105 without touching the file, and the
			// result keeps the info message.
			if (mIsPause){
				CloudDebugger.i(TAG, "startDownloading user pause----------------" + mIsPause);
				taskState = 105;
				if(null == result.message) {
					result.errorCode = 0;
				}
			} else if (info.status.errorCode == 0){

				long size = info.fileSize;
	            setFileSize(size);

	            File file = null;
				// Rebuilds the temporary name from the server's file name. It takes target up to
				// the last '/' index of mLocalPath and appends info.fileName plus ".tmp"; for
				// example, /sdcard/dl/x.tmp with name a.jpg gives /sdcard/dl/a.jpg.tmp.
				int index = mLocalPath.lastIndexOf('/');
				if (index >= 0){
					mLocalPath = target.substring(0, index + 1) + info.fileName + ".tmp";
					CloudDebugger.i(TAG, "mLocalPath = " + mLocalPath);
				}
				
				if (mLocalPath != null){
					file = new File(mLocalPath);
				}
	            			
				if (file != null){
					BaiduPCSActionInfo.PCSDownloadResponse response = doDownloadFile(info, file);
					// A successful write still ends in state 105 if a pause arrived during it,
					// otherwise 110. A write error gives 103.
					if(response.status.errorCode == 0){
						result.errorCode = 0;
						if (mIsPause){
							CloudDebugger.i(TAG, "startDownloading user pause" + mIsPause);
		                	taskState = 105;
						} else {
							taskState = 110;
						}
					} else{
	                    result.errorCode = response.status.errorCode;
	                    result.message = response.status.message;
	                    taskState = 103;
	                }
				} else {
					result = new BaiduPCSActionInfo.PCSSimplefiedResponse();
					result.errorCode = 39008;
					result.message = "fileTargetPath is null";
				}
			} else {
				result = new BaiduPCSActionInfo.PCSSimplefiedResponse();
				result.errorCode = info.status.errorCode;
				result.message = info.status.message;
			}
			
			CloudDebugger.i(TAG, "startDownloading resultCode/msg" + result.errorCode + " " + result.message);
			// Any non-zero error code overrides the chosen state with 106.
			if(0 != result.errorCode) {
				taskState = 106;
			}

			detect(result, taskState);
			CloudDebugger.i(TAG, " startDownloading end");
		}
		return result;
	}

	// applies the final state, turns the finished temporary file into the formal one and reports the result
	private void detect(BaiduPCSActionInfo.PCSSimplefiedResponse response, int taskState) {
		// When the cancel flag is set, the state and the file are left alone and only the flag is
		// cleared.
		if(mIsCancelledTask==false) {
			// A task already in state 110 keeps its state and its path.
			if (110 != getCurrentState()){
				// A paused task keeps its current state instead of taking taskState.
				if (!mIsPause){
				setTaskState(taskState);
				}
				if (110 == taskState){
					File intermediateFile = new File(mLocalPath);
					if (intermediateFile != null && intermediateFile.exists()){
						// Drops the .tmp suffix, renames the file and writes the new path to the
						// task database with the key local_url.
						String formalPath = BaiduPCSFileHelper.changeToFormalPath(mLocalPath);
						File finalFile = new File(formalPath);
						intermediateFile.renameTo(finalFile);
						mLocalPath = formalPath;
						BaiduPCSTaskDBManager.updateTask(mContext, mTaskId, mLocalPath, 
								"local_url");
					}
				}				
			}
			

		} else {
			mIsCancelledTask = false;// clear this flag
		}

		// Tasks that need unzipping get no status notification here.
		if(!mNeedUnzip) {
			notifyStatus(response.errorCode, response.message);
		}
	}
}
