/*
 * Shows a horizontally scrolling strip of tag slots on a GL canvas, with tag entries read from a
 * TagDataLoader. When loading finishes, the slot count sets the content width and the visible slot
 * range. Each render advances the scroller, syncs mScrollX and draws the visible slots. Touch
 * events drive the scroller through the gesture detector and spring back into range on release.
 * Taps select a tag and notify TagIndexChangeListener; a long press enters delete mode, where
 * tapping the current deletable tag opens a confirmation dialog that ends in deleteTag.
 * setTagDataLoader must be called before loading, rendering or tapping, since those paths
 * dereference the loader.
 */
package com.oppo.gallery3d.ui;

import android.util.Log;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.app.LoadingListener;
import com.oppo.gallery3d.app.TagDataLoader;
import com.oppo.gallery3d.common.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Tag Scroll View
 */
public class TagScrollView extends GLView implements LoadingListener{
	private final static String TAG = "TagScrollView";
	public static final int RENDER_MORE_PASS = 1;
	public static final int RENDER_MORE_FRAME = 2;
	/**
	 * Returned by getTagIndexByPosition for points left of the first slot or right of the last.
	 */
	private static final int INDEX_NONE = -1;
	/**
	 * Set on ACTION_DOWN and cleared by the first onScroll, which adds the movement recorded
	 * between the down event and that first scroll to its distance.
	 */
	private boolean mFirstInScroll = false;
	private final Rect mTempRect = new Rect();
	private TagIndexChangeListener mTagIndexChangeListener;
	private GalleryActivity mActivity;
	/**
	 * 标签数据加载器
	 */
	private TagDataLoader mTagDataLoader;
	
	/**
	 * 当前选中的标签索引
	 */
	private int mCurrTagIndex;
	/**
	 * True when the scroller was still animating at ACTION_DOWN; that touch then only stops the
	 * animation, and tap and long press are ignored.
	 */
	private boolean mDownInScrolling;
	private Context mAndroidContext;

	/**
	 * 三部分组成:标签的图标,标签的文字和分隔线
	 */
	private StringTextureHelper mStringTextureMgr;
	private IconTextureHelper mIconTextureMgr;	
	private NewIconTextureHelper mNewIconTextureMgr;
	/**
	 * 删除按钮
	 */
	private final ResourceTexture mDeleteIcon;
	private NinePatchTexture mListDivide;
	
	private Spec mSpec;
	/**
	 * 按下时记录的初始位置
	 */
	private int mCurrentX;
	/**
	 * X of the ACTION_DOWN event; mCurrentX tracks move events until the first scroll, and both
	 * are reset to 0 on up or cancel.
	 */
	private int mOriginX;
	
	private final GestureDetector mGestureDetector;
	private final VelocityHelper mVelocityHelper;
    private final ScrollerHelper mScroller;
  
    /**
     * Total scrollable width in pixels, recomputed by setTagCount; 0 when there are no tags.
     */
    private int mContentLength;
    
    /**
     * Half-open range [mVisibleStart, mVisibleEnd) of slot indices that render draws; both are 0
     * when nothing is visible.
     */
    private int mVisibleStart;
    private int mVisibleEnd;
    private int mTagCount;
    
    private boolean mDeleteState; //删除状态开关
    private int deleteTagindex;  //删除的标签索引
    /**
     * Inset in pixels applied at both ends of the divider drawn along the bottom edge.
     */
    private int divider;
    
    /**
     * Layout metrics in pixels supplied by the caller. slotWidth plus slotGap is the stride
     * between slot left edges and is used as a divisor, so it must not be zero.
     */
    public static class Spec{
    	public int slotWidth = -1;
    	public int slotHeight = -1;
    	public int slotGap = -1;
    	public int topPadding = -1;
    	public int horizontalPadding = -1;
    	public int backgroud = 0xffF2F2F2;
    	public int deleteBtnSize;
    	public int textTopMargin;
    	public float stringTextSize;
    	public int countStringColor;
    	public int height;
    }
    
    /**
     * Lazily caches icons for user-created tags from six drawable names, each in a plain variant
     * and an "_on" selected variant. The cache key is index*2, plus 1 when selected: for example,
     * index 2 selected uses key 5 and unselected uses key 4, so the two variants never collide.
     */
    private final class NewIconTextureHelper{
		private String[] idStrings = null;
		private HashMap<Integer,ResourceTexture> mIconTextures = new HashMap<Integer, ResourceTexture>(SIZE);
		public static final int SIZE = 6;
		
		public NewIconTextureHelper() {
			this.idStrings = new String[]{
					"tag_custom1",
					"tag_custom2",
					"tag_custom3",
					"tag_custom4",
					"tag_custom5",
					"tag_custom6"
			};
		}
		
		public ResourceTexture get(int index,boolean selected){
			// renderItem passes ID % 6, which stays within 0..5 for non-negative IDs.
			if(index >= idStrings.length || index < 0)throw new IndexOutOfBoundsException("index="+index+" count="+idStrings.length);
			
			int i = selected? index * 2 + 1 : index * 2;
			
			ResourceTexture iconTexture = mIconTextures.get(i);
			if(iconTexture == null){
				StringBuilder sb = new StringBuilder(idStrings[index]);
				if(selected)sb.append("_on");
				
				int id = mAndroidContext.getResources().getIdentifier(sb.toString(), "drawable", mAndroidContext.getPackageName());
				
				iconTexture = new ResourceTexture(mAndroidContext, id);
				mIconTextures.put(i, iconTexture);
			}
			return iconTexture;
		}
		
		/**
		 * Recycles every cached texture and empties the map, so a later get reloads the drawable.
		 */
		public void destroy(){
			if(mIconTextures != null){
				Iterator<?> iter = mIconTextures.entrySet().iterator();
				while(iter.hasNext()){
					@SuppressWarnings("unchecked")
					Map.Entry<Integer, ResourceTexture> entry = (Map.Entry<Integer, ResourceTexture>) iter.next();
					ResourceTexture mIconTexture = entry.getValue();
					mIconTexture.recycle();
				}
				mIconTextures.clear();
			}
		}
    }
    
	/**
	 * Same caching scheme for built-in tags, with drawable names of the form "tag_" plus an entry
	 * of the tag_name_string array. Icons are chosen by slot index, and the last array entry
	 * serves as the add-tag icon.
	 */
	private final class IconTextureHelper{
		private String[] idStrings = null;
		private HashMap<Integer,ResourceTexture> mIconTextures = new HashMap<Integer, ResourceTexture>(6);
		
		public IconTextureHelper(){
			final String[] defaultTagNames = mAndroidContext.getResources().getStringArray(R.array.tag_name_string);
			int length = defaultTagNames.length;
			idStrings = new String[length];
			for (int i = 0; i < length; i++) {
				idStrings[i] = defaultTagNames[i];
			}
		}
		
		public ResourceTexture get(int index,boolean selected){
			if(index >= idStrings.length || index < 0)throw new IndexOutOfBoundsException("index="+index+" count="+idStrings.length);
			
			int i = selected? index * 2 + 1 : index * 2;
			
			ResourceTexture iconTexture = mIconTextures.get(i);
			if(iconTexture == null){
				StringBuilder sb = new StringBuilder("tag_").append(idStrings[index]);
				if(selected)sb.append("_on");
				
				int id = mAndroidContext.getResources().getIdentifier(sb.toString(), "drawable", mAndroidContext.getPackageName());
				
				iconTexture = new ResourceTexture(mAndroidContext, id);
				mIconTextures.put(i, iconTexture);
			}
			return iconTexture;
		}
		
		/**
		 * Used for the entry whose ID is 0, which is shown as the create-tag slot.
		 */
		public ResourceTexture getAddTag(boolean selected){
			return get(idStrings.length - 1, selected);
		}
		
		public void destroy(){
			if(mIconTextures != null){
				Iterator<?> iter = mIconTextures.entrySet().iterator();
				while(iter.hasNext()){
					@SuppressWarnings("unchecked")
					Map.Entry<Integer, ResourceTexture> entry = (Map.Entry<Integer, ResourceTexture>) iter.next();
					ResourceTexture mIconTexture = entry.getValue();
					mIconTexture.recycle();
				}
				mIconTextures.clear();
			}
		}
	}
    
	/**
	 * 文本助手类
	 */
	private class StringTextureHelper {
		private float maxTextWidth;
		private TextPaint paint;
		private int textColor;
		private HashMap<String, StringTexture> mStringTextures = new HashMap<String, StringTexture>(21);
		
		public StringTextureHelper(float textSize, int color,float maxTextWidth){
			this.maxTextWidth = maxTextWidth;
			paint = new TextPaint();
			paint.setTextSize(textSize);
			paint.setAntiAlias(true);
			paint.setColor(color);
			textColor = color;
		}
		
		/**
		 * The cache is keyed by the full name, not the truncated text. The paint only measures the
		 * text; the texture itself is built with the spec text size and color.
		 */
		public StringTexture get(String tagName){
			String limitString = getLimitString(tagName);
			StringTexture stringTexture = mStringTextures.get(tagName);
			if(stringTexture == null){
				stringTexture = StringTexture.newInstance(limitString, mSpec.stringTextSize, textColor);
				mStringTextures.put(tagName, stringTexture);
			}
			return stringTexture;
		}
		
		/**
		 * The name must already be cached by get, because the removed texture is recycled without
		 * a null check.
		 */
		public void remove(String tagName){
			StringTexture st = mStringTextures.remove(tagName);
			st.recycle();
		}
		
		public void destroy(){
			if(mStringTextures != null){
				Iterator<?> iter = mStringTextures.entrySet().iterator();
				while(iter.hasNext()){
					@SuppressWarnings("unchecked")
					Map.Entry<String, StringTexture> entry = (Map.Entry<String, StringTexture>) iter.next();
					StringTexture mStringTexture = entry.getValue();
					mStringTexture.recycle();
				}
				mStringTextures.clear();
			}
		}
		
		/**
		 * The allowed width is maxTextWidth plus the width of "...". If maxTextWidth is 100 and
		 * "..." measures 12, any name narrower than 112 is returned whole. Otherwise characters
		 * are dropped from the end until the prefix plus "..." is narrower than 112. If nothing
		 * fits, the loop ends with the first character plus "...".
		 */
		private String getLimitString(String string){
			if(null == string){
				return null;
			}
			if(null == paint) {
				return null;
			}
			float text_width = paint.measureText(string, 0, string.length());
			float line_width = maxTextWidth + paint.measureText("...");
			if(text_width < line_width){
				return string;
			}
			
			String result = null;
			for(int i = string.length(); i > 0; i--){
				result = string.substring(0, i) + "...";
				float text_width_limit = paint.measureText(result);
				if(text_width_limit < line_width){
					break;
				}
			}
			return result;
		}
	}
	
	
	/**
	 * slotWidth is passed as the maximum text width. The view attaches itself to the activity's GL
	 * root at the end of construction.
	 */
	public TagScrollView(GalleryActivity activity, Spec spec) {
		mAndroidContext = activity.getAndroidContext();
		mStringTextureMgr = new StringTextureHelper(spec.stringTextSize, spec.countStringColor, spec.slotWidth);
		mIconTextureMgr = new IconTextureHelper();
		mDeleteIcon = new ResourceTexture(activity.getAndroidContext(), R.drawable.tag_delete);
		mNewIconTextureMgr = new NewIconTextureHelper();
		mSpec = spec;
		mGestureDetector = new GestureDetector((Context) activity, new MyGestureListener());
		mVelocityHelper = new VelocityHelper((Context) activity);
        mScroller = new ScrollerHelper((Context) activity);
        mActivity = activity;
        mListDivide = new NinePatchTexture(mAndroidContext, R.drawable.day_division);
        divider = mAndroidContext.getResources().getDimensionPixelSize(R.dimen.timer_album_divider_margin);
        onAttachToRoot(activity.getGLRoot());
	}
	

	public void setTagIndexChangeListener(TagIndexChangeListener tagListener) {
		this.mTagIndexChangeListener = tagListener;
	}
	public void setTagDataLoader(TagDataLoader tagDataLoader){
		this.mTagDataLoader = tagDataLoader;
	}
	
	/**
	 * Without force, an unchanged position skips the visible-range recomputation.
	 */
	private void updateScrollPosition(int position, boolean force) {
        if (!force && position == mScrollX) return;
        mScrollX = position;
        updateVisibleRange(position);
    }

    /**
     * With a stride of 100, position 250 and width 480, start = 250/100 = 2 and end =
     * (250+480+99)/100 = 8, then end is capped at mTagCount. If start is not below end, as with
     * zero tags, both bounds reset to 0 and render draws nothing.
     */
    private void updateVisibleRange(int position) {
        final int width = getWidth();
        int start = position / (mSpec.slotWidth + mSpec.slotGap); //向下取整(不能整除的情况下)
        start = Math.max(0, start);
        int end = (position + width + mSpec.slotWidth + mSpec.slotGap -1) / (mSpec.slotWidth + mSpec.slotGap); //向上取整
        end = Math.min(end, mTagCount);
        if (start != mVisibleStart || end != mVisibleEnd) {
        	if(start < end){
        		mVisibleStart = start;
        		mVisibleEnd = end;
        	}else{
        		mVisibleEnd = 0;
        		mVisibleStart = 0;
        	}
        }
    }
    
    /**
     * 最大允许的滑动位移
     * @return
     */
    private int getScrollLimit() {
        int limit = mContentLength - getWidth();
        if (limit <= 0) limit = 0;
        return limit;
    }
	
    /**
     * 设置队列中总的标签数
     * @param count
     */
	public void setTagCount(int count){
		mTagCount = count;
		if(count <= 0){
			mContentLength = 0;
		}else{
			mContentLength = mSpec.horizontalPadding * 2 + (count - 1) * (mSpec.slotGap + mSpec.slotWidth) + mSpec.slotWidth;
		}
		updateVisibleRange(mScrollX); //重新计算需要显示的区域
	}
	
	/**
	 * Returns 0 for an invalid index, the same ID the create-tag entry carries.
	 */
	public long getCurrentTagId(){
		return mTagDataLoader.isValid(mCurrTagIndex) ? mTagDataLoader.get(mCurrTagIndex).mID : 0;
	}
	
	public String getCurrentTagName() {
		return mTagDataLoader.isValid(mCurrTagIndex) ? mTagDataLoader.get(mCurrTagIndex).mTagName : "";
	}
	
	/**
	 * If the slot is cut by the right edge (translateLeft), scrolls so its right edge plus half a
	 * gap shows. If it is cut by the left edge, scrolls back by the same rule. With scroll 0,
	 * width 480, a slot at 450..550 and a gap of 20: 550 - 480 + 10 = 80, animated over 80 ms.
	 */
	private void translateSlot(int index, boolean translateLeft){
		Rect r = getTagRect(index);
		if(r == null)return;
		
		int x = mScrollX;
		int xDeta = 0;
		
		if(translateLeft){
			x += getWidth();
			if(r.left < x && r.right > x){
				xDeta = r.right - x + mSpec.slotGap / 2;
			}
		}else{
			if(r.left < x && r.right > x){
				xDeta = -x + r.left - mSpec.slotGap / 2;
			}
		}
		if(xDeta != 0){
			mScroller.startScroll(xDeta, 80);
		}
	}
	
	public String getTagName(int index) {
		return mTagDataLoader.get(index).mTagName;
	}
	
	/**
	 * In delete mode, the index is kept in deleteTagindex for ConfirmDialogListener. Cancel and
	 * the negative button do nothing, so the tag stays.
	 */
	public void onSingleTapUp(int index){
		/*删除模式下弹出确认对话框*/
		Log.e(TAG,"single tap up");
		if(mDeleteState){
			if(!mTagDataLoader.isValid(index)){
				return;
			}
			deleteTagindex = index;
			ConfirmDialogListener cdl = new ConfirmDialogListener();
			String confirmMsg = mActivity.getResources().getString(R.string.remove_tag_comform);
			new AlertDialog.Builder(mActivity.getAndroidContext())
					.setTitle(R.string.remove_tag)
					.setMessage(confirmMsg)
					.setOnCancelListener(cdl)
					.setPositiveButton(R.string.ok, cdl)
					.setNegativeButton(R.string.cancel, cdl)
					.create()
					.show();
		}else{
			load(index);
		}
	}
	
	/**
	 * An entry with ID 0 triggers onClickCreateTag without changing the selection. Any other new
	 * index becomes current and is reported with NONE as the second mask. Tapping the current tag
	 * again does nothing.
	 */
	private void load(int index) {
		final Rect r = getTagRect(index);
		if (r == null) {
			return;
		}
		
		final TagDataLoader.DataEntry dataEntry = mTagDataLoader.get(index);
		if (dataEntry != null && dataEntry.mID == 0) {
			mTagIndexChangeListener.onClickCreateTag(index);
		} else if (mCurrTagIndex != index) {
			mCurrTagIndex = index;
			
			if (dataEntry != null && dataEntry.mID != 0) {
				mTagIndexChangeListener.onTagIndexChange(dataEntry.mTagFlag,
						TagIndexChangeListener.NONE, mCurrTagIndex);
			}
			invalidate();
		}
	}
	
	/**
	 * Re-reports the current tag even though the index has not changed.
	 */
	public void updateLoad() {
		final TagDataLoader.DataEntry entry = mTagDataLoader.get(mCurrTagIndex);
		if (entry != null && entry.mID != 0) {
			mTagIndexChangeListener.onTagIndexChange(entry.mTagFlag,
					TagIndexChangeListener.NONE, mCurrTagIndex);
		}
		invalidate();
	}
	
	public void setCreateTagIndex(int index) {
		mCurrTagIndex = index;
		invalidate();
	}
	
	/**
	 * Runs under the render lock. The steps are ordered so that the data, the cached text and the
	 * count are all updated before the current index is adjusted and the scroll is pulled back
	 * within range.
	 */
	private void deleteTag(int index){
		/* 前5个标签不可删除 */
		if(index < 5)return;
		
		lockRendering();
		try{
			final TagDataLoader.DataEntry oldEntry = mTagDataLoader.get(index);
			/* 系统标签不可被删除 */
			if(oldEntry.mIsForce == 1)return;
			final String tagName = oldEntry.mTagName;
			
			/* 删除数据 */
			mTagDataLoader.delete(index);
			mStringTextureMgr.remove(tagName);
			// Decrementing first lets setTagCount recompute the content length and visible range
			// for the shorter list.
			setTagCount(--mTagCount);
			
			/*删除标签后移动当前标签*/
			if(index <= mCurrTagIndex){
				--mCurrTagIndex;
			}
			
			/*获取新的当前标签，改变显示状态*/
			final TagDataLoader.DataEntry entry = mTagDataLoader.get(mCurrTagIndex);
			if(entry != null){
				mTagIndexChangeListener.onTagIndexChange(entry.mTagFlag, oldEntry.mTagFlag, mCurrTagIndex);
			}
			
			// If the scroller now sits past the shorter content, it animates back by the negative
			// difference over 1000 ms.
			final int limit = getScrollLimit();
			final int curLimit = mScroller.getPosition();
			if(curLimit > limit){
				int deta = limit - curLimit;
				if(deta != 0){
					mScroller.forceFinished();
					mScroller.startScroll(deta, 1000);
				}
			}
			invalidate();
		}finally{
			unlockRendering();
		}
	}

	/**
	 * Allocates a new Rect in content coordinates; returns null for an out-of-range index.
	 */
	private Rect getTagRect(int slotIndex) {
		if(slotIndex < 0 || slotIndex > mTagCount - 1)return null;
			
		Rect r = new Rect();
		int tagXpos = mSpec.horizontalPadding + mSpec.slotGap * slotIndex + mSpec.slotWidth * slotIndex;
		r.set(tagXpos, mSpec.topPadding, tagXpos + mSpec.slotWidth, mSpec.topPadding
				+ mSpec.slotHeight);
		return r;
	}
	
	/**
	 * The velocity helper and the gesture detector see every event before the switch. ACTION_UP or
	 * ACTION_CANCEL springs an overscrolled position back within [0, limit]: a position of -60
	 * gives a delta of 60 over 1000 ms. Every event is consumed.
	 */
	protected boolean onTouch(MotionEvent event) {
		mVelocityHelper.onTouch(event);
		mGestureDetector.onTouchEvent(event);

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:{
				mFirstInScroll = true;
				mCurrentX = (int) event.getX();
				mOriginX = (int) event.getX();
				mDownInScrolling = !mScroller.isFinished();
				mScroller.forceFinished();
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				mCurrentX = 0;
				mOriginX = 0;
				int limit = mScroller.getPosition();
				int deta = 0;
				if (limit < 0) {
					deta = -limit;
				} else if (limit > getScrollLimit()) {
					deta = getScrollLimit() - limit;
				}
				
				if(deta != 0){
					mScroller.forceFinished();
					mScroller.startScroll(deta, 1000);
				}
				invalidate();
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (mFirstInScroll) {// 如果第一次记录初始位置
					mCurrentX = (int) event.getX();
				}
				break;
			}
			default: {
			}
		}
		return true; // 结束处理事件
	}
	
	/**
	 * The visible range depends on the width, so it is recomputed when the bounds change.
	 */
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if(changed){
			updateVisibleRange(mScrollX);
		}
	}
	
	/**
	 * The scroller is advanced before the slots are drawn, so mScrollX and the visible range match
	 * the current frame. Slots are drawn from the last to the first. The divider is drawn after
	 * the translation is undone, so it stays fixed along the bottom edge.
	 */
	protected void render(GLCanvas canvas) {
		super.render(canvas);
		canvas.fillRect(0, 0, getWidth(), getHeight(),mActivity.getResources().getColor(R.color.oppo_background_color));

		// 更新动画
		long time = AnimationTime.get();
		boolean more = mScroller.advanceAnimation(time);
		updateScrollPosition(mScroller.getPosition(), false);
		
		canvas.translate(-mScrollX, -mScrollY);
		// render items
		for (int i = mVisibleEnd - 1; i >= mVisibleStart; i--) {
			renderItem(canvas, i);
		}
		canvas.translate(mScrollX, mScrollY);


		// Requests another frame while the scroll animation is still running.
		if (more) {
			invalidate();
		}
		
		mListDivide.draw(canvas, divider, getHeight() - mListDivide.getHeight(), 
				getWidth() - divider * 2, mListDivide.getHeight());
	}
	
	/**
	 * System tags (mIsForce 1) use icons by slot index, or the add icon when their ID is 0. User
	 * tags use ID % 6, so their icon follows the ID rather than the position. The current index
	 * gets the selected variant. Text is centered horizontally, and the delete badge appears only
	 * on the current, non-system tag in delete mode.
	 */
	private void renderItem(GLCanvas canvas, int index) {
		canvas.save(3);
		Rect r = getSlotRect(index, mTempRect);
		canvas.translate(r.left, r.top, 0);
		
		final TagDataLoader.DataEntry entry = mTagDataLoader.get(index);
		final String tagName = entry.mTagName;
		final StringTexture st = mStringTextureMgr.get(tagName);
		final long ID = entry.mID;
		final ResourceTexture it;
		if(mCurrTagIndex != index){
			if(entry.mIsForce == 1){
				if(ID == 0){
					it = mIconTextureMgr.getAddTag(false);
				}else{
					it = mIconTextureMgr.get(index, false);
				}
			}else{
				it = mNewIconTextureMgr.get((int)(ID % 6), false);
			}
		}else{
			if(entry.mIsForce != 1){
				it = mNewIconTextureMgr.get((int)(ID % 6), true);
			}else{
				if(ID == 0){
					it = mIconTextureMgr.getAddTag(true);
				}else{
					it = mIconTextureMgr.get(index, true);
				}
			}
		}
		
		it.draw(canvas, 0, 0, r.width(), r.height());
		st.draw(canvas, (mSpec.slotWidth - st.mWidth) / 2,
				r.bottom - mSpec.textTopMargin);
		
		if (mDeleteState && (index == mCurrTagIndex) && entry.mIsForce == 0) {
			mDeleteIcon.draw(canvas, 0, 0, mSpec.deleteBtnSize, mSpec.deleteBtnSize);
		}
		canvas.restore();
	}
	
	private class MyGestureListener implements GestureDetector.OnGestureListener {

		public void onShowPress(MotionEvent e) {}

		public boolean onDown(MotionEvent e) {
			return true;
		}

		/**
		 * The velocity is negated so that a leftward fling moves the scroll position forward,
		 * bounded to 0..limit. The fling is not handled when the content fits.
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean handled = false;
			final int limit = getScrollLimit();
			if(limit != 0){
				float velocity = mVelocityHelper.getXVelocity();
				mScroller.fling((int) -velocity, 0, limit);
				invalidate();
				handled = true;
			}
			return handled;
		}

		/**
		 * Overscroll is capped at half the view width beyond either end. While the position is
		 * already past an end, each step is halved to add resistance. With width 480 (offset 240),
		 * limit 1000, current 1100 and distance 30: 1130 is within 1240, so the step is halved to
		 * 15.
		 */
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (mFirstInScroll) {
				distanceX += (mCurrentX - mOriginX);
				mFirstInScroll = false;
			}
			
			final float TouchSlopFactor = 0.5F;
			float deta = distanceX;
			int current = mScroller.getPosition();
			float offset = TouchSlopFactor * getWidth();
			
			if (current + deta > getScrollLimit() + offset) {
				deta = getScrollLimit() + offset - current;
			} else if (current + deta < -offset) {
				deta = -offset - current;
			}
			
			if(current > getScrollLimit() || current < 0){
				deta = deta / 2;
			}
			
			mScroller.startScroll(Math.round(deta), 0);
			invalidate();
			return true;
		}
		
		/**
		 * Runs under the GL root's render-thread lock. A tap within one slot width of either edge
		 * also scrolls the tapped slot fully into view. In delete mode only the current,
		 * non-system tag reacts, which leads to the confirmation dialog.
		 */
		public boolean onSingleTapUp(MotionEvent e) {
			// 按下时仍在滚动则不处理点击
			if (mDownInScrolling){
				return true;
			}

			GLRoot root = getGLRoot();
			root.lockRenderThread();
			try {

				int x = (int) e.getX();
				int index = getTagIndexByPosition(x, e.getY());
				
				//不在任何标签上
				if(index == INDEX_NONE)return true;
				
				if(x < mSpec.slotWidth || x > getWidth() - mSpec.slotWidth){
					translateSlot(index, x >= mSpec.slotWidth);
				}
				
				TagDataLoader.DataEntry entry = mTagDataLoader.get(index);
				if(entry == null){
					/* 还没加载数据 */
					return true;
				}
				
				if(mDeleteState && ((entry.mIsForce == 1) || (index != mCurrTagIndex))){
					return true;
				}
	
				TagScrollView.this.onSingleTapUp(index);
			} finally {
				root.unlockRenderThread();
			}
			return true;
		}
		
		/**
		 * Enters delete mode only for a loaded, non-system tag when not already in delete mode. It
		 * notifies the listener first and then selects that tag through load.
		 */
		public void onLongPress(MotionEvent e) {
			if(mDownInScrolling){
				return;
			}
			lockRendering();
			try {
				
				int index = getTagIndexByPosition(e.getX(), e.getY());
				
				//不在任何标签上
				if(index == INDEX_NONE)return;
				
				/*如果数据没有加载,返回*/
				TagDataLoader.DataEntry entry = mTagDataLoader.get(index);
				if(entry == null){
					return;
				}
				
				/*已在删除状态或是系统标签,则不进入删除状态*/
				if(mDeleteState || (entry.mIsForce == 1)){
					return;
				}
				
				enterDeleteMode();
				mTagIndexChangeListener.onLongTapTag();
				load(index);
			} finally {
				unlockRendering();
			}
		}
	}
	
	public void leaveDeleteMode() {
		this.mDeleteState = false;
		invalidate();
	}
	
	public void enterDeleteMode() {
		this.mDeleteState = true;
		invalidate();
	}
	
	/**
	 * Clamps to [0, limit]: with a limit of 300, a request for 500 becomes 300.
	 */
	public void setScrollPosition(int position){
		position = Utils.clamp(position, 0, getScrollLimit());
		mScroller.setPosition(position);
		updateScrollPosition(position, false);
	}

	/**
	 * Same geometry as getTagRect, but fills the caller's rect; renderItem passes mTempRect to
	 * avoid allocating a Rect per slot.
	 */
	private Rect getSlotRect(int slotIndex, Rect rect) {
		if(slotIndex < 0 || slotIndex > mTagCount - 1)return null;
		
		int tagXpos = mSpec.horizontalPadding + (mSpec.slotGap + mSpec.slotWidth) * slotIndex;
		rect.set(tagXpos, mSpec.topPadding, tagXpos + mSpec.slotWidth, mSpec.topPadding
				+ mSpec.slotHeight);
		return rect;
	}
	
	/**
	 * Converts view x to content x by adding mScrollX and subtracting the padding; y is ignored. A
	 * gap counts as part of the slot to its left. With padding 10, stride 100, scroll 0 and x 215:
	 * 205/100 = 2.
	 */
	private int getTagIndexByPosition(float x,float y){
		/*检查是否在按钮区里面*/
		int x_i = Math.round(x);
		x_i += mScrollX - mSpec.horizontalPadding;
		if(x_i < 0)return INDEX_NONE;
		int index = x_i / (mSpec.slotWidth + mSpec.slotGap);
		if(index >= mTagCount)return INDEX_NONE;
		return index;
	}
	
	/**
	 * Recycles the cached icon, text and delete textures.
	 */
	public void destroy() {
		mIconTextureMgr.destroy();
		mNewIconTextureMgr.destroy();
		mStringTextureMgr.destroy();
		mDeleteIcon.recycle();
	}
	
    private class ConfirmDialogListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {//点击确定
                deleteTag(deleteTagindex);
            }
        }

		public void onCancel(DialogInterface dialog) {}

    }
    
	/**
	 * 标签选择发生变化时的回调接口
	 */
	public interface TagIndexChangeListener {
	    /**
	     * tagMask is the flag of the newly current tag; the second argument is the deleted tag's
	     * flag, or NONE when nothing was deleted.
	     */
	    public void onTagIndexChange(long tagMask, long addTagMask, int position);
	    public void onClickCreateTag(int position);
	    public void onLongTapTag();
	    public static final long NONE = 0;
	}

	@Override
	public void onLoadingStarted() {
	}

	@Override
	public void onLoadingFinished() {
		setTagCount(mTagDataLoader.size());
		invalidate();
	}
	
	public void reloadTagData(){
		mTagDataLoader.reload();
	}

	public void resume() {
		mTagDataLoader.resume();
	}
	
	public void pause() {
		mTagDataLoader.pause();
	}
}
