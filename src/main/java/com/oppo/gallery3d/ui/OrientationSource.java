/*
 * Supplies the current display rotation and a compensation value as ints.
 */
package com.oppo.gallery3d.ui;

public interface OrientationSource {
    public int getDisplayRotation();

    public int getCompensation();
}
