/*
 * Supplies forward and reverse file comparators that always place directories before files and
 * pass ties within each group to the subclass's compare1.
 */
package com.oppo.comparator;

import java.io.File;
import java.util.Comparator;
import java.util.Set;

public abstract class AbstractFileComparator implements FileComparatorGenerator {

    public abstract int compare1(File file1, File file2);
    
    /**
     * Refers to the shared static set in DefaultFolderPath, not a copy.
     */
    private Set<String> paths = DefaultFolderPath.PATH;
    
    public Comparator<File> genComparator(){
    	return new Comparator<File>() {
    		public int compare(File o1, File o2) {
    			String path1 = o1.getAbsolutePath();
    			String path2 = o2.getAbsolutePath();
    			boolean contains1 = paths.contains(path1);
    			boolean contains2 = paths.contains(path2);
    		    
    			// directories sort before files
    			int compare1 = getType(o1);
    			int compare2 = getType(o2);
                // getType returns only 1 or 2, so the difference cannot overflow, and compare1
                // only ever sees two directories or two files.
                return  compare1!=compare2?compare1-compare2:compare1(o1, o2);
    		}
    	};
    }
    

    public Comparator<File> genReverseComparator() {
    	return new Comparator<File>() {
    		public int compare(File o1, File o2) {
    			int compare1 = getType(o1);
    			int compare2 = getType(o2);
                // Only compare1's arguments are swapped; the directory-first grouping stays, so
                // reversing flips the order within each group only.
                return  compare1!=compare2?compare1-compare2:compare1(o2, o1);
    		}
    	};
    }
    
    
    private int getType(File file){
       return file.isDirectory()?1:2;
    }


	

}
