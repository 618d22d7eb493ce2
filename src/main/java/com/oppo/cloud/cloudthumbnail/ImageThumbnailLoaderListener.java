/*
 * Listener that fetches a file's thumbnail through ThumbnailHelper and shows it in the view once
 * it arrives. When no thumbnail can be made, it shows the file's category icon instead.
 */
package com.oppo.cloud.cloudthumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.oppo.gallery3d.util.Debugger;

public class ImageThumbnailLoaderListener implements IThumbLoaderListener {
   
    private static final String TAG = "ImageThumbnailLoaderListener";
    private Context mContext;
    
    public ImageThumbnailLoaderListener(Context context) {
        mContext = context;
    }
    
    @Override
    public void onload(final ImageView view,Bitmap bm,final String name) {
        // The tag is expected to be a String. It is checked again here because the view may be
        // rebound between the post and this call running.
        String tag = (String) view.getTag();
        if(name.equals(tag)){
            if(bm == null){
                view.setImageDrawable(ThumbnailHelper.getClassifyDrawable(mContext,TypeHelper.getTypeByPath(tag)));
            }else{
                view.setImageBitmap(bm);
            }
        }else{
            Debugger.e(TAG, "!name.equals(tag)");
        }
    }

    @Override
    public Bitmap fetchImage(String name) {
        return ThumbnailHelper.getThumb(name,ThumbnailHelper.getMimeType(name),mContext);
    }

}
