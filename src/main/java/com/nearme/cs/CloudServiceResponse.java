/*
 * Result holder for cloud calls: a Status copied from a PCS response, a boolean result, an anchor
 * string, a file list, file lists keyed by string, space totals and an optional bitmap. CSFileInfo
 * turns PCS image info into a path under CloudServiceConfig.ROOT_PATH.
 */
package com.nearme.cs;

import android.graphics.Bitmap;

import com.baidu.pcs.BaiduPCSActionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public final class CloudServiceResponse {

	public Status status;
	public boolean result;
	public String anchor;
	public List<CSFileInfo> list = new ArrayList<CSFileInfo>();
	public HashMap<String, LinkedList<CSFileInfo>> mHashMap = new HashMap<String, LinkedList<CSFileInfo>>();
	/**
	 * A value of -1 means total or used was not filled in, since 0 is a real amount.
	 */
	public long total = -1;
	public long used = -1;
	public Bitmap bitmap;
	
	public static final class Status {
		public int errorCode = -1;
		public String message = null;
		
		/**
		 * With a null response the defaults stay, so errorCode reads -1 and message reads null.
		 */
		Status(BaiduPCSActionInfo.PCSSimplefiedResponse response) {
			if (response != null) {
				this.errorCode = response.errorCode;
				this.message = response.message;
			}
		}
	}
	
	public static final class CSFileInfo {
		public String path = null;
		public long mTime = 0;
		public long cTime = 0;
		public String blockList = null;
		public long size = -1;
		public boolean isDir = false;
		
		/**
		 * Only this constructor sets isDir; the PCS-based constructors leave it false, so entries
		 * built with no arguments count as directories.
		 */
		public CSFileInfo() {
			this.isDir = true;
		}

		CSFileInfo(BaiduPCSActionInfo.PCSImageInfo info) {
			if (info != null) {
				// For example, galleryName "album" and fileName "a.jpg" give ROOT_PATH +
				// "album/a.jpg", because ROOT_PATH already ends with a slash.
				this.path = CloudServiceConfig.ROOT_PATH + info.galleryName + "/" + info.fileName;
				this.mTime = info.fileMTime;
				this.cTime = info.fileCTime;
				this.blockList = info.fileGid;
				this.size = info.fileSize;
			}
		}
		
		CSFileInfo(String galleryName, BaiduPCSActionInfo.PCSImageInfo info) {
			if (info != null) {
				this.path = CloudServiceConfig.ROOT_PATH + galleryName + "/" + info.fileName;
				this.mTime = info.fileMTime;
				this.cTime = info.fileCTime;
				this.blockList = info.fileGid;
				this.size = info.fileSize;
			}
		}

		/**
		 * file is appended to ROOT_PATH as given, so a leading slash in file yields a double
		 * slash.
		 */
		public void setPath(String file) {
			this.path = CloudServiceConfig.ROOT_PATH + file;
		}
	}
}
