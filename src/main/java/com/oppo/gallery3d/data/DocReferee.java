/*
 * Decides whether a gallery image counts as a document and reports the answer through a Listener.
 * requestAssess() answers at once for non-local images, images already in the document folder and
 * images with a stored verdict, and otherwise defers to the subclass's assess(), which must
 * eventually call notifyListener().
 */
package com.oppo.gallery3d.data;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;

import java.io.File;

/**
 * This class compute whether an image is a document or not.
 */
public abstract class DocReferee {
    /**
     * Values stored in LocalImage.isSupportedDoc; UNKNOWN means no assessment has finished yet.
     */
    public static final int DOC_IMAGE_UNKNOWN = 0;
    public static final int DOC_IMAGE_SUPPORT = 1;
    public static final int DOC_IMAGE_NONSUPPORT = 2;

    protected Listener mListener;

    public interface Listener {
        public void onAssess(MediaItem item, boolean isDoc);
    }

    public static DocReferee getDocReferee(GalleryActivity activity) {
        return new DocRefereeImpl(activity);
    }

    public void requestAssess(GalleryActivity activity, MediaItem item) {
        if (item == null || !(item instanceof LocalImage)) {
            notifyListener(item, false);
            return;
        }

        // An image whose parent folder is named like the doc_dir resource is always reported as
        // not a document.
        if (isInDocDir(activity, (LocalImage) item)) {
            notifyListener(item, false);
            return;
        }

        if (((LocalImage) item).isSupportedDoc != DOC_IMAGE_UNKNOWN) {
            notifyListener(item, (((LocalImage) item).isSupportedDoc == DOC_IMAGE_SUPPORT));
            return;
        }

        assess((LocalImage) item);
    }

    private boolean isInDocDir(GalleryActivity activity, LocalImage item) {
        File item_path = new File(item.filePath);
        return item_path.getParentFile().getName().equals(
                activity.getResources().getString(R.string.doc_dir));
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * With no listener set, the verdict is dropped silently.
     */
    protected void notifyListener(MediaItem item, boolean isDoc) {
        if (mListener != null) {
            mListener.onAssess(item, isDoc);
        }
    }

    protected abstract void assess(final LocalImage item);
}
