/*
 * Accepts an entry when IsImage.isImage accepts its filename; the directory argument is ignored.
 */
package com.oppo.jigsaw.model;

import com.oppo.jigsaw.utils.IsImage;

import java.io.File;
import java.io.FilenameFilter;

/**  
*
* ImageNameFilter
*/
public class ImageNameFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String filename) {
		return IsImage.isImage(filename);
	}
}
