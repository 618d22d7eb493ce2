package com.oppo.gallery3d.ui;

import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.data.TagDaysTimerShaft;

// The selection of the tag view: one SelectionManager per day of the tag shown. Showing another
// tag ends the selection.
public class TagTimerShaftSelectionManager extends TimerShaftSelectionManager {
    private TagDaysTimerShaft mMonth;

    public TagTimerShaftSelectionManager(GalleryActivity activity) {
        super(activity);
    }

    public void setMonth(TagDaysTimerShaft month) {
        if (mMonth != null && mMonth != month && inSelectionMode()) {
            leaveSelectionMode();
        }
        mMonth = month;
    }
}
