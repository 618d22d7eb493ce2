package com.oppo.gallery3d.data;

public interface ContentListener {
    // A callback when the MediaSet content is changed.
    public void onContentDirty();
}
