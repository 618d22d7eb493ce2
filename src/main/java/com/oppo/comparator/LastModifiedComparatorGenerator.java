/*
 * Orders files by modification time, oldest first, while the base class keeps directories grouped
 * ahead of files.
 */
package com.oppo.comparator;

import java.io.File;
import java.util.Comparator;

public class LastModifiedComparatorGenerator extends AbstractFileComparator {

    private static final LastModifiedComparatorGenerator comparator = new LastModifiedComparatorGenerator();
    public static final Comparator<File> COMPARATOR = comparator.genComparator();
    public static final Comparator<File> REVERSE_COMPARATOR = comparator.genReverseComparator();

    public int compare1(File o1, File o2) {
        // The long difference is reduced to -1/0/1 because casting it to int could drop high bits
        // and flip the sign.
        final long result = o1.lastModified() - o2.lastModified();
        return result < 0 ? -1 : (result > 0 ? 1 : 0);
    }
}
