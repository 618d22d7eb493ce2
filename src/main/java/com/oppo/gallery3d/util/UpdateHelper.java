/*
 * Lets a caller refresh several fields in turn, assigning each from update(old, new), and then
 * call isUpdated() once to learn whether any of them changed. The flag is never cleared, so one
 * helper serves one round of comparisons.
 */
package com.oppo.gallery3d.util;

import com.oppo.gallery3d.common.Utils;

// Each update() returns the new value and notes whether it differs from the old one.
public class UpdateHelper {
    /**
     * Starts false and is only ever set to true, so a single differing pair among many keeps it
     * set.
     */
    private boolean mUpdated = false;

    public int update(int original, int update) {
        if (original != update) {
            mUpdated = true;
        }
        return update;
    }

    public long update(long original, long update) {
        if (original != update) {
            mUpdated = true;
        }
        return update;
    }

    public boolean update(boolean original, boolean update) {
        if (original != update) {
            mUpdated = true;
        }
        return update;
    }

    public <T> T update(T original, T update) {
        if (!Utils.equals(original, update)) {
            mUpdated = true;
        }
        return update;
    }

    public boolean isUpdated() {
        return mUpdated;
    }
}
