/*
 * Accepts only directories that are not hidden, meaning their name does not start with a dot, and
 * whose path does not end in "/.nomedia".
 */
package com.oppo.jigsaw.model;

import java.io.File;
import java.io.FileFilter;

/**  
*
* FolderFilter
*/
public class FolderFilter implements FileFilter {
	@Override
	public boolean accept(File file) {
		return (file.isDirectory() && !file.getPath().endsWith("/.nomedia") && !file
				.getName().startsWith("."));
	}
}
