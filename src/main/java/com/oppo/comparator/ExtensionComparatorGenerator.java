/*
 * Orders files by extension and directories by name, or directories newest first when the static
 * sort mode is 9.
 */
package com.oppo.comparator;

import org.apache.commons.io.FilenameUtils;
import java.io.File;
import java.util.Comparator;

public class ExtensionComparatorGenerator  extends NameComparatorGenerator {
	
	/**
	 * Static and shared by both comparators below; SortHelper sets it before a type sort, and
	 * every constructor call resets it to 0.
	 */
	private static int mLastSortMode = 0;

	public static void setLastSortMode(int mode) {
		mLastSortMode = mode;
	}

    private static final ExtensionComparatorGenerator comparator = new ExtensionComparatorGenerator();
    public static final Comparator<File> COMPARATOR = comparator.genComparator();
    public static final Comparator<File> REVERSE_COMPARATOR = comparator.genReverseComparator();

    public ExtensionComparatorGenerator() {
        mLastSortMode = 0;
    }

    @Override
    public int compare1(File file1, File file2) {
        if(file1.isDirectory() && file2.isDirectory()){
        	if (mLastSortMode == 9) {
        		// file2 minus file1, so newer directories come first; reducing the long to -1/0/1
        		// avoids a lossy int cast.
        		final long result = file2.lastModified() - file1.lastModified();
        		return result < 0 ? -1 : (result > 0 ? 1 : 0);
        	} else 
        		return super.compare1(file1, file2);
            
        }else{
            // Reached only for two files, because the base class never passes a directory together
            // with a file. Names without an extension give "" and sort first, and the comparison
            // is case-sensitive.
            String ext1 = FilenameUtils.getExtension(file1.getName());
            String ext2 = FilenameUtils.getExtension(file2.getName());
            return ext1.compareTo(ext2);
        }
    }
}
