/*
 * Facade the app calls. Each method makes a new request object, gives it this client's current
 * token and returns that object's reply, so calls share nothing but the token. setAccessToken
 * affects only calls made after it. The transfer client is a separate instance reached through
 * BaiduPCSFileClient.getInstance; directory download needs it passed in.
 */
package com.baidu.pcs;

import android.content.Context;

import com.baidu.pcs.file.BaiduPCSFileTaskListener;

import java.util.List;

/**
 * The cloud calls the app makes, each one request of the gallery server, and the transfer client.
 */
public class BaiduPCSClient {
    private String mAccessToken;

    /**
     * The context is not kept.
     */
    public BaiduPCSClient(Context context, String accessToken) {
        mAccessToken = accessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * The token passed here goes to the transfer client and is separate from this client's
     * mAccessToken.
     */
    public BaiduPCSFileClient initializeAndGetBaiduPCSFileClient(Context context, int uploadThreadCount,
            int downloadThreadCount, String token, String accountId) {
        return BaiduPCSFileClient.getInstance(context, uploadThreadCount, downloadThreadCount, token, accountId);
    }

    /**
     * Reaches the transfer client through the no-argument getInstance rather than through a stored
     * reference.
     */
    public void destroyBaiduPCSFileClient() {
        BaiduPCSFileClient.getInstance().destroy();
    }

    public BaiduPCSActionInfo.PCSSimplefiedResponse createGallery(String gallery) {
        PCSGalleryCreator creator = new PCSGalleryCreator();
        creator.setAccessToken(mAccessToken);
        return creator.create(gallery);
    }

    public BaiduPCSActionInfo.PCSGalleryListResponse galleryList() {
        PCSGalleryList list = new PCSGalleryList();
        list.setAccessToken(mAccessToken);
        return list.list();
    }

    public BaiduPCSActionInfo.PCSSimplefiedResponse deleteGallery(String gallery) {
        PCSGalleryDeleter deleter = new PCSGalleryDeleter();
        deleter.setAccessToken(mAccessToken);
        return deleter.delete(gallery);
    }

    public BaiduPCSActionInfo.PCSSimplefiedResponse deleteGallery(List<String> galleries) {
        PCSGalleryDeleter deleter = new PCSGalleryDeleter();
        deleter.setAccessToken(mAccessToken);
        return deleter.delete(galleries);
    }

    public BaiduPCSActionInfo.PCSSimplefiedResponse renameGallery(String oldName, String newName) {
        PCSRenameGallery renamer = new PCSRenameGallery();
        renamer.setAccessToken(mAccessToken);
        return renamer.rename(oldName, newName);
    }

    /**
     * Pages through images across all galleries; the overload below narrows the listing to one
     * gallery.
     */
    public BaiduPCSActionInfo.PCSImageListInfoResponse imageListWithLimit(int start, int size) {
        PCSImageList list = new PCSImageList();
        list.setAccessToken(mAccessToken);
        return list.list(start, size);
    }

    public BaiduPCSActionInfo.PCSImageListInfoResponse imageListWithLimit(String gallery, int start, int size) {
        PCSImageList list = new PCSImageList();
        list.setAccessToken(mAccessToken);
        return list.list(gallery, start, size);
    }

    /**
     * Goes through the download query object; there is no separate thumbnail request class.
     */
    public BaiduPCSActionInfo.PCSThumbnailResponse thumbnail(String fileName, String gallery, int type, int size) {
        PCSQueryDownload query = new PCSQueryDownload();
        query.setAccessToken(mAccessToken);
        return query.thumbnail(fileName, gallery, type, size);
    }

    /** @param path gallery/file */
    public BaiduPCSActionInfo.PCSSimplefiedResponse deleteFile(String path) {
        PCSFileDeleter deleter = new PCSFileDeleter();
        deleter.setAccessToken(mAccessToken);
        return deleter.deleteFile(path);
    }

    /**
     * fileNames are names inside gallery, unlike deleteFile, which takes a gallery/file path.
     */
    public BaiduPCSActionInfo.PCSSimplefiedResponse deleteFiles(String gallery, List<String> fileNames) {
        PCSFileDeleter deleter = new PCSFileDeleter();
        deleter.setAccessToken(mAccessToken);
        return deleter.deleteFiles(gallery, fileNames);
    }

    public BaiduPCSActionInfo.PCSAmoazonDiffResponse amazonDiff(String record) {
        PCSAmazonDiffer differ = new PCSAmazonDiffer();
        differ.setAccessToken(mAccessToken);
        return differ.diff(record);
    }

    public BaiduPCSActionInfo.PCSQuotaResponse amazonQuota() {
        PCSQuotaInfo quota = new PCSQuotaInfo();
        quota.setAccessToken(mAccessToken);
        return quota.quotaInfo();
    }

    /**
     * Passes this client's token, not the one the transfer client was made with. isRepeatDownload
     * is forwarded unchanged.
     */
    public BaiduPCSActionInfo.PCSSimplefiedResponse downloadDirectory(Context context, String remoteDir,
            String localDir, BaiduPCSFileClient fileClient, BaiduPCSFileTaskListener listener, boolean isRepeatDownload) {
        BaiduPCSDirectory directory = new BaiduPCSDirectory(context, remoteDir, localDir, mAccessToken,
                fileClient, listener);
        return directory.startDirectoryDownload(isRepeatDownload);
    }
}
