// Stand-in for the phone maker's ROM widget com.oppo.widget.OppoOptionMenuBar, the bar at the foot of
// the screen that shows the items of a menu resource. Here a horizontal LinearLayout with one Button per
// item (the item's title; gone while the item is hidden, disabled while it is disabled); a press goes to
// the OnOptionsItemSelectedListener with the item.
package com.oppo.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class OppoOptionMenuBar extends LinearLayout {
    public interface OnOptionsItemSelectedListener {
        boolean onOptionsItemSelected(OppoMenuItem item);
    }

    // Told when a menu popped up from the bar shows or hides.
    public interface OnMenuVisibilityListener {
        void onMenuVisibilityChanged(boolean isVisible);
    }

    private final ArrayList<OppoMenuItem> mItems = new ArrayList<OppoMenuItem>();
    private OnOptionsItemSelectedListener mListener;
    // item backgrounds: first, middle, last, and the only item
    private final Drawable[] mItemBackgrounds = new Drawable[4];
    private boolean mHasItemBackgrounds = false;
    private int mMajorOperationHeight;

    public OppoOptionMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setMajorOperationVisibility(int visibility) {
        setVisibility(visibility);
    }

    public int getMajorOperationVisibility() {
        return getVisibility();
    }

    public void setMajorOperationMenuBarHeight(int height) {
        mMajorOperationHeight = height;
        setMinimumHeight(height);
    }

    public int getMajorOptionMenuBarHeight() {
        return mMajorOperationHeight;
    }

    public void setMajorMenuItemBackground(Drawable first, Drawable middle, Drawable last,
            Drawable single) {
        mItemBackgrounds[0] = first;
        mItemBackgrounds[1] = middle;
        mItemBackgrounds[2] = last;
        mItemBackgrounds[3] = single;
        mHasItemBackgrounds = true;
        applyItemBackgrounds();
    }

    public void setMajorMenuItemDivider(Drawable divider) {
        setDividerDrawable(divider);
        setShowDividers(divider == null ? SHOW_DIVIDER_NONE : SHOW_DIVIDER_MIDDLE);
    }

    private void applyItemBackgrounds() {
        if (!mHasItemBackgrounds) return;
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            int kind = n == 1 ? 3 : i == 0 ? 0 : i == n - 1 ? 2 : 1;
            getChildAt(i).setBackground(mItemBackgrounds[kind]);
        }
    }

    public void setOnOptionsItemSelectedListener(OnOptionsItemSelectedListener listener) {
        mListener = listener;
    }

    // Replaces the bar's items with those of the menu resource.
    public void setMenuItems(int menuRes) {
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);
        mItems.clear();
        removeAllViews();
        for (int i = 0; i < menu.size(); i++) {
            final OppoMenuItem item = wrap(menu.getItem(i));
            Button button = new Button(getContext());
            button.setText(item.getTitle());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onOptionsItemSelected(item);
                    }
                }
            });
            mItems.add(item);
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        applyItemBackgrounds();
        invalidateOptionMenuBar();
    }

    public void setMenuItemVisible(int id, boolean visible) {
        OppoMenuItem item = findItem(id);
        if (item != null) {
            item.setVisible(visible);
            invalidateOptionMenuBar();
        }
    }

    public void setMenuItemEnabled(int id, boolean enabled) {
        OppoMenuItem item = findItem(id);
        if (item != null) {
            item.setEnabled(enabled);
            invalidateOptionMenuBar();
        }
    }

    // Shows the items' current visibility and enabled state.
    public void invalidateOptionMenuBar() {
        for (int i = 0; i < mItems.size(); i++) {
            OppoMenuItem item = mItems.get(i);
            View button = getChildAt(i);
            button.setVisibility(item.isVisible() ? VISIBLE : GONE);
            button.setEnabled(item.isEnabled());
        }
    }

    public List<OppoMenuItem> getMenuItems() {
        return mItems;
    }

    public OppoMenuItem findMenuItem(int id) {
        return findItem(id);
    }

    private OppoMenuItem findItem(int id) {
        for (OppoMenuItem item : mItems) {
            if (item.getItemId() == id) {
                return item;
            }
        }
        return null;
    }

    // The inflated item seen as an OppoMenuItem: every call goes to the item.
    private static OppoMenuItem wrap(final MenuItem item) {
        return (OppoMenuItem) Proxy.newProxyInstance(OppoMenuItem.class.getClassLoader(),
                new Class<?>[] {OppoMenuItem.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args)
                            throws Throwable {
                        try {
                            return method.invoke(item, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }
}
