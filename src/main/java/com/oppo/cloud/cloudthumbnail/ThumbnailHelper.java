/*
 * Builds small rounded thumbnails for files on disk, and category icons for files that have none.
 * getThumb picks a source by MIME prefix: a downsampled image rotated by its EXIF orientation, a
 * video frame, or an APK's icon. It then center-crops that source to 96x96 and rounds the corners,
 * recycling each intermediate bitmap along the way. getClassifyDrawable serves fallback drawables
 * from a static map of soft references keyed by type code. getMimeType supplies getThumb with the
 * MIME string derived from the path.
 */
package com.oppo.cloud.cloudthumbnail;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.oppo.gallery3d.R;
import com.oppo.media.OppoMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

public class ThumbnailHelper {
	private static final String TAG = "ThumbnailHelper";
	private static HashMap<Integer, SoftReference<Drawable>> imageCache = new HashMap<Integer, SoftReference<Drawable>>();
	public static Uri MEDIA_CONTENT_URI_IMAGE = MediaStore.Images.Media
			.getContentUri("external");
	public static Uri MEDIA_CONTENT_URI_VIDEO = MediaStore.Video.Media
			.getContentUri("external");
	public static Uri MEDIA_CONTENT_URI_OTHER = Uri
			.parse("content://media/all/other_files");
	/**
	 * Treats path as an APK archive and returns null when it cannot be parsed or its icon is not a
	 * BitmapDrawable. An installed app with the same package name and a launcher entry supplies
	 * the icon first; otherwise the icon is read from the archive's own resources.
	 */
	public static Bitmap getApplicationDrawable(Context context, String path) {
		Bitmap bitmap = null;
		PackageManager pm = context.getPackageManager();
		final PackageInfo pkg = pm.getPackageArchiveInfo(path, 0);
		if (pkg != null) {
			ApplicationInfo appInfo = pkg.applicationInfo;
			// The APK's own resources are read from the file itself.
			appInfo.sourceDir = path;
			appInfo.publicSourceDir = path;
			Drawable icon = getSystemApplicationDrawable(context, appInfo.packageName);
			if (icon == null) {
				try {
					icon = pm.getResourcesForApplication(appInfo).getDrawable(appInfo.icon);
					if (icon != null && icon instanceof BitmapDrawable) {
						// The copy is the bitmap that getThumb later recycles, so the drawable's
						// own bitmap is left untouched.
						bitmap = ((BitmapDrawable) icon)
						        .getBitmap().copy(Bitmap.Config.ARGB_8888, false);
					}
				} catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			} else if (icon instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) icon).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
			}
		}
		return bitmap;
	}

	/**
	 * Scans every launcher activity and returns the icon of the first one whose package matches.
	 * Returns null for an empty name or when nothing matches.
	 */
	private static Drawable getSystemApplicationDrawable(Context context, String packagename) {
		Drawable drawable = null;
		if (!TextUtils.isEmpty(packagename)) {
			PackageManager pm = context.getPackageManager();
			Intent mainIntnet = new Intent("android.intent.action.MAIN", null);
			mainIntnet.addCategory("android.intent.category.LAUNCHER");
			List<ResolveInfo> apps = pm.queryIntentActivities(mainIntnet, 0);
			if (apps != null) {
				int N = apps.size();
				for (int i = 0; i < N; i++) {
					ResolveInfo resolveInfo = apps.get(i);
					if (resolveInfo != null &&
							resolveInfo.activityInfo != null
					        && packagename.equals(resolveInfo.activityInfo.packageName)) {
						return resolveInfo.activityInfo.loadIcon(pm);
					}
				}
			}
		}
		return drawable;
	}

	/**
	 * Every branch, default included, loads the same file_image_icon resource and caches it under
	 * the given type. Each distinct type code therefore costs one resource load until the system
	 * clears its soft reference.
	 */
	public static Drawable getClassifyDrawable(Context context, int type) {
		Drawable dr = null;
		SoftReference<Drawable> sf = imageCache.get(type);
		if (null != sf) {
			dr = sf.get();
		}
		if (dr == null) {
			switch (type) {
			case 2:
				dr = context.getResources().getDrawable(R.drawable.file_image_icon);
				imageCache.put(type, new SoftReference<Drawable>(dr));
				break;
			case 3:
			case 5:
			case 524288:
			case 268435456:
				dr = context.getResources().getDrawable(R.drawable.file_image_icon);
				imageCache.put(type, new SoftReference<Drawable>(dr));
				break;
			case 4:
				dr = context.getResources().getDrawable(R.drawable.file_image_icon);
				imageCache.put(type, new SoftReference<Drawable>(dr));
				break;
			case 8:
			case 67108864:
			case 134217728:
				dr = context.getResources().getDrawable(R.drawable.file_image_icon);
				imageCache.put(type, new SoftReference<Drawable>(dr));
				break;
			case 16:
				dr = context.getResources().getDrawable(R.drawable.file_image_icon);
				imageCache.put(type, new SoftReference<Drawable>(dr));
				break;
			case 32:
				dr = context.getResources().getDrawable(R.drawable.file_image_icon);
				imageCache.put(type, new SoftReference<Drawable>(dr));
				break;
			case 64:
				dr = context.getResources().getDrawable(R.drawable.file_image_icon);
				imageCache.put(type, new SoftReference<Drawable>(dr));
				break;
			case 128:
			case 536870912:
			case 1073741824:
				dr = context.getResources().getDrawable(R.drawable.file_image_icon);
				imageCache.put(type, new SoftReference<Drawable>(dr));
				break;
			case 256:
				dr = context.getResources().getDrawable(R.drawable.file_image_icon);
				imageCache.put(type, new SoftReference<Drawable>(dr));
				break;
			case 512:
				dr = context.getResources().getDrawable(R.drawable.file_image_icon);
				imageCache.put(type, new SoftReference<Drawable>(dr));
				break;
			case 1024:
				dr = context.getResources().getDrawable(R.drawable.file_image_icon);
				imageCache.put(type, new SoftReference<Drawable>(dr));
				break;
			case 2048:
			case 4096:
				dr = context.getResources().getDrawable(R.drawable.file_image_icon);
				imageCache.put(type, new SoftReference<Drawable>(dr));
				break;
			case 8192:
			case 16384:
				dr = context.getResources().getDrawable(R.drawable.file_image_icon);
				imageCache.put(type, new SoftReference<Drawable>(dr));
				break;
			case 32768:
			case 1048576:
				dr = context.getResources().getDrawable(R.drawable.file_image_icon);
				imageCache.put(type, new SoftReference<Drawable>(dr));
				break;
			case 2097152:
			case 4194304:
				dr = context.getResources().getDrawable(R.drawable.file_image_icon);
				imageCache.put(type, new SoftReference<Drawable>(dr));
				break;
			case 8388608:
			case 16777216:
				dr = context.getResources().getDrawable(R.drawable.file_image_icon);
				imageCache.put(type, new SoftReference<Drawable>(dr));
				break;
			case 33554432:
				dr = context.getResources().getDrawable(R.drawable.file_image_icon);
				imageCache.put(type, new SoftReference<Drawable>(dr));
				break;
			default:
				dr = context.getResources().getDrawable(R.drawable.file_image_icon);
				imageCache.put(type, new SoftReference<Drawable>(dr));
				break;
			}
		}
		return dr;
	}

	/**
	 * Returns null for a null path, a missing file, a null context, a null MIME type, or a MIME
	 * type that is not image, video or application.
	 */
	public static Bitmap getThumb(String path, String mime_type, Context context) {
	    Bitmap bitmap = null;
		if ((path == null) || (!(new File(path).exists())) || (context == null)) {
			return bitmap;
		}
		if (mime_type == null) {
            return bitmap;
        }
		Bitmap bm = null;
		int mediatype = -1;
		if (mime_type.startsWith("image/")) {
			mediatype = TypeHelper.IMAGE_TYPE;
		} else if (mime_type.startsWith("video/")) {
			mediatype = TypeHelper.VIDEO_TYPE;
		} else if (mime_type.startsWith("application/")) {
			// For APKs, mediatype stays -1, so the icon skips the image and video steps below and
			// goes straight to cropping.
			bm = getApplicationDrawable(context, path);
			if (bm == null){
                return bitmap;
            }
		} else {
            return bitmap;
        }

		int nRotate = 0;
		if (TypeHelper.IMAGE_TYPE == mediatype) {
		    // Kind 1 is MediaStore's MINI_KIND, which gives a downsampled bitmap rather than the
		    // full image.
		    bm = ThumbnailUtils.createImageThumbnail(path,1);
			nRotate = readPictureDegree(path);
			if (nRotate != 0) {
                // Only called with a nonzero angle; rotatePicture recycles the unrotated bitmap
                // whenever it made a new one.
                bm = rotatePicture(bm, nRotate);
            }
		} else if (TypeHelper.VIDEO_TYPE == mediatype) {
			bm = createVideoThumbnailByOppoMediaMetadataRetriever(path, 1);
		}
		
		if (bm != null) {
			// extractThumbnail scales the shorter side to 96 and crops the center, recycling bm.
			// For example, 512x384 is scaled by 0.25 to 128x96 and then cropped to 96x96.
			bitmap = getRoundBitmapBytes(ThumbnailUtils.extractThumbnail(bm,96, 96,ThumbnailUtils.OPTIONS_RECYCLE_INPUT));
		}
		return bitmap;
	}

	/**
	 * Maps only the plain 90, 180 and 270 EXIF rotations to degrees. Mirrored orientations,
	 * missing tags and read failures all give 0.
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
			        ExifInterface.TAG_ORIENTATION,
			        ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * For degree 0 or a null bm it returns null rather than bm. Rotating 512x384 by 90 gives
	 * 384x512. If memory runs out, the original bitmap is returned instead.
	 */
	public static Bitmap rotatePicture(Bitmap bm, int degree) {
        Log.d(TAG, "rotatePicture, degree = " + degree);
		Bitmap returnBm = null;
		if ((degree != 0) && (bm != null)) {
			Matrix m = new Matrix();
			m.postRotate(degree);
			try {
				returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
			} catch (OutOfMemoryError e) {
			    Log.d(TAG, "rotatePicture OutOfMemoryError!! ");
			}
			if (returnBm == null) {
				returnBm = bm;
			}
			// The input is recycled only when a separate rotated bitmap replaced it.
			if (bm != returnBm) {
				bm.recycle();
			}
		}
		return returnBm;
	}

	/**
	 * bitmap must be non-null and is recycled here, so callers must use only the returned copy.
	 * Corners are rounded with an 8-pixel radius.
	 */
	public static Bitmap getRoundBitmapBytes(final Bitmap bitmap) {
		final int radius = 8;
		final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, radius, radius, paint);
		// SRC_IN keeps source pixels only where the rounded rectangle was painted, so the corners
		// stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		bitmap.recycle();
		return output;
	}

	/**
	 * Returns null for a null path, a missing file or a directory; otherwise the MIME type comes
	 * from the type code that TypeHelper derives from the path.
	 */
	public static String getMimeType(String path) {
		String mime_type = null;
		if (path != null) {
			File f = new File(path);
			if (f.exists()) {
				if (!f.isDirectory()) {
					mime_type = TypeHelper.getMimeType(TypeHelper.getTypeByPath(path));
				}
			}
		}
		return mime_type;
	}
	/**
	 * Any exception is logged and yields null. kind does not affect the result.
	 */
	private static Bitmap createVideoThumbnailByOppoMediaMetadataRetriever(
            final String videoPath, final int kind) {
        OppoMediaMetadataRetriever retriever = null;
        Bitmap bitmap = null;
        try {
            retriever = new OppoMediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            bitmap = retriever.getFrameAtTime(-1);
            if (bitmap == null) {
                return null;
            }
        } catch (Exception ex) {
            Log.e(TAG,"createVideoThumbnailByOppoMediaMetadataRetriever error ="+ex.getMessage());
        } finally {
            if (retriever != null) {
                retriever.release();
            }
        }
        return bitmap;
    }
}
