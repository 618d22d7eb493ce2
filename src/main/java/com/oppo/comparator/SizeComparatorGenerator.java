/*
 * Orders files by byte length, smallest first, in two forms: one treats every directory as size 0,
 * and the other sums every file below a directory recursively. Each form is one shared instance
 * producing a forward and a reverse comparator, and the base class keeps directories ahead of
 * files.
 */
package com.oppo.comparator;

import java.io.File;
import java.util.Comparator;

public class SizeComparatorGenerator extends AbstractFileComparator {
	
    private static final SizeComparatorGenerator comparator = new SizeComparatorGenerator(
            false);
    public static final Comparator<File> COMPARATOR = comparator
            .genComparator();
    public static final Comparator<File> REVERSE_COMPARATOR = comparator
            .genReverseComparator();
    private static final SizeComparatorGenerator sumdirComparator = new SizeComparatorGenerator(
            true);
    public static final Comparator<File> SUMDIR_COMPARATOR = sumdirComparator
            .genComparator();
    public static final Comparator<File> SUMDIR_REVERSE_COMPARATOR = sumdirComparator
            .genReverseComparator();

    private final boolean sumDirectoryContents;

    public SizeComparatorGenerator(boolean sumDirectoryContents) {
        this.sumDirectoryContents = sumDirectoryContents;
    }

	// directories count as size 0 unless their contents are summed
	@Override
	public int compare1(File o1, File o2) {
        // Directory sizes are recomputed on every comparison, so the summing form walks a subtree
        // again each time that directory is compared during a sort.
        final long size1 = o1.isDirectory() ? (sumDirectoryContents ? sizeOf(o1) : 0) : o1.length();
        final long size2 = o2.isDirectory() ? (sumDirectoryContents ? sizeOf(o2) : 0) : o2.length();
        final long result = size1 - size2;
        // Reduced to -1/0/1 because casting the long difference to int could flip its sign, e.g.
        // for sizes that differ by 2^32.
        return result < 0 ? -1 : (result > 0 ? 1 : 0);
	}

    private static long sizeOf(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long total = 0;
        final File[] children = file.listFiles();
        // listFiles returns null when the directory cannot be listed, and that directory then
        // contributes 0.
        if (children != null) {
            for (File child : children) {
                total += sizeOf(child);
            }
        }
        return total;
    }
}
