/*
 * Used by SortHelper only through REVERSE_COMPARATOR. That comparator swaps arguments, which puts
 * directories by name ascending (or newest first in mode 9) and files largest first, with
 * directories still ahead of files.
 */
package com.oppo.comparator;

import java.io.File;
import java.util.Comparator;

public class SizeComparatorGeneratorReverse extends NameComparatorGenerator {

    /**
     * Static and separate from ExtensionComparatorGenerator's field; SortHelper sets it only for
     * FILE_SIZE_SUMDIR_REVERSE_ORDER, and the constructor resets it to 0.
     */
    private static int mLastSortMode = 0;

    public static void setLastSortMode(int mode) {
        mLastSortMode = mode;
    }

	private static final SizeComparatorGeneratorReverse comparator = new SizeComparatorGeneratorReverse(
			false);
	public static final Comparator<File> COMPARATOR = comparator
			.genComparator();
	public static final Comparator<File> REVERSE_COMPARATOR = comparator
			.genReverseComparator();

	private final boolean sumDirectoryContents;

	public SizeComparatorGeneratorReverse(boolean sumDirectoryContents) {
		this.sumDirectoryContents = sumDirectoryContents;
		mLastSortMode = 0;
	}

    @Override
    public int compare1(File file1, File file2) {
        if (file1.isDirectory() && file2.isDirectory()) {
            if (mLastSortMode == 9) {
                final long result = file1.lastModified() - file2.lastModified();
                return result < 0 ? -1 : (result > 0 ? 1 : 0);
            } else
                return super.compare1(file2, file1);
        } else {
            // Only files reach this branch, because the base class groups directories apart; the
            // result is reduced to -1/0/1 to keep the sign of the long difference.
            final long size1 = file1.isDirectory() ? 0 : file1.length();
            final long size2 = file2.isDirectory() ? 0 : file2.length();
            final long result = size1 - size2;
            return result < 0 ? -1 : (result > 0 ? 1 : 0);
        }
    }
}
