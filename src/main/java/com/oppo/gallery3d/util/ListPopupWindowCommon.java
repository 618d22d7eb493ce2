/*
 * Wraps a modal ListPopupWindow that lists a local entry followed by the given device names, marks
 * one row as current, and opens or closes from an anchor view on each toggle. Row clicks and each
 * show or dismiss are reported to a Listener as a row position or a showing flag. The adapter
 * reads the same mSpinnerList that updateList refills in place, so the list is refreshed just
 * before each show.
 */
package com.oppo.gallery3d.util;

import android.util.Log;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.oppo.gallery3d.R;

import java.util.ArrayList;
import java.util.List;

public class ListPopupWindowCommon {
    private static final String TAG = "ListPopupWindowCommon";

    private Context mContext;
    private ListPopupWindow mListPopupWindow;
    /**
     * Shared with the adapter; updateList rewrites it in place so the adapter sees new rows
     * without being replaced.
     */
    private List<String> mSpinnerList = new ArrayList<String>();
    private Listener mOnListItemClickListener;
    private ListPopupWindowAdapter mListAdapter;

    public interface Listener {
        void onItemClick(int position);
        void onShow(boolean isShow);
    }

    /**
     * With a null context the constructor returns early and leaves the popup and adapter null.
     * Width and both offsets come from dimension resources.
     */
    public ListPopupWindowCommon(Context context, Listener l) {
        if (context == null) {
            Log.w(TAG, "ListPopupWindowCommon, context is null!");
            return;
        }

        mOnListItemClickListener = l;
        mContext = context;

        mListAdapter = new ListPopupWindowAdapter(mContext, mSpinnerList);
        mListPopupWindow = new ListPopupWindow(mContext);
        mListPopupWindow.setModal(true);
        mListPopupWindow.setAdapter(mListAdapter);
        mListPopupWindow.setOnItemClickListener(mItemClickListener);

        // Each dismissal, including one not made through hidePopupWindow, reports the showing flag
        // to the listener.
        mListPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                notifyShowing();
            }
        });
        int mWidth = (int) mContext.getResources().getDimension(
                R.dimen.dlna_select_layout_width);
        int offset = (int) mContext.getResources().getDimension(
                R.dimen.dlna_select_horizontal_offset);
        int vertiOffset = (int) mContext.getResources().getDimension(
                R.dimen.dlna_select_vertical_offset);
        mListPopupWindow.setWidth(mWidth);
        mListPopupWindow.setVerticalOffset(vertiOffset);
        mListPopupWindow.setHorizontalOffset(offset);

    }

    private void notifyShowing(){
        if(mOnListItemClickListener != null){
            mOnListItemClickListener.onShow(mListPopupWindow.isShowing());
        }
    }
    
    /**
     * A curIndex of -1 or below means local and maps to row 0; device index n maps to row n+1
     * because of the leading local row, so device 2 is row 3. A showing popup is closed without
     * reloading; a hidden one is refilled and then shown.
     */
    public void switchPopupWindowStatus(View anchor, List<String> list,int curIndex) {
        int index1 = curIndex < 0 ? 0 : curIndex + 1;
        if (mListAdapter != null) {
            mListAdapter.updateCurIndex(index1);
        }
        if (mListPopupWindow.isShowing()) {
            hidePopupWindow();
        } else {
            updateList(list);
            showPopupWindow(anchor);
        }
    }

    /**
     * Row 0 is the local string, followed by the device names in the given order.
     */
    private void updateList(List<String> list) {
        mSpinnerList.clear();
        mSpinnerList.add(mContext.getResources().getString(R.string.dlna_local));
        mSpinnerList.addAll(list);
    }

    private void showPopupWindow(View anchor) {
        mListPopupWindow.setAnchorView(anchor);
        mListPopupWindow.show();
        notifyShowing();
    }

    /**
     * When the popup was showing, dismiss also fires the dismiss listener, so onShow(false)
     * reaches the listener twice.
     */
    public void hidePopupWindow() {
        if (mListPopupWindow != null) {
            mListPopupWindow.dismiss();
        }
        notifyShowing();
    }

    /**
     * Reports the raw row position, where 0 is local, and then closes the popup.
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mOnListItemClickListener != null) {
                mOnListItemClickListener.onItemClick(position);
            }
            hidePopupWindow();
        }
    };

    /**
     * Draws each row's text, with the mSelect drawable on the row at mCurIndex and mNormal on the
     * others.
     */
    private class ListPopupWindowAdapter extends BaseAdapter {
        private Context mContext;
        private List<String> mList;
        private int mCurIndex = 0;
        private Drawable mNormal;
        private Drawable mSelect;

        public ListPopupWindowAdapter(Context context, List<String> list) {
            mContext = context;
            mList = list;
            mNormal = mContext.getResources().getDrawable(R.drawable.dlna_dialog_normal);
            mSelect = mContext.getResources().getDrawable(R.drawable.dlna_dialog_press);
        }

        @Override
        public int getCount() {
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mList != null ? mList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A position past the end of the list returns convertView unchanged, which may be
            // null.
            if (position >= mList.size()) {
                Log.w(TAG, "getView, position is invalib!");
                return view;
            }
            String textStr = mList.get(position);
            // A row is inflated only when no view is offered for reuse; a reused view has its text
            // and check image set again.
            if (convertView == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.dlna_select_layout, null);
            }
            TextView text = (TextView) view.findViewById(R.id.text);
            if (text != null && textStr != null) {
                text.setText(textStr);
            }
            ImageView check = (ImageView) view.findViewById(R.id.check);
            if (check != null) {
                if (mCurIndex == position) {
                    check.setImageDrawable(mSelect);
                } else {
                    check.setImageDrawable(mNormal);
                }
            }
            return view;
        }

        public void updateCurIndex(int index) {
            mCurIndex = index;
        }
    }

}
