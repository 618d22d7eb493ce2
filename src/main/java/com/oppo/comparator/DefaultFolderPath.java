/*
 * Holds one global, sorted, mutable set of path strings shared by the comparators.
 */
package com.oppo.comparator;

import java.util.Set;
import java.util.TreeSet;

public class DefaultFolderPath {

	public static final Set<String> PATH = new TreeSet<String>();
}
