/*
 * Orders files newest first by last-modified time; it compares the sign of the long difference, so
 * no int cast can overflow.
 */
package com.oppo.jigsaw.utils;

import java.io.File;
import java.util.Comparator;

public class CompratorByLastModified implements Comparator<File> {

	@Override
	public int compare(File o1, File o2) {
		final long diff = o1.lastModified() - o2.lastModified();
		return diff > 0 ? -1 : (diff == 0 ? 0 : 1);
	}

	@Override
	public boolean equals(Object object) {
		return this == object;
	}
}
