/*
 * Decodes images from files, resources, streams and byte arrays at a reduced size; scales, crops
 * and rotates bitmaps; recycles bitmaps held in caches; and lists, finds and deletes image files
 * together with their media store rows. The decode methods share one path: initOptions sets up a
 * bounds-only pass, getOptions turns the reported size into a sample size, a second decode applies
 * it, and getScaledBitmap resizes the result to the target box. The file path version also applies
 * the EXIF rotation from getMatrixByExif. The isOutSide flag is passed through getOptions and
 * getScaledBitmap, and chooses whether the source's long side (true) or short side (false) is
 * fitted to the target. The folder helpers build on getImgPath's sorted listing, and the media
 * store helpers keep the image table in step with files added or deleted on disk.
 */
package com.oppo.jigsaw.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.oppo.gallery3d.R;
import com.oppo.jigsaw.border.BorderItem;
import com.oppo.jigsaw.model.FolderFilter;
import com.oppo.jigsaw.model.ImageFilter;
import com.oppo.jigsaw.util.Debugger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @Description bitmap basic operation,
 * ioperation dir,image
 */
public class BitmapUtil {
	/**
	 * zoom the bitmap
	 * 
	 * @param bitmap
	 * @param scale
	 * 
	 * @return
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, float scale) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		float scaleWidht = scale;
		float scaleHeight = scale;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidht, scaleHeight);
		// Both axes use the same factor, so the aspect ratio is kept; for example, 200x100 at
		// scale 0.5 becomes 100x50, with filtering on.
		Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		return newBitmap;
	}
    

	/**
	 * get the bitmap by picPath,width,height
	 * 
	 * @param picPath
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap getBitmap(final String picPath, final int width,
			final int height) {
	    return loadResizedBitmap(picPath, width, height);
	}

	/**
	 * cover the bitmap in the window
	 * 
	 * @param bitmap
	 * @param size
	 * @return
	 */
	public static Bitmap fitBmp2Win(Bitmap bitmap, int size) {
		if (null != bitmap) {

			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int newWidth = size;
			int newHeight = size;
			// The shorter side becomes size and the longer side grows in proportion, so the result
			// covers a size-by-size square. For example, 400x200 with size 100 gives 200x100.
			if (width > height) {
				newWidth = newWidth * width / height;
			} else {
				newHeight = newHeight * height / width;
			}

			Bitmap newBmp = Bitmap.createScaledBitmap(bitmap, newWidth,
					newHeight, true);
			return newBmp;
		}
		return null;
	}

	/**
	 * @param ctx
	 * @param origialBmp
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap fitBmpInWin(final Context ctx,
			final Bitmap origialBmp, final int width, final int height) {
		final WindowManager wm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);

		int w = wm.getDefaultDisplay().getWidth();

		int h = wm.getDefaultDisplay().getHeight();

		float scaleW = origialBmp.getWidth();

		float scaleH = origialBmp.getHeight();

		// Whichever side is relatively larger against the display decides the fit, so the result
		// fits inside the screen. For example, a 1000x1000 bitmap on a 1080x1920 display takes the
		// else branch and becomes 1080x1080.
		if (scaleW / w < scaleH / h) {
			scaleW = scaleW * h / scaleH;
			scaleH = h;
		} else {
			scaleH = scaleH * w / scaleW;
			scaleW = w;
		}

		return Bitmap.createScaledBitmap(origialBmp, (int) scaleW,
				(int) scaleH, true);

	}

	/**
	 * @param path
	 * @param targetWidth
	 * @param targetHeight
	 * @return
	 */
	public static Bitmap loadResizedBitmap(final String path,
			final int targetWidth, final int targetHeight) {
	     return loadResizedBitmap(path, targetWidth, targetHeight, false);
	}
	
	public static BitmapFactory.Options initOptions() {
	       BitmapFactory.Options opts = new BitmapFactory.Options();
	        // Makes the first decode only fill outWidth and outHeight; that decode returns no
	        // pixels, so callers must read the size from opts. getOptions later clears this flag.
	        opts.inJustDecodeBounds = true;
            opts.inPurgeable = true; 
            opts. inInputShareable = true; 
	        return opts;
	}
	
	public static Matrix getMatrixByExif(final String path) {
	    Matrix matrix = new Matrix();
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation_id = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                      ExifInterface.ORIENTATION_NORMAL);
            
            // Only the three pure rotations are handled; any other orientation value, and any read
            // failure, leaves the identity matrix.
            if(orientation_id==ExifInterface.ORIENTATION_ROTATE_90)  
            {  
                  matrix.setRotate(90);
            }  

            if(orientation_id==ExifInterface.ORIENTATION_ROTATE_180)  
            {  
                matrix.setRotate(180);
            }  

            if(orientation_id==ExifInterface.ORIENTATION_ROTATE_270)  
            {  
                matrix.setRotate(270);
            }
            
        } catch (IOException e) {
            
            e.printStackTrace();
        }
        return matrix;
	}
	
	public static Bitmap loadResizedBitmap(final String path,
            final int targetWidth, final int targetHeight,final boolean isOutSide) {
	    Bitmap bitmap = null;
	    
        // A missing file does not return null. It falls through to the else branch, which returns
        // a blank square bitmap.
        if (null != path && new File(path).exists()) {
            // init the options
            BitmapFactory.Options opts = initOptions();
            // caculating the imagesize by options
            Bitmap tmpBmp = BitmapFactory.decodeFile(path, opts);
            // A non-positive size means the header could not be read, and bitmap is then returned
            // as null.
            if (opts.outHeight > 0 && opts.outWidth > 0) {
                // caculate the sample size
                opts = getOptions(opts, targetWidth, targetHeight, isOutSide);
                // get the bitmap
                try {
                    tmpBmp = BitmapFactory.decodeFile(path, opts);
                } catch (final OutOfMemoryError e) {
                    // The retry samples more coarsely, which needs less memory. A second
                    // OutOfMemoryError is not caught here.
                    opts.inSampleSize++;
                    tmpBmp = BitmapFactory.decodeFile(path, opts);
                }
                if (tmpBmp == null) {
                    return null;
                }

                Bitmap oldBmp = tmpBmp;
                tmpBmp = getScaledBitmap(oldBmp, targetWidth, targetHeight,
                        opts ,isOutSide);
                
                // The rotation is applied after scaling, so the target box refers to the unrotated
                // image; a 90 or 270 rotation swaps the final width and height.
                bitmap = Bitmap.createBitmap(tmpBmp, 0, 0,
                        tmpBmp.getWidth(), tmpBmp.getHeight(), getMatrixByExif(path), true);
                
                if (oldBmp != bitmap) {
                    oldBmp.recycle();
                }
            }

        } else {
            // The blank placeholder is ARGB_8888 and as wide as the larger target dimension in
            // both directions, e.g. targets 300x200 give 300x300.
            int w = targetWidth > targetHeight ? targetWidth : targetHeight; 
            bitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

	   /**
     * @param ctx
     * @param resId
     * @param targetWidth
     * @param targetHeight
     * @return
     */
    public static Bitmap loadResizedBitmap(final Context ctx, final int resId,
            final int targetWidth, final int targetHeight) {
        // init the options
        BitmapFactory.Options opts = initOptions();
        // caculating the imagesize by options
        Bitmap tmpBmp = BitmapFactory.decodeResource(
                ctx.getResources(), resId, opts);
        // The same flow as the file version, but there is no EXIF rotation, and it returns null
        // both when the size is unreadable and when the decode fails.
        if (opts.outHeight > 0 && opts.outWidth > 0) {
            // caculate the sample size
            opts = getOptions(opts, targetWidth, targetHeight);
            // get the bitmap
            try {
                tmpBmp = BitmapFactory.decodeResource(ctx
                        .getResources(), resId, opts);
            } catch (final OutOfMemoryError e) {
                opts.inSampleSize--;
                tmpBmp = BitmapFactory.decodeResource(ctx
                        .getResources(), resId, opts);
            }
            if (tmpBmp == null) {
                return null;
            }

            Bitmap oldBmp = tmpBmp;
            tmpBmp = getScaledBitmap(oldBmp, targetWidth, targetHeight,
                    opts);
            if (oldBmp != tmpBmp) {
                oldBmp.recycle();
            }
            return tmpBmp;

        } else {
            return null;
        }

    }
    
    /**
     * @param io
     * @param targetWidth
     * @param targetHeight
     * @return
     */
    public static Bitmap loadResizedBitmap(final InputStream io,
            final int targetWidth, final int targetHeight) {
        // init the options
        BitmapFactory.Options opts = initOptions();
        // caculating the imagesize by options
        final InputStream in = io.markSupported() ? io : new BufferedInputStream(io);
        // Marking before the bounds pass lets reset() rewind the stream for the real decode. A
        // stream without mark support is wrapped in a buffer so this works.
        in.mark(Integer.MAX_VALUE);
        Bitmap tmpBmp = BitmapFactory.decodeStream(in, null, opts);
        if (opts.outHeight > 0 && opts.outWidth > 0) {
            // caculate the sample size
            opts = getOptions(opts, targetWidth, targetHeight);
            // get the bitmap
            try {
                in.reset();
                tmpBmp = BitmapFactory.decodeStream(in, null, opts);
            } catch (final OutOfMemoryError e) {
                opts.inSampleSize--;
                tmpBmp = BitmapFactory.decodeStream(in, null, opts);
            } catch (final IOException e) {
                // An IOException from reset, such as an invalidated mark, ends the load with null.
                return null;
            }
            if (tmpBmp == null) {
                return null;
            }

            Bitmap oldBmp = tmpBmp;
            tmpBmp = getScaledBitmap(oldBmp, targetWidth, targetHeight,
                    opts);
            // The sampled bitmap is recycled unconditionally, unlike the file and resource
            // versions, which first check that scaling produced a new object.
            oldBmp.recycle();
            return tmpBmp;

        } else {
            return null;
        }

    }
    
    /**
     * @param data
     * @param offsets
     * @param targetWidth
     * @param targetHeight
     * @return
     */
    public static Bitmap loadResizedBitmap(final byte[] data,final int offsets,
            final int targetWidth, final int targetHeight) {
        // init the options
        BitmapFactory.Options opts = initOptions();
        // caculating the imagesize by options
        Bitmap tmpBmp = BitmapFactory.decodeByteArray(data, offsets, data.length - offsets, opts);
        if (opts.outHeight > 0 && opts.outWidth > 0) {
            // caculate the sample size
            opts = getOptions(opts, targetWidth, targetHeight);
            // get the bitmap
            try {
                // Bytes are decoded from offsets to the end of the array, so offsets must lie
                // within data.
                tmpBmp = BitmapFactory.decodeByteArray(data, offsets, data.length - offsets, opts);
            } catch (final OutOfMemoryError e) {
                opts.inSampleSize--;
                tmpBmp = BitmapFactory.decodeByteArray(data, offsets, data.length - offsets, opts);
            }
            if (tmpBmp == null) {
                return null;
            }

            Bitmap oldBmp = tmpBmp;
            tmpBmp = getScaledBitmap(oldBmp, targetWidth, targetHeight,
                    opts);
            oldBmp.recycle();
            return tmpBmp;

        } else {
            return null;
        }

    }
    
    public static BitmapFactory.Options getOptions(
            final BitmapFactory.Options opts, final int targetWidth,
            final int targetHeight) {
        return getOptions(opts, targetWidth, targetHeight, false);
    }
    
	public static BitmapFactory.Options getOptions(
	        final BitmapFactory.Options opts, final int targetWidth,
			final int targetHeight, final boolean isOutSide) {
	    opts.inJustDecodeBounds = false;
	    // The search starts at 2 and always steps back once at the end, so the smallest result is
	    // 1, meaning no subsampling.
	    opts.inSampleSize = 2;
	    
	    if (isOutSide) {
	        // In outside mode the loop keeps going while either dimension still reaches its
	        // target. For example, 4000x3000 with a 500x500 target passes at 8 (500 wide) and
	        // stops at 9, giving 8 after the decrement.
	        while ((opts.outWidth / opts.inSampleSize) >= targetWidth 
	                || (opts.outHeight / opts.inSampleSize) >= targetHeight) {
                opts.inSampleSize++;
            }
	    } else {
            // In inside mode both dimensions must still reach their targets. For example,
            // 4000x3000 with a 500x500 target stops at 7 (428 high) and ends at 6, which still
            // gives at least 500 on both sides. An 800x600 image stops at once and ends at 1.
            while ((opts.outWidth / opts.inSampleSize) >= targetWidth
                    && (opts.outHeight / opts.inSampleSize) >= targetHeight) {
                opts.inSampleSize++;
            }
	    }

        // Undoes the last increment, which broke the loop condition, and returns the largest
        // factor that still satisfied it.
        opts.inSampleSize--;
        
        return opts;
	}

	/**
	 * @param bitmap
	 * @param targetWidth
	 * @param targetHeight
	 * @param opts
	 * @return
	 */
	public static Bitmap getScaledBitmap(final Bitmap bitmap,
			final int targetWidth, final int targetHeight,
			final BitmapFactory.Options opts) {
	    return getScaledBitmap(bitmap, targetWidth, targetHeight, opts, false);
	}
    public static Bitmap getScaledBitmap(final Bitmap bitmap,
            final int targetWidth, final int targetHeight,
            final BitmapFactory.Options opts,final boolean isOutSide) {
        Bitmap ret = null;
        // ensure the parameter is right
        if (bitmap == null) {
            return ret;
        } else {
            int tw = targetWidth;
            int th = targetHeight;

            // A target of -1 means that side should follow the other side through the ratio in
            // opts; integer division truncates.
            if (tw == -1) {
                tw = opts.outWidth * th / opts.outHeight;
            }
            if (th == -1) {
                th = opts.outHeight * tw / opts.outWidth;
            }
            
            if (th != -1 && tw != -1) {
                // For a portrait source, inside mode sets the width to tw and derives the height,
                // so the short side matches the target. Outside mode sets the height to th and
                // derives the width, so the long side matches.
                if (opts.outHeight > opts.outWidth) {
                    if (isOutSide) {
                        tw = opts.outWidth * th / opts.outHeight;
                    } else {
                        th = opts.outHeight * tw / opts.outWidth;
                    }
                }else{
                    // For a landscape or square source, the same rule applies with the axes
                    // swapped. For example, 4000x3000 with a 500x500 target gives 666x500 in
                    // inside mode and 500x375 in outside mode.
                    if (isOutSide) {
                        th = opts.outHeight * tw / opts.outWidth;
                    } else {
                        tw = opts.outWidth * th / opts.outHeight;
                    }
                }
            }
            
            ret = Bitmap.createScaledBitmap(bitmap, tw, th, true);
        }

        return ret;

    }
    
	/**
	 * cut the bitmap to be square
	 * @param bitmap
	 * @return
	 */
	public static Bitmap getCenterBitmap(final Bitmap bitmap) {
        Bitmap cutBmp = null;
        int bmpWidth = 0;
        int bmpHeight = 0;
        if (bitmap != null) {
            bmpWidth = bitmap.getWidth();
            bmpHeight = bitmap.getHeight();
            if (bmpWidth != bmpHeight) {
                if (bmpWidth > bmpHeight) {
                    // Takes the middle square of the longer axis. For example, 400x300 is cut at
                    // x=50 into a 300x300 bitmap.
                    cutBmp = Bitmap.createBitmap(bitmap,
                            (bmpWidth - bmpHeight) / 2, 0, bmpHeight,
                            bmpHeight);
                } else if(bmpWidth < bmpHeight) {
                    cutBmp = Bitmap.createBitmap(bitmap, 0,
                            (bmpHeight - bmpWidth) / 2, bmpWidth,
                            bmpWidth);
                }
                // The input is recycled whenever a crop was made, so callers must not use the
                // bitmap they passed in afterwards. A square input is returned as is.
                bitmap.recycle();
                return cutBmp;
            }
        }
        return bitmap;
    }

	

    /**
     * recycle bitmap
     * @param bmp
     */
	public static void recycleBitmap(final Bitmap bmp) {
		if (bmp != null) {
			bmp.recycle();
		 
		}
	}
	/**
	 * recycle hashmap
	 * @param picMap
	 */
	public static void recycleHashMap(HashMap<Integer, Bitmap> picMap) {
		if(null != picMap){
			Iterator<Map.Entry<Integer, Bitmap>> picIter = picMap.entrySet().iterator();
			while (picIter.hasNext()) {
				Map.Entry<Integer, Bitmap> picPairs = picIter.next();
				final Bitmap bitmap = picMap.get(picPairs.getKey());
				// Removing through the iterator avoids a ConcurrentModificationException, and it
				// empties the map while recycling each bitmap.
				picIter.remove();
				recycleBitmap(bitmap);
			}
		}
	}
	
	/**
	 * recycle hashmap
	 * @param picMap
	 */
	public static void recycleHashMap(HashMap<Integer, Bitmap> picMap,int id) {
		// An absent id, or an id mapped to null, leaves the map unchanged.
		if(picMap!=null&&picMap.get(id)!=null){
			Bitmap bitmap = picMap.get(id);
			picMap.remove(id);
			recycleBitmap(bitmap);
		}
		
	}

	/**
	 * @param picMap
	 */
	public static void recycleSRHashMap(HashMap<Integer, SoftReference<Bitmap>> picMap) {
		if(picMap!= null && !picMap.isEmpty()){
			Iterator<Map.Entry<Integer, SoftReference<Bitmap>>> picIter = picMap.entrySet().iterator();
			while (picIter.hasNext()) {
				Map.Entry<Integer, SoftReference<Bitmap>> picPairs = picIter.next();
				// A soft reference cleared by the collector yields null here, which recycleBitmap
				// ignores; the entry is still removed.
				Bitmap bmp = picMap.get(picPairs.getKey()).get();
				
				picIter.remove();
				recycleBitmap(bmp);
			}
		}
	}

	/**
	 * @param picMap
	 */
	public static void recycleSRDrawableHashMap(HashMap<Integer, SoftReference<BitmapDrawable>> picMap) {
		if(picMap!= null && !picMap.isEmpty()){
			Iterator<Map.Entry<Integer, SoftReference<BitmapDrawable>>> picIter = picMap.entrySet().iterator();
			Bitmap bmp = null;
			BitmapDrawable bd = null;
			while (picIter.hasNext()) {
				Map.Entry<Integer, SoftReference<BitmapDrawable>> picPairs = picIter.next();
				// bmp is declared outside the loop, so it keeps its value from the previous entry
				// whenever the drawable is null.
				bd = picMap.get(picPairs.getKey()).get();
				if ( bd != null) {
                    bmp = bd.getBitmap();
                }
				picIter.remove();
				recycleBitmap(bmp);
				
			}
		}
	}
	
	public static void recycleSRDrawableHashMap(HashMap<Integer, SoftReference<BitmapDrawable>> cache,int position) {
		if (cache != null && !cache.isEmpty() && cache.containsKey(position)) {
			BitmapDrawable bitmapDrawable = cache.get(position).get();
			// Removal happens only while the drawable is still reachable; an entry whose reference
			// was cleared stays in the cache.
			if (bitmapDrawable != null) {
				Bitmap bitmap = bitmapDrawable.getBitmap();
				cache.remove(position);
				recycleBitmap(bitmap);
			}
		}
	}
  /**
   * 
   * @param cache
   * @param position
   */
	public static void recycleSRHashMap(HashMap<Integer, SoftReference<Bitmap>> cache,int position) {
		
		// cache is used without a null check. The position is removed whether or not the reference
		// was cleared.
		if(!cache.isEmpty()){
			SoftReference<Bitmap> softBmp = cache.get(position);
			Bitmap bmp = softBmp != null ? softBmp.get() : null;
			cache.remove(position);
			recycleBitmap(bmp);
		}
	}
	
	/**
	 * @param picMap
	 */
	public static void recycleSRBorderMap(HashMap<Integer, SoftReference<BorderItem>> picMap) {
		if(picMap!= null && !picMap.isEmpty()){
			Iterator<Map.Entry<Integer, SoftReference<BorderItem>>> picIter = picMap.entrySet().iterator();
			Bitmap bmp = null;
			BorderItem bd = null;
			while (picIter.hasNext()) {
				Map.Entry<Integer, SoftReference<BorderItem>> picPairs = picIter.next();
				// For each border entry, the border bitmap is taken from the BorderItem, the entry
				// is removed, and the bitmap is recycled, in the same way as the drawable variant
				// above.
				bd = picMap.get(picPairs.getKey()).get();
				if ( bd != null) {
                    bmp = bd.getBorderBmp();
                }
				picIter.remove();
				recycleBitmap(bmp);
				
			}
		}
	}
    public static File[] getImgPath(String folderPath) {
        // Defaults to reversed order, so callers of this overload get names in descending order.
        return getImgPath(folderPath,true);
    }
    
    public static File[] getImgPath(String folderPath,Boolean isReverse) {
        File[] fileList = null;
        try {
            File dir = new File(folderPath);
            fileList = dir.listFiles(new ImageFilter());
            if(fileList != null){
                // Sorts by File's natural order, which compares pathnames. Reversing the list view
                // of the array reverses the array itself.
                Arrays.sort(fileList);
                if(isReverse){
                    Collections.reverse(Arrays.asList(fileList));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing folder, where listFiles returns null, produces null
            // rather than an empty array.
            fileList = null;
        }
       
        return fileList;
    }
  
    public static Bitmap getPicByIndex(String folderPath,int index,int targetSize) {
        File[] fileList = getImgPath(folderPath);
        // The index counts into the reverse-sorted listing, and the result is sized to a square
        // target.
        if (fileList != null && fileList.length > index) {
            String filePath = fileList[index].getPath();
            return loadResizedBitmap(filePath, targetSize, targetSize);
        } else {
            return null;
        }
    }
   
    private static String formatPath(String inputStr) {
        // Removes only one trailing slash, so the path can be joined with "/" below without
        // doubling it.
        if (inputStr.endsWith("/"))
            return inputStr.substring(0, inputStr.length() - 1);
        return inputStr;
    }
    
    public static ArrayList<HashMap<String, String>> getImages(Context context,
            String path, boolean isRe, Handler handler) {
        String format_path = formatPath(path);
        // reg
        String reg = Pattern.quote(format_path)
                + "/[^/]+\\.(([jJ][pP][gG])|([pP][nN][gG])|([wW][bB][mM][pP])|([gG][iI][fF])|([bB][mM][pP])|([jJ][pP][eE][gG]))";

        ArrayList<HashMap<String, String>> new_pics = new ArrayList<HashMap<String, String>>();

        HashMap<String, String> map = null;
        String[] projection = { MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA };

        ContentResolver cr = context.getContentResolver();
        // The LIKE filter matches the folder path anywhere in the stored path, including
        // subfolders, and results come in descending path order; the regex narrows this further.
        Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Images.Media.DATA + " like ?",
                new String[] { "%" + format_path + "%" },
                MediaStore.Images.Media.DATA + " desc");
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    map = new HashMap<String, String>();
                    String id = cur.getString(cur
                            .getColumnIndex(MediaStore.Images.Media._ID));
                    String path_tmp = cur.getString(cur
                            .getColumnIndex(MediaStore.Images.Media.DATA));
                    try {
                        if (isRe) {
                            // Rows whose file is no longer on disk are skipped in both modes.
                            if (path_tmp.matches(reg)
                                    && new File(path_tmp).exists()) {
                                map.put("image_id", id);
                                map.put("path", path_tmp);
                                new_pics.add(map);
                            }
                        } else {
                            if (new File(path_tmp).exists()) {
                                map.put("image_id", id);
                                map.put("path", path_tmp);
                                new_pics.add(map);
                            }
                        }
                        // send msg to handler every size times
                        int size = 200;
                        // After every 200 kept images the handler receives the same list object
                        // that is still being filled, so later additions are visible to the
                        // receiver.
                        if (handler != null && new_pics.size() > 0
                                && new_pics.size() % size == 0) {
                            Message msg = new Message();
                            msg.obj = new_pics;
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        }
        // when Loading complete,
        //send new_pics alse
        if(handler!=null){
            // A final message is always sent with the complete list, even when it is empty or its
            // size is a multiple of 200.
            Message msg = new Message();
            msg.obj = new_pics;
            handler.sendMessage(msg);
        }
        return new_pics;
        
    }    
    public static String delTail(String input){
        String reg = "/[^/]+\\.(([jJ][pP][gG])|([pP][nN][gG])|([wW][bB][mM][pP])|([gG][iI][fF])|([bB][mM][pP])|([jJ][pP][eE][gG]))";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(input);

        // Every match is removed, not just the last one. For example, "/sdcard/a/b.jpg" becomes
        // "/sdcard/a".
        return m.replaceAll("");

    }
  
    
    //add image in the Data base
    public static void addFileInDB(Context context, String filePath) {
        if (filePath != null) {
            Intent intentTMP = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE); 
            // Builds a file: URI from the raw path and asks the media scanner to index that file.
            Uri localUri = Uri.parse("file://" + filePath);
            Debugger.v("Uri", "addFileInDB uri="+localUri);
            intentTMP.setData(localUri);
            context.sendBroadcast(intentTMP);
        }
    }

    public static void addDirInDB(Context mContext, String dir) {
        // Scans only the images listed directly in dir, one broadcast per file.
        File[] images = getImgPath(dir);

        if (images != null && images.length > 0) {
            for (int i = 0; i < images.length; i++) {
                String image = images[i].getPath();
                addFileInDB(mContext, image);
            }
        }
    }
    
    public static void delFileInDB(Context context, String filePath) {
        ContentResolver cr = context.getContentResolver();
        // Deletes only rows whose stored path equals filePath exactly.
        cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?",
                new String[] { String.valueOf(filePath) });
    }
    public static void delDirInDB(Context context, String dir) {

        ContentResolver cr = context.getContentResolver();
        // The pattern "dir/%" also matches rows for files in nested subfolders, because LIKE's %
        // spans slashes.
        cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + " like ?",
                new String[] { formatPath(dir) + "/%" });
    
    }
    public static boolean delFileWithDB(Context context, String filePath) {
        File file = new File(filePath);
        // The media store row is removed only after the file itself was deleted, so a failed
        // delete leaves both in place.
        boolean isSucceed=file.delete();
        if(isSucceed){
            delFileInDB(context,filePath);
        }
        return isSucceed;            
    }
    
    public static boolean delDirWithDB(Context context, String dir) {
        File file = new File(dir);
        
        File[] list = file.listFiles();
        
        // Only direct children are deleted; a non-empty subfolder fails to delete, and then the
        // final delete of dir also fails and returns false.
        for(int i=0;list != null && i<list.length;i++){
            String fileTMP = list[i].getPath();
            delFileWithDB(context,fileTMP);

        }
        return file.delete();
    }
    public static String getPathByUri(Activity mContext, Uri uri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = mContext.getContentResolver().query(uri, proj, null, null, null);
        if (cursor == null) {
            return null;
        }

        // Throws IllegalArgumentException if the provider has no DATA column. An empty result
        // gives null.
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        String path = cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();
        return path;
    }
    
    public static String getFile(String filePath) {
        String imagePath = null;
        try {
            File[] listfiles = getImgPath(filePath);
            // If there are no images, or the folder cannot be read, the exception is caught and
            // null is returned. Otherwise the result is the first entry of the reverse-sorted
            // list.
            imagePath = listfiles[0].getPath();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return imagePath;
    }

    public static int getGalleryLayoutItemWidth(Context context) {
        // getDimension returns pixels as a float, and the cast truncates the fraction.
        return (int) context.getResources().getDimension(
                R.dimen.gallery_layout_child_width);
    }

    public static ArrayList<HashMap<String, Object>> getImageDir(File file) {
        File[] child = getDir(file);
        if (child == null) {
            child = new File[0];
        }
        ArrayList<HashMap<String, Object>> childList = new ArrayList<HashMap<String, Object>>();

        ImageFilter imageFilter = new ImageFilter();
        // Looks only at direct subfolders and keeps those holding at least one image file. Each
        // map holds the folder under "folder" and its images under "fileList".
        for (File fileTmp : child) {
            File[] childImage = fileTmp.listFiles(imageFilter);
            if (childImage != null && childImage.length > 0) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("folder", fileTmp);
                map.put("fileList", childImage);
                childList.add(map);
            }
        }
        return childList;
    }
    public static File[] getDir(File folderUrl) {

        FileFilter filterByFolder = new FolderFilter();
        // listFiles returns null when the path is not a readable directory; getImageDir replaces
        // that with an empty array.
        File[] folderList = folderUrl.listFiles(filterByFolder);

        return folderList;
    }
    public static File[] getImageFiles(File folderUrl) {

        ImageFilter im = new ImageFilter();
        File[] imageList = folderUrl.listFiles(im);

        return imageList;
    }
    
    public static int getPicSize(Context context){
        // Reads a dimension in pixels and truncates it to an int, as getBmpSize does for its own
        // resource.
        return (int) context.getResources().getDimension(
                R.dimen.grid_image_size);
        
    }
    
    public static int getBmpSize(Context context) {
        return (int) context.getResources().getDimension(
                R.dimen.grid_bmp_size);
    }

}
