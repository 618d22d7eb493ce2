/*
 * Uploads a local file to an S3 bucket key, asks for AES256 server-side encryption, and reports
 * cumulative and total bytes to a listener. The flow matches the download: build a TransferManager
 * with the credentials, endpoint and path-style access from the upload info, then start the
 * transfer. It then blocks in a half-second poll until the upload is done or the volatile flag is
 * set by abrot() or an interrupt. The response is marked successful only for the Completed state,
 * and the manager is shut down before returning.
 */
package com.baidu.pcs.amazon;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.Transfer;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;
import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.common.tools.CloudDebugger;

import java.io.File;

/**
 * 类描述: Amazon S3 文件上传
 * 
 *
 */
public class FileUpload {
	
	private static final String TAG = "FileUpload";

	/**
	 * Setting this flag only ends the wait loop. The transfer is then stopped by the manager's
	 * shutdownNow rather than by an abort call on the upload.
	 */
	private volatile boolean aborted = false;

	/**
     * 上传。
     * @param input 输入数据源文件
     * @param upload 上传对象
     * @param listener 上传进度监听器
     * @return 上传结果
     */
	@SuppressWarnings("deprecation")
	public BaiduPCSActionInfo.PCSFileInfoResponse upload(final File input, BaiduPCSActionInfo.UploadInfoResponse upload, 
			final ProgressChangeListener listener) {
		
		CloudDebugger.i(TAG, "FileUpload upload: fileName = " + input.getName());
		
		BaiduPCSActionInfo.PCSFileInfoResponse result = new BaiduPCSActionInfo.PCSFileInfoResponse();
		
		AWSCredentials credentials = new BasicAWSCredentials(
				upload.accessKey, upload.secretKey);
		
		TransferManager mTransferManager = new TransferManager(credentials);
		mTransferManager.getAmazonS3Client().setEndpoint(upload.endpoint);
		
		S3ClientOptions options = new S3ClientOptions();
        options.setPathStyleAccess(true);
        mTransferManager.getAmazonS3Client().setS3ClientOptions(options);

		PutObjectRequest por = new PutObjectRequest(
				upload.bucketName, upload.upload_path, input);
		
		ObjectMetadata metadata = new ObjectMetadata();
		// Asks S3 to store the object encrypted at rest with AES-256.
		metadata.setServerSideEncryption("AES256");
		
		por.setMetadata(metadata);

		Upload mUpload = null;
		
		try {
			// If the transfer fails to start, the error is printed and mUpload stays null, which
			// skips straight to shutdown with the default response.
			mUpload = mTransferManager.upload(por);
		} catch (AmazonServiceException e) {
			e.printStackTrace();
		} catch (AmazonClientException e) {
			e.printStackTrace();
		}
		
		if (mUpload != null) {
			mUpload.addProgressListener(new ProgressListener() {
	
				long bytesTransferred = 0;
				// The file length is read once, when the listener is created, so the total stays
				// fixed during the upload.
				long totalBytes = input.length();
				
				@Override
				public void progressChanged(ProgressEvent progressEvent) {
					// Accumulates per-event deltas, so 1000 then 500 bytes report 1000/total, then
					// 1500/total.
					bytesTransferred += progressEvent.getBytesTransferred();
					listener.onProgressChanged(bytesTransferred, totalBytes);
				}
	
			});
	
			// Blocks the caller, checking twice a second. An interrupt restores the interrupt flag
			// and ends the wait.
			while (mUpload.isDone() == false && !aborted) {
				try {
					Thread.sleep(500l);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					aborted = true;
				}
			}
	
			Transfer.TransferState transfer_state = mUpload.getState();
	
			if (transfer_state != Transfer.TransferState.Completed) {
				CloudDebugger.w(TAG, "upload state: " + transfer_state);
			} else {
				result.status.errorCode = 0;
				result.status.message = "cloud upload success";
				result.commonFileInfo = null;
			}
		}
		
		// Runs whether or not the upload started or finished.
		mTransferManager.shutdownNow();

		return result;
	}

	/**
	 * 终止上传
	 */
	public void abrot() {
		aborted = true;
	}

	/**
	 * 类描述: 上传进度监听。
	 *
	 */
	public interface ProgressChangeListener {
		public void onProgressChanged(long bytesTransferred, long bytesTotal);
	}
}
