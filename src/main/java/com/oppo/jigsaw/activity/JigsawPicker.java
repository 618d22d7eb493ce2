/*
 * Manages the list of photos picked for a collage and mirrors it in a SelectedView strip with a
 * running count label. The constructor starts a daemon thread that prepares folders and copies
 * bundled assets, then wires the cancel, submit and strip-click listeners. Each pick goes through
 * addToList, which checks the count limit and aspect ratio, then fetches a thumbnail through the
 * host listener with a one-second limit and rotates it before adding it to the strip. Submit needs
 * at least the minimum count and passes the chosen paths and ids to TogetherManagerActivity.
 */
package com.oppo.jigsaw.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.oppo.cloud.cloudthumbnail.ThumbnailHelper;
import com.oppo.gallery3d.R;
import com.oppo.jigsaw.defView.SelectedView;
import com.oppo.jigsaw.forActivity.CommonParams;
import com.oppo.jigsaw.togetherfree.TogetherFreeActivity;
import com.oppo.jigsaw.utils.CopyAssetsToSdcard;
import com.oppo.jigsaw.utils.SaveFile;
import com.oppo.jigsaw.utils.ToastUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class JigsawPicker{
	private final static String TAG = "JigsawPicker";
	private final Context mContext;
	private final ContentResolver mContentResolver;
	/**
	 * List index i matches the position given to mSelectedView.addImageView, so strip clicks and
	 * list removals use the same positions.
	 */
	private ArrayList<ImageObject> mSelectedImages;
	private SelectedView mSelectedView;
	private final Activity mActivity;
	private TextView mPicCount;
	private ImageButton mCancelButton, mSubmitButtonton;
	private final onGetBitmapListener mGetBitmapListener;	
	
	private View.OnClickListener mOnClickCancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			mActivity.finish();
		}
	};
	private View.OnClickListener mOnClickSubmitListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Below the minimum count only a toast is shown and nothing is launched.
			if(mSelectedImages.size() < CommonParams.PIC_MIN_NUM){
				ToastUtil.showShortTime(mActivity, R.string.together_photo_lack);
			}else{
				String pathList[] = new String[mSelectedImages.size()];
				int imageIdList[] = new int[mSelectedImages.size()];
				for(int i = 0; i < mSelectedImages.size(); i++){
					ImageObject mImage = mSelectedImages.get(i);
					pathList[i] = mImage.filePath;
					imageIdList[i] = mImage.id;
				}
				// TogetherManagerActivity reads these three extra keys, and the two arrays are
				// parallel by index.
				Intent intent = new Intent(mActivity,TogetherManagerActivity.class);
				intent.putExtra("pathList", pathList);
				intent.putExtra("imageIdList", imageIdList);
				intent.putExtra("picNum", mSelectedImages.size());
				mActivity.startActivity(intent);
				// The host is told about the submit only after the next screen has been started.
				if(mGetBitmapListener != null)
					mGetBitmapListener.onSubmit();
			}
		}
	};	
	/**
	 * The context is cast to Activity, so it must be one. mContext is assigned before the thread
	 * starts, so LoadFolder never sees it unset.
	 */
	public JigsawPicker(Context context ,View root, onGetBitmapListener getBitmapListener){
		mActivity = (Activity) context;
		mContext = context;
		Thread t = new Thread(new LoadFolder());
		t.setDaemon(true);
		t.start();
		mContentResolver = mActivity.getContentResolver();
		mGetBitmapListener = getBitmapListener;
		mSelectedImages = new ArrayList<ImageObject>();
		initView(root);
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by the caller affect what gets submitted.
	 */
	public ArrayList<ImageObject> getSelectedImageList(){
		return mSelectedImages;
	}
	
	/**
	 * Replaces the list reference, so the strip positions and the count label stay as they were
	 * until they are next updated.
	 */
	public void setPickList(ArrayList<ImageObject> imageObjects){
		mSelectedImages = imageObjects;
	}
	
	public void copyAssets(Context ctx) {
		CopyAssetsToSdcard copyAssetsToSdcard = new CopyAssetsToSdcard(ctx);
		copyAssetsToSdcard.copyAsset("border", SaveFile.BORDER_PATH);
		copyAssetsToSdcard.copyAsset("basepaper", SaveFile.BasePaper_PATH);
	}
	
	public void pause(){
		
	}
	
	public void resume(){
		
	}
	
	/**
	 * After this, mSelectedImages is null, and any later add, click or submit call on this picker
	 * would fail.
	 */
	public void destroy(){
		if(mSelectedImages != null){
			mSelectedImages.clear();
			mSelectedImages = null;
		}
	}
	
	private class LoadFolder implements Runnable{
		public void run(){
			SaveFile.initFolder();
			copyAssets(mContext);
		}
	}
	
	private void initView(View root){
		mSelectedView = (SelectedView) root.findViewById(R.id.image_selected);
		mSelectedView.setClickEvent(mClickEvent);
		mCancelButton = (ImageButton) root.findViewById(R.id.together_cancel);
		mCancelButton.setOnClickListener(mOnClickCancelListener);
		mSubmitButtonton = (ImageButton) root.findViewById(R.id.together_submit);
		mSubmitButtonton.setOnClickListener(mOnClickSubmitListener);
		mPicCount = (TextView) root.findViewById(R.id.together_count);
		updateSelectedCount();
				
	}
	
	private SelectedView.ClickEvent mClickEvent = new SelectedView.ClickEvent() {
		public void clickEvent(int position) {
			// Positions outside the list are ignored. A valid one removes that entry and refreshes
			// the count label.
			if(position >= 0 && position < mSelectedImages.size()){
				mSelectedImages.remove(position);
				updateSelectedCount();
			}
		}
	};
	
	public interface onGetBitmapListener{
		public Bitmap onGetBitmap(int id);
		public void onSubmit();
	}
	
	// Loads the thumbnail on a worker thread, giving up after one second
	private Bitmap getBitmap(final int position) {
		// The id is read from the list by position, so the entry must already be in the list when
		// this is called.
		final int imageId = mSelectedImages.get(position).id;
		Bitmap bitmap = null;
		ExecutorService executor = Executors.newFixedThreadPool(1);
		Callable<Bitmap> c = new Callable<Bitmap>() {
			@Override
			public Bitmap call() throws Exception {
				return mGetBitmapListener.onGetBitmap(imageId);
			}
		};
		try{
			Future<Bitmap> result = executor.submit(c);
			// Waits at most 1000 ms. A timeout, an exception thrown by the listener or an
			// interrupt all end up in the catch block, and bitmap stays null.
			bitmap = result.get(1000, TimeUnit.MILLISECONDS);
		}catch (Exception e) {
			// On failure, the pending MediaStore thumbnail request for this image id is cancelled.
			MediaStore.Images.Thumbnails.cancelThumbnailRequest(mContentResolver, imageId);
		}
		// shutdown does not interrupt a task that is still running. It only lets the single worker
		// thread end once that task finishes.
		executor.shutdown();
		return bitmap;
	}
	
	private boolean isSizeSupport(String path){
		boolean isSupport = false;
		if(path != null){
			BitmapFactory.Options options = null;
			try{
				FileInputStream inputStream = new FileInputStream(path);
				options = getOptions(inputStream);
			}catch(Exception e){
				e.printStackTrace();
				return isSupport;
			}
			if(options != null){
				// Long side divided by short side. For 4000x600 the ratio is 6.67, which is
				// rejected; for 3000x600 it is 5.0, which is accepted.
				float scale = 1.0f * Math.max(options.outWidth, options.outHeight) / Math.min(options.outWidth, options.outHeight);
				if(scale <= 6.0f){
					isSupport = true;
				}
			}
		}
		return isSupport;
	}
	
	private BitmapFactory.Options getOptions(InputStream inputStream){
		BitmapFactory.Options options = null;
		if(inputStream != null){
			options = new BitmapFactory.Options();
			// Only the image bounds (outWidth and outHeight) are decoded, and no pixel memory is
			// allocated.
			options.inJustDecodeBounds = true;
			try{
				BitmapFactory.decodeStream(inputStream,null,options);
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return options;
	}
	
	public void addToList(ImageObject imageObject) {
		
		if(mSelectedImages.size() >= CommonParams.PIC_MAX_NUM){
			ToastUtil.showShortTime(mActivity,R.string.together_photo_exceed);
		}else if(!isSizeSupport(imageObject.filePath)){
			ToastUtil.showShortTime(mActivity,R.string.toast_not_support_size);
		}else{
			// The image is added before the thumbnail is fetched because getBitmap looks it up at
			// index size - 1.
			mSelectedImages.add(imageObject);		
			Bitmap temp = getBitmap(mSelectedImages.size() - 1);
			// The thumbnail is rotated by the angle that ThumbnailHelper reads from the file path,
			// and only when that angle is non-zero.
			int pictureAngle = ThumbnailHelper.readPictureDegree(imageObject.filePath);
			if(pictureAngle != 0){
				temp = ThumbnailHelper.rotatePicture(temp, pictureAngle);
			}
			if (temp == null) {
				// The entry is rolled back so that the list and the strip stay the same length.
				mSelectedImages.remove(mSelectedImages.size() - 1);
				ToastUtil.showShortTime(mActivity, R.string.create_bitmap_fail);
			}else{
				try{
					// The new view's position is the new last index, which matches the list entry.
					mSelectedView.addImageView(temp, mSelectedImages.size()-1);
				} catch (Exception e) {
					mSelectedImages.remove(mSelectedImages.size() - 1);
					e.printStackTrace();
				}
				updateSelectedCount();
			}
		}
	}
	
	private void updateSelectedCount(){
		mPicCount.setText(mActivity.getString(R.string.together_selectedCount, mSelectedImages.size()));
	}
	
	public void onPickImage(int id,String path) {
		// The constructor values are placeholders, and the id and path are set right after.
		ImageObject image = new ImageObject(0, "");
		image.id = id;
		image.filePath = path;
		addToList(image);
	}
	
}
