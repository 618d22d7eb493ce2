package com.oppo.gallery3d.ui;

// The select-all toggle before a day's title in selection mode: one icon when every item of
// the day is selected, the other otherwise.
public class SelectButton {
    public interface OnClickListener {
        public void onClick();
    }

    private final ResourceTexture mAllSelected;
    private final ResourceTexture mNoneSelected;
    private OnClickListener mListener;

    public SelectButton(ResourceTexture allSelected, ResourceTexture noneSelected) {
        mAllSelected = allSelected;
        mNoneSelected = noneSelected;
    }

    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    public int getWidth() {
        return mAllSelected.getWidth();
    }

    public int getHeight() {
        return mAllSelected.getHeight();
    }

    public void render(GLCanvas canvas, boolean allSelected, int x, int y) {
        (allSelected ? mAllSelected : mNoneSelected).draw(canvas, x, y);
    }

    public void onClick() {
        if (mListener != null) mListener.onClick();
    }
}
