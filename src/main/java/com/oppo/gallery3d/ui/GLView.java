/*
 * A node in a tree of views that a GLRoot draws and feeds touches to. render walks the children in
 * list order, moving the canvas by each child's offset. Touch events travel down the tree, and the
 * child that takes a DOWN keeps the rest of that gesture. Attaching to a root spreads mRoot to
 * every descendant; until then invalidate and requestLayout ask for nothing. layout stores the
 * bounds and calls onLayout, while measure only calls onMeasure, which is empty here.
 */
package com.oppo.gallery3d.ui;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;

// A node of the view tree that a GLRoot draws on its render thread. Bounds are relative to the
// parent; render and touch events arrive in the view's own coordinates.
public class GLView {
    /**
     * Any value other than VISIBLE keeps a view from being drawn or hit by a DOWN.
     */
    public static final int VISIBLE = 0;
    public static final int INVISIBLE = 1;

    public interface OnClickListener {
        void onClick(GLView v);
    }

    protected final Rect mBounds = new Rect();
    private GLView mParent;
    private GLRoot mRoot;
    private ArrayList<GLView> mComponents;
    /**
     * The child that took the current gesture's DOWN, null between gestures.
     */
    private GLView mMotionTarget;
    private int mVisibility = VISIBLE;

    protected int mMeasuredWidth = 0;
    protected int mMeasuredHeight = 0;

    /**
     * Subtracted from every child's position when drawing.
     */
    protected int mScrollX = 0;
    protected int mScrollY = 0;

    public void setVisibility(int visibility) {
        if (visibility == mVisibility) return;
        mVisibility = visibility;
        invalidate();
    }

    public int getVisibility() {
        return mVisibility;
    }

    public void addComponent(GLView component) {
        // A view has at most one parent; adding one that already has a parent throws.
        if (component.mParent != null) throw new IllegalStateException();
        if (mComponents == null) {
            mComponents = new ArrayList<GLView>();
        }
        mComponents.add(component);
        component.mParent = this;
        if (mRoot != null) {
            // A child added to an attached view is attached at once.
            component.onAttachToRoot(mRoot);
        }
    }

    public boolean removeComponent(GLView component) {
        if (mComponents == null || !mComponents.remove(component)) return false;
        // A child removed in the middle of a gesture gets a CANCEL so its gesture ends.
        if (mMotionTarget == component) {
            long now = SystemClock.uptimeMillis();
            MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            component.dispatchTouchEvent(cancel);
            cancel.recycle();
            mMotionTarget = null;
        }
        if (mRoot != null) component.onDetachFromRoot();
        component.mParent = null;
        return true;
    }

    public Rect bounds() {
        return mBounds;
    }

    public int getWidth() {
        return mBounds.right - mBounds.left;
    }

    public int getHeight() {
        return mBounds.bottom - mBounds.top;
    }

    public GLRoot getGLRoot() {
        return mRoot;
    }

    public void invalidate() {
        GLRoot root = getGLRoot();
        if (root != null) root.requestRender();
    }

    public void requestLayout() {
        if (mParent != null) {
            // Climbs to the top view, whose root then lays out the whole content pane.
            mParent.requestLayout();
        } else {
            GLRoot root = getGLRoot();
            if (root != null) root.requestLayoutContentPane();
        }
    }

    protected void render(GLCanvas canvas) {
        if (mComponents == null) return;
        // Children are drawn in list order, so later ones cover earlier ones.
        for (int i = 0, n = mComponents.size(); i < n; ++i) {
            renderChild(canvas, mComponents.get(i));
        }
    }

    private void renderChild(GLCanvas canvas, GLView component) {
        if (component.getVisibility() != VISIBLE) return;
        // A child at left 30 with mScrollX 10 is drawn 20 pixels right of this view's origin.
        int xoffset = component.mBounds.left - mScrollX;
        int yoffset = component.mBounds.top - mScrollY;
        canvas.translate(xoffset, yoffset);
        component.render(canvas);
        // Translating back restores the canvas for the next child without a save.
        canvas.translate(-xoffset, -yoffset);
    }

    protected boolean onTouch(MotionEvent event) {
        return false;
    }

    // Hands the event to the component in its coordinates; checkBounds limits it to hits inside.
    private boolean dispatchTouchEvent(MotionEvent event, int x, int y, GLView component,
            boolean checkBounds) {
        Rect rect = component.mBounds;
        int left = rect.left;
        int top = rect.top;
        if (!checkBounds || rect.contains(x, y)) {
            // The event is moved into the child's coordinates and moved back afterwards, since the
            // same object goes on to other children or to onTouch.
            event.offsetLocation(-left, -top);
            boolean handled = component.dispatchTouchEvent(event);
            event.offsetLocation(left, top);
            return handled;
        }
        return false;
    }

    // A component that takes the DOWN gets the rest of the gesture; otherwise onTouch sees it.
    protected boolean dispatchTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int action = event.getAction();
        if (mMotionTarget != null) {
            // A new DOWN while a target is held cancels that target, then searches the children
            // afresh.
            if (action == MotionEvent.ACTION_DOWN) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                dispatchTouchEvent(cancel, x, y, mMotionTarget, false);
                cancel.recycle();
                mMotionTarget = null;
            } else {
                dispatchTouchEvent(event, x, y, mMotionTarget, false);
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    mMotionTarget = null;
                }
                // Events of a held gesture count as handled, whatever the target returns.
                return true;
            }
        }
        if (action == MotionEvent.ACTION_DOWN && mComponents != null) {
            // the last drawn component is on top
            for (int i = mComponents.size() - 1; i >= 0; --i) {
                GLView component = mComponents.get(i);
                if (component.getVisibility() != VISIBLE) continue;
                if (dispatchTouchEvent(event, x, y, component, true)) {
                    mMotionTarget = component;
                    return true;
                }
            }
        }
        // onTouch gets every event that no child holds.
        return onTouch(event);
    }

    public void layout(int left, int top, int right, int bottom) {
        // Sizes are compared before the bounds are overwritten. Moving (0, 0, 100, 50) to (10, 10,
        // 110, 60) keeps the size, so sizeChanged is false.
        boolean sizeChanged = (right - left) != (mBounds.right - mBounds.left)
                || (bottom - top) != (mBounds.bottom - mBounds.top);
        mBounds.set(left, top, right, bottom);
        onLayout(sizeChanged, left, top, right, bottom);
    }

    public void measure(int widthSpec, int heightSpec) {
        onMeasure(widthSpec, heightSpec);
    }

    protected void onMeasure(int widthSpec, int heightSpec) {
    }

    protected void setMeasuredSize(int width, int height) {
        mMeasuredWidth = width;
        mMeasuredHeight = height;
    }

    protected void onLayout(boolean changeSize, int left, int top, int right, int bottom) {
    }

    // The bounds of a descendant in this view's coordinates; false if it is not a descendant.
    public boolean getBoundsOf(GLView descendant, Rect out) {
        int xoffset = 0;
        int yoffset = 0;
        GLView view = descendant;
        // Adds the left and top of each view from the descendant up to, but not including, this
        // one; running out of parents first returns false. A child at (5, 5) in a view at (10, 20)
        // gives (15, 25).
        while (view != this) {
            if (view == null) return false;
            Rect bounds = view.mBounds;
            xoffset += bounds.left;
            yoffset += bounds.top;
            view = view.mParent;
        }
        out.set(xoffset, yoffset, xoffset + descendant.getWidth(),
                yoffset + descendant.getHeight());
        return true;
    }

    protected void onAttachToRoot(GLRoot root) {
        // The root is set on this view, then passed to each descendant.
        mRoot = root;
        if (mComponents == null) return;
        for (int i = 0, n = mComponents.size(); i < n; ++i) {
            mComponents.get(i).onAttachToRoot(root);
        }
    }

    protected void onDetachFromRoot() {
        if (mComponents != null) {
            // Children are detached first, then this view's root is cleared.
            for (int i = 0, n = mComponents.size(); i < n; ++i) {
                mComponents.get(i).onDetachFromRoot();
            }
        }
        mRoot = null;
    }

    public void lockRendering() {
        // Without a root, both lockRendering and unlockRendering do nothing, so the pair stays
        // balanced only while the root is unchanged.
        if (mRoot != null) {
            mRoot.lockRenderThread();
        }
    }

    public void unlockRendering() {
        if (mRoot != null) {
            mRoot.unlockRenderThread();
        }
    }
}
