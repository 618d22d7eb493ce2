/*
 * Downloads one S3 object to a local file through a TransferManager and reports running byte
 * counts to a caller-supplied listener. The download method sets up credentials, endpoint and
 * path-style access from the download info and starts the transfer. It then blocks the calling
 * thread, polling every half second until the transfer is done or the volatile aborted flag is set
 * by abort() or by an interrupt. The response is marked successful only when the final state is
 * Completed; otherwise it keeps the response object's default status.
 */
package com.baidu.pcs.amazon;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.Transfer;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.common.tools.CloudDebugger;
import com.baidu.pcs.common.tools.StringTools;

import java.io.File;
import java.io.IOException;

/**
 * 类描述: Amazon S3 文件下载
 * 
 *
 */
public class FileDownload {
	
	private static final String TAG = "FileDownload";

	/**
	 * Shared by the polling loop in download and by abort(). It is volatile, so a write from
	 * another thread ends the loop. Nothing resets it to false.
	 */
	private volatile boolean aborted = false;

	/**
	 * 下载
	 * @param output 输出目标文件
	 * @param download 文件下载对象
	 * @param listener 下载监听器
	 * @return
	 */
	@SuppressWarnings("deprecation")
    public BaiduPCSActionInfo.PCSDownloadResponse download(File output, BaiduPCSActionInfo.DownloadInfoResponse download,
			final ProgressChangeListener listener) {
		CloudDebugger.i(TAG, "download: " + download.fileName);

		BaiduPCSActionInfo.PCSDownloadResponse result = new BaiduPCSActionInfo.PCSDownloadResponse();
		
		// Missing keys are only logged, and the request still goes ahead with them.
		if (StringTools.isNullOrEmpty(download.accessKey)) {
			CloudDebugger.w(TAG, "invalid access key");
		}
		if (StringTools.isNullOrEmpty(download.secretKey)) {
			CloudDebugger.w(TAG, "invalid secret key");
		}
		
		AWSCredentials credentials = new BasicAWSCredentials(
				download.accessKey, download.secretKey);
		
		TransferManager mTransferManager = new TransferManager(credentials);
		// Endpoint and path-style access are set before any request is issued, so the bucket is
		// addressed as a path segment of the endpoint.
		mTransferManager.getAmazonS3Client().setEndpoint(download.endpoint);

		S3ClientOptions options = new S3ClientOptions();
		options.setPathStyleAccess(true);
		mTransferManager.getAmazonS3Client().setS3ClientOptions(options);

		GetObjectRequest gor = new GetObjectRequest(
				download.bucketName, download.fileKey);

		Download mDownload = null;
		try {
			// If the transfer fails to start, the error is printed and mDownload stays null, so
			// the default response is returned.
			mDownload = mTransferManager.download(gor, output);
		} catch (AmazonServiceException e) {
			e.printStackTrace();
		} catch (AmazonClientException e) {
			e.printStackTrace();
		}
		
		if (mDownload != null) {
			mDownload.addProgressListener(new ProgressListener() {
				// Running total, because each event carries only the bytes moved since the
				// previous one; events of 4096 and 2048 bytes report 4096, then 6144.
				long bytesTransferred = 0;

				@Override
				public void progressChanged(ProgressEvent progressEvent) {
					bytesTransferred += progressEvent.getBytesTransferred();
					listener.onProgressChanged(bytesTransferred);
				}
			});

			// Blocks the caller and checks twice a second. An interrupt restores the thread's
			// interrupt flag and is treated as an abort.
			while (mDownload.isDone() == false && !aborted) {
				try {
					Thread.sleep(500l);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					aborted = true;
				}
			}
			
			Transfer.TransferState transfer_state = mDownload.getState();

			if (transfer_state != Transfer.TransferState.Completed) {
				CloudDebugger.w(TAG, "download state: " + transfer_state);
			} else {
				result.status.errorCode = 0;
				result.status.message = "cloud upload success";
				result.input = null;
			}
		}

		// Called on every path, including when the transfer never started.
		mTransferManager.shutdownNow();
		
		// The transfer itself is aborted only after the manager shuts down, and only when the wait
		// ended through abort() or an interrupt.
		if (aborted && mDownload != null) {
			try {
				mDownload.abort();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	/**
	 * 终止下载
	 */
	public void abort() {
		aborted = true;
	}
	
	
	/**
     * 类描述: 下载进度监听。
     */
	public interface ProgressChangeListener {
		
	    /**
	     * 进度改变
	     * @param bytesTransferred 已经传输的字节数
	     */
		public void onProgressChanged(long bytesTransferred);
	}
}
