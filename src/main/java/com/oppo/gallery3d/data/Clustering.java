/*
 * Abstract base for grouping the items of a MediaSet into indexed clusters, each with a name and a
 * list of paths.
 */
package com.oppo.gallery3d.data;

import java.util.ArrayList;

public abstract class Clustering {

    public abstract void run(MediaSet baseSet);

    public abstract int getNumberOfClusters();

    public abstract ArrayList<Path> getCluster(int index);
  
    public abstract String getClusterName(int index);

    /**
     * The default returns no cover, and subclasses may override it to supply one.
     */
    public MediaItem getClusterCover(int index) {
        return null;
    }

}
