/*
 * Shows a grid or list of image thumbnails, taken either from an array of drawable resource ids or
 * from the image files in a folder. The folder constructor lists files with BitmapUtil.getImgPath
 * and starts ImageLoad. ImageLoad decodes each file in the background, scales it, caches it in
 * bmpMap by position and publishes it, so the UI thread calls notifyDataSetChanged after every
 * image. getView reuses rows through ViewHolder and binds either the cached bitmap or the resource
 * id. recycle frees the cached bitmaps once the adapter is no longer shown.
 */
package com.oppo.jigsaw.defAdapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.oppo.gallery3d.R;
import com.oppo.jigsaw.utils.BitmapUtil;

import java.io.File;
import java.util.HashMap;

public class GalleryAdapter extends BaseAdapter {

    private Context context;
    /**
     * Maps position to decoded thumbnail; ImageLoad writes it on a worker thread while getView
     * reads it on the UI thread.
     */
    private HashMap<Integer, Bitmap> bmpMap;
    private String folderPath;
    private File[] fileList;
    private int[] resId;
    private LayoutInflater mInflater;
    /**
     * picWidhtSize/picHeightSize are the decode bounds and the blank-image size;
     * picWidht/picHeight are the final scaled thumbnail size.
     */
    private int picWidhtSize;
    private int picHeightSize;
    private int picWidht;
    private int picHeight;
    private int layout_width;
    private int layout_height;

    private boolean hasText = true;

    /**
     * Only reads dimensions and creates the cache; the other constructors call it first and then
     * start loading.
     */
    public GalleryAdapter(Context c) {
        context = c;
        mInflater = LayoutInflater.from(context);
        picWidhtSize = (int) (c.getResources().getDimension(R.dimen.gallery_image_width));
        picHeightSize = (int) (c.getResources().getDimension(R.dimen.gallery_image_height));
        picWidht = (int) (c.getResources().getDimension(R.dimen.gallery_pic_width));
        picHeight = (int) (c.getResources().getDimension(R.dimen.gallery_pic_height));
        bmpMap = new HashMap<Integer, Bitmap>();
        setLayout(c);
    }

    public GalleryAdapter(Context context, int[] resId) {
        this(context, resId, true);
    }

    /**
     * Also starts ImageLoad, but its loop runs only when a folder path is set, so in resource mode
     * it stores nothing.
     */
    public GalleryAdapter(Context context, int[] resId, boolean hasText) {
        this(context);
        this.resId = resId;
        this.hasText = hasText;
        new ImageLoad().execute();
    }

    public GalleryAdapter(Context context, String path) {
        this(context);
        folderPath = path;
        fileList = BitmapUtil.getImgPath(folderPath, false);
        new ImageLoad().execute();
    }

    private void setLayout(Context c) {
        this.layout_width = (int) (c.getResources().getDimension(R.dimen.gallery_item_width));
        this.layout_height = (int) (c.getResources().getDimension(R.dimen.gallery_item_height));
    }

    private class ImageLoad extends AsyncTask<Void, Bitmap, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (folderPath != null && !folderPath.equals("") && fileList != null) {
                for (int i = 0; i < fileList.length; i++) {
                    // Skips positions already cached, so a second run does not decode again.
                    if (bmpMap != null && !bmpMap.containsKey(i)) {
                        Bitmap bmp = BitmapUtil.getBitmap(fileList[i].getPath(), picWidhtSize,
                                picHeightSize);
                        try {
                            // If getBitmap returned null, scaling throws NullPointerException and
                            // a blank ARGB_8888 bitmap is cached, so every file position gets an
                            // entry.
                            bmp = Bitmap.createScaledBitmap(bmp, picWidht, picHeight, true);
                        } catch (NullPointerException e) {
                            bmp = Bitmap.createBitmap(picWidhtSize, picHeightSize,
                                    Bitmap.Config.ARGB_8888);
                        }
                        bmpMap.put(i, bmp);
                        publishProgress(bmpMap.get(i));
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            super.onProgressUpdate(values);
            if (values != null) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Folder mode counts files; otherwise it counts resource ids.
     */
    public int getCount() {
        return folderPath != null && !folderPath.equals("") && fileList != null ? fileList.length
                : resId.length;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.sub_item_layout_tmplt, null);
            holder.pic = (ImageView) convertView.findViewById(R.id.sub_item_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Positions not decoded yet are left unbound here; the next notifyDataSetChanged from
        // ImageLoad binds them.
        if (folderPath != null && bmpMap.get(position) != null) {
            holder.pic.setImageBitmap(bmpMap.get(position));
        }
        // A null or empty folder path selects resource mode, indexing resId by position.
        if (folderPath == null || folderPath.equals("")) { // resId
            holder.pic.setImageResource(resId[position]);
        }

        return convertView;
    }

    public void recycle() {
        BitmapUtil.recycleHashMap(bmpMap);
    }

}
