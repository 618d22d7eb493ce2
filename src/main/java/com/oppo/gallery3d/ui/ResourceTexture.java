/*
 * Decodes a drawable resource to an ARGB_8888 bitmap whenever the uploaded texture asks for its
 * bitmap. The bitmap is recycled once it is handed back.
 */
package com.oppo.gallery3d.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

// A texture of a drawable resource, decoded when it is first measured or drawn.
public class ResourceTexture extends UploadedTexture {
    protected final Context mContext;
    protected final int mResId;

    public ResourceTexture(Context context, int resId) {
        mContext = context;
        mResId = resId;
    }

    @Override
    protected Bitmap onGetBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 keeps alpha and full colour, whatever format the resource is stored in.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeResource(mContext.getResources(), mResId, options);
    }

    @Override
    protected void onFreeBitmap(Bitmap bitmap) {
        bitmap.recycle();
    }
}
