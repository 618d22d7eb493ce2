/*
 * Accepts a file only when IsImage.isImage judges the File to be an image, for use with listFiles.
 */
package com.oppo.jigsaw.model;

import com.oppo.jigsaw.utils.IsImage;

import java.io.File;
import java.io.FileFilter;

/**  
*
* ImageFilter
*/
public class ImageFilter implements FileFilter {
	@Override
	public boolean accept(File file) {
		return IsImage.isImage(file);
	}
}
