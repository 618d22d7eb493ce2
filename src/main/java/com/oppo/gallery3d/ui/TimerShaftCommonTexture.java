/*
 * Caches textures built from the activity's context so callers share one instance per key.
 * Resource icons are keyed by resource id in a map, and the two comment-hint string textures are
 * built lazily. Every getter and destroy() is synchronized on the instance, so concurrent callers
 * still get a single texture per key. destroy() recycles everything and empties the cache, and the
 * next getter call builds fresh textures.
 */
package com.oppo.gallery3d.ui;

import android.content.Context;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;

import java.util.HashMap;

// The textures that every day of the timeline draws alike: icons and the "add a comment" hint,
// made once and shared until destroy().
public class TimerShaftCommonTexture {
    private static final String TAG = "TimerShaftCommonTexture";
    private final Context mContext;
    private final HashMap<Integer, ResourceTexture> mResourceTextures =
            new HashMap<Integer, ResourceTexture>();
    private StringTexture mEnableComment;
    private StringTexture mDisableComment;

    public TimerShaftCommonTexture(GalleryActivity activity) {
        mContext = activity.getAndroidContext();
    }

    /**
     * Builds the texture on the first request for resId and returns that same object afterwards.
     * The cache keeps ownership, and destroy() recycles each one.
     */
    public synchronized ResourceTexture getResourceTexture(int resId) {
        ResourceTexture texture = mResourceTextures.get(resId);
        if (texture == null) {
            texture = new ResourceTexture(mContext, resId);
            mResourceTextures.put(resId, texture);
        }
        return texture;
    }

    /**
     * size and color apply only on the first call. Later calls return the cached texture whatever
     * they pass, until destroy() clears it.
     */
    public synchronized StringTexture getEnableComment(int size, int color) {
        if (mEnableComment == null) {
            mEnableComment = StringTexture.newInstance(
                    mContext.getString(R.string.edit_text_hint_comment), size, color);
        }
        return mEnableComment;
    }

    public synchronized StringTexture getDisableComment(int size, int color) {
        if (mDisableComment == null) {
            mDisableComment = StringTexture.newInstance(
                    mContext.getString(R.string.edit_text_hint_comment), size, color);
        }
        return mDisableComment;
    }

    public synchronized void destroy() {
        for (ResourceTexture texture : mResourceTextures.values()) {
            texture.recycle();
        }
        mResourceTextures.clear();
        if (mEnableComment != null) mEnableComment.recycle();
        if (mDisableComment != null) mDisableComment.recycle();
        // Nulling after recycle makes the getters rebuild the hints on next use instead of
        // returning recycled textures.
        mEnableComment = null;
        mDisableComment = null;
    }
}
