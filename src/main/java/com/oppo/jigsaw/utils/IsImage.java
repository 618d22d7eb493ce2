package com.oppo.jigsaw.utils;

import java.io.File;

/**
 * @description
 * test if the file is a image type 
 *
 */
public class IsImage {
	
	/**
	 * 
	 * @param file
	 * @return
	 */
	public static boolean isJPG(final File file) {
		final String path = fileNameToLowerCase(file);
		return path.endsWith("jpg");
	}

	/**
	 * 
	 * @param fileName
	 * @return
	 */
	public static boolean isJPG(String fileName) {
		final String name = fileName.toLowerCase();
		return name.endsWith("jpg");
	}

	/**
	 * 
	 * @param file
	 * @return
	 */
	public static boolean isBMP(final File file) {
		final String path = fileNameToLowerCase(file);
		return path.endsWith("bmp");
	}

	/**
	 * 
	 * @param fileName
	 * @return
	 */
	public static boolean isBMP(String fileName) {
		final String name = fileName.toLowerCase();
		return name.endsWith("bmp");
	}

	/**
	 * 
	 * @param file
	 * @return
	 */
	public static boolean isPNG(final File file) {
		final String path = fileNameToLowerCase(file);
		return path.endsWith("png");
	}

	/**
	 * 
	 * @param fileName
	 * @return
	 */
	public static boolean isPNG(String fileName) {
		final String name = fileName.toLowerCase();
		return name.endsWith("png");
	}

	/**
	 * 
	 * @param file
	 * @return
	 */
	public static boolean isGIF(final File file) {
		final String path = fileNameToLowerCase(file);
		return path.endsWith("gif");
	}

	/**
	 * 
	 * @param fileName
	 * @return
	 */
	public static boolean isGIF(String fileName) {
		final String name = fileName.toLowerCase();
		return name.endsWith("gif");
	}

	/**
	 * @param file
	 * @return
	 */
	public static boolean isJPEG(final File file) {
		final String path = fileNameToLowerCase(file);
		return path.endsWith("jpeg");
	}

	/**
	 * 
	 * @param fileName
	 * @return
	 */
	public static boolean isJPEG(String fileName) {
		final String name = fileName.toLowerCase();
		return name.endsWith("jpeg");
	}

	/*********************************************
	 * 
	 * @param file
	 * @return
	 */

	public static boolean isImage(final File file) {
		if (isBMP(file) || isGIF(file) || isJPEG(file) || isJPG(file)
				|| isPNG(file) ) {
			return true;
		} else {
			return false;
		}
	}

	/*********************************************
	 * @param fileName 
	 * @return
	 */

	public static boolean isImage(String fileName) {
		if (isBMP(fileName) || isGIF(fileName) || isJPEG(fileName)
				|| isJPG(fileName) || isPNG(fileName)) {
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * convert the file name to lowerCase
	 * @param file
	 * @return
	 */
	private static String fileNameToLowerCase(final File file) {
		String path = file.getPath();
		path = path.toLowerCase();
		return path;
	}

}
