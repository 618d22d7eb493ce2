package com.oppo.gallery3d.ui;

import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.data.DayTimerShaft;

import java.util.HashMap;

// The selection of the timeline: one SelectionManager per day, made on first use with the day as
// its source. Selection mode is entered and left for all days together.
public class TimerShaftSelectionManager {
    private final GalleryActivity mActivity;
    private final HashMap<DayTimerShaft, SelectionManager> mManagers =
            new HashMap<DayTimerShaft, SelectionManager>();
    private boolean mInSelectionMode = false;

    public TimerShaftSelectionManager(GalleryActivity activity) {
        mActivity = activity;
    }

    public boolean inSelectionMode() {
        return mInSelectionMode;
    }

    public void enterSelectionMode() {
        mInSelectionMode = true;
        for (SelectionManager manager : mManagers.values()) {
            manager.enterSelectionMode();
        }
    }

    public void leaveSelectionMode() {
        mInSelectionMode = false;
        for (SelectionManager manager : mManagers.values()) {
            manager.leaveSelectionMode();
        }
    }

    public SelectionManager getSelectionManager(DayTimerShaft day) {
        SelectionManager manager = mManagers.get(day);
        if (manager == null) {
            manager = new SelectionManager(mActivity, false);
            manager.setSourceMediaSet(day);
            if (mInSelectionMode) manager.enterSelectionMode();
            mManagers.put(day, manager);
        }
        return manager;
    }
}
