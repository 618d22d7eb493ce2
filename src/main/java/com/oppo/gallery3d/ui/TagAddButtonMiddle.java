/*
 * Draws a tag-add button in the GL view tree whose face changes with the selected tag strip index
 * and which darkens while pressed or highlighted. setTagScrollIndex loads the face texture for
 * indices 1 to 4 on first use and triggers a redraw. render then picks the face by that index,
 * falling back to the normal face for other values. A touch that ends inside the button notifies
 * the listener and starts the add-tag activity with the current tag flag. destroy recycles every
 * texture that was loaded.
 */
package com.oppo.gallery3d.ui;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import com.oppo.gallery3d.R;

public class TagAddButtonMiddle extends GLView {
	
    private static final String TAG = "TagAddButtonMiddle";
    private int mBoxWidth;
    private int mBoxHeight;
    private ResourceTexture tag_middle_food;
    private ResourceTexture tag_middle_normal;
    private ResourceTexture tag_middle_travel;
    private ResourceTexture tag_middle_family;
    private ResourceTexture tag_middle_love;
    private ResourceTexture tag_middle_friend;
    private boolean isHighlight;
    private boolean isPress;

    private Context mContext;

    private OnClickListener mOnClickListener;
    private ResourceTexture mPress;
    private ResourceTexture mNormal;
    /**
     * Sent as the "tagIndex" extra of the add-tag intent; setTagFlag replaces it.
     */
    private long mTagFlag = 1L;
	private int tagScrollView_Index = 0;
    
    /**
     * Only the index-0 and default faces and the press pair are loaded here; the other faces wait
     * for setTagScrollIndex.
     */
    public TagAddButtonMiddle(Context context) {
    	
    	tag_middle_food = new ResourceTexture(context, R.drawable.tagadd_middle_food);
    	tag_middle_normal = new ResourceTexture(context, R.drawable.tagadd_middle_normal);
    	mPress = new ResourceTexture(context, R.drawable.tag_add_bottom_p);
		mNormal = new ResourceTexture(context, R.drawable.tag_add_bottom);
    	
    	mContext = context;
    }
    
    public void setOnClickListener(OnClickListener onClickListener){
    	
    	mOnClickListener = onClickListener;
    }
    
    public void setTagScrollIndex(int tagScrollView_Index){
    	
    	this.tagScrollView_Index = tagScrollView_Index;
    	
    	// Other indices, 0 included, need no load because their faces already exist from the
    	// constructor.
    	switch (tagScrollView_Index) {
		case 1:
    		
    		if (tag_middle_travel == null) {

    			tag_middle_travel = new ResourceTexture(mContext, R.drawable.tagadd_middle_travel);
			}
    		
			break;

    	case 2:
    		
    		if (tag_middle_love == null) {

    			tag_middle_love = new ResourceTexture(mContext, R.drawable.tagadd_middle_love);
			}
    		
			break;

    	case 3:
    		
    		if (tag_middle_friend == null) {

    			tag_middle_friend = new ResourceTexture(mContext,R.drawable.tagadd_middle_friend);
			}
    		
			break;
    	case 4:
    		
    		if (tag_middle_family == null) {

    			tag_middle_family = new ResourceTexture(mContext, R.drawable.tagadd_middle_family);
			}
    		
			break;

		default:
			
			break;
		}
    	
    	invalidate();
    }
    
    public void setHighlight(boolean b){
    	
    	isHighlight = b;
    }
    
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
    	
        int width = 0;
        int height = 0;
        
        if (tag_middle_family != null) {

            width = Math.max(width, tag_middle_family.getWidth());
            height = Math.max(height, tag_middle_family.getHeight());
		}
        
        if (mPress != null) {

            width = Math.max(width, mPress.getWidth());
            height = Math.max(height, mPress.getHeight());
		}
    }
    
    @Override
    public void layout(int left, int top, int right, int bottom) {
        super.layout(left, top, right, bottom);
        
        mBoxWidth = right - left;
        mBoxHeight = bottom - top;
    }
    
    @Override
    protected void render(GLCanvas canvas) {
    	
        super.render(canvas);
        
        // Indices 1 to 4 rely on setTagScrollIndex having loaded that face first; index 0 and any
        // other value use textures made in the constructor.
        switch (tagScrollView_Index) {
		case 0:
			
			tag_middle_food.draw(canvas, 0, 0);
			
			break;
		case 1:
			
			tag_middle_travel.draw(canvas, 0, 0);
			
			break;
		case 2:
			
			tag_middle_love.draw(canvas, 0, 0);
			
			break;
		case 3:
			
			tag_middle_friend.draw(canvas, 0, 0);
			
			break;
		case 4:
			
			tag_middle_family.draw(canvas, 0, 0);
			
			break;
		default:
			
			tag_middle_normal.draw(canvas, 0, 0);
			
			break;
		}
        
        if (isHighlight || isPress) {
        	
			renderMiddleBackground(canvas);
		}
    }

    protected void renderMiddleBackground(GLCanvas canvas) {
    	
		int x = 0;
		int y = 0;
		
		// The color packs alpha 0x22 over black, so the whole bounds get a light translucent
		// shade.
		canvas.fillRect(x, y, mBounds.width(), mBounds.height(), 0x22000000);
	}
    
    @Override
    protected boolean onTouch(MotionEvent event) {
    	
        switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        	
	            isPress = true;
	            
	            break;
	            
	        case MotionEvent.ACTION_UP:
	        	
	        	// The lift must fall within the index-0 face's size in local coordinates. The
	        	// listener call also needs inBounds, while the activity starts whether or not a
	        	// listener is set.
	        	if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < tag_middle_food.getWidth() && event.getY() < tag_middle_food.getHeight()) {
	        		
					if (mOnClickListener != null) {
						
						if (inBounds(event)) {
							
							mOnClickListener.onClick(this);
						}
					}

	        		onSingleTapUp();
				}
	            
	            isPress = false;
	            
	            break;
	            
	        case MotionEvent.ACTION_CANCEL:
	        	
	            isPress = false;
	            
	            break;
	            
	        default:
	        	
	            break;
        } 
       
        // Every event redraws so the press shade appears or clears, and the event is always
        // reported as handled.
        invalidate();
        
        return true;
    }
    
    public void onSingleTapUp() {
        
    	// Opens the add-tag screen for the current tag flag
    	Intent intent = new Intent("com.oppo.gallery3d.addtag");
		intent.setType("*/*");
		intent.putExtra("tagIndex", mTagFlag);
		mContext.startActivity(intent);
	}
    
    public void setTagFlag(long flag){
    	
    	mTagFlag = flag;
    }
    
    private boolean inBounds(MotionEvent event) {

        // Shifts local touch coordinates by the bounds origin before testing containment. With
        // bounds left 100, top 50, width 80 and height 40, a touch at (10, 5) becomes (110, 55)
        // and is inside.
        int x = (int) event.getX() + mBounds.left; 
        int y = (int) event.getY() + mBounds.top;

        return mBounds.contains(x, y);
    }

    public int getLeft(){
    	
    	return mBounds.left;
    }

    public int getTop(){
    	
    	return mBounds.top;

    }
    
    @Override
    public int getHeight(){
    	
    	return mBounds.height();

    }

    @Override
    public int getWidth(){
    	
    	return mBounds.width();

    }
    
    public void destroy(){
    	
    	// The two constructor-made faces and the press pair are recycled unconditionally; lazily
    	// loaded faces are recycled only if present.
    	tag_middle_food.recycle();
    	tag_middle_normal.recycle();
    	
    	if (tag_middle_family != null) {
    		
    		tag_middle_family.recycle();
		}
    	
    	if (tag_middle_friend != null) {
    		
    		tag_middle_friend.recycle();

		}
    	
    	if (tag_middle_love != null) {
    		
    		tag_middle_love.recycle();
		}

    	if (tag_middle_travel != null) {
    		
    		tag_middle_travel.recycle();

		}
    	
		mNormal.recycle();
		mPress.recycle();
    }

}
