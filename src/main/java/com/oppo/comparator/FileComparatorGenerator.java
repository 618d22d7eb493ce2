/*
 * Contract for classes that produce a forward and a reverse file comparator.
 */
package com.oppo.comparator;

import java.io.File;
import java.util.Comparator;

public interface FileComparatorGenerator{
	
	public Comparator<File> genComparator();
	public Comparator<File> genReverseComparator();

}
