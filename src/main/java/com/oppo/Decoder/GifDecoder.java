/*
 * Thread-safe front end over Movie. The constructors open a file path or a stream into mMovie.
 * Every accessor checks isMovieValid first, so a missing or non-GIF movie yields INVALID_VALUE, 0
 * or null instead of an exception. The factories are the usual entry point because they close and
 * discard any decoder whose content is not a GIF.
 */
package com.oppo.Decoder;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GifDecoder {

	public static final int INVALID_VALUE = 0;

	private Movie mMovie;

	public GifDecoder(String pathName) {
		if (pathName != null) {
			mMovie = openFile(pathName);
		}
	}

	public GifDecoder(InputStream is) {
		if (is != null) {
			mMovie = openInputStream(is);
		}
	}

	public static GifDecoder createGifDecoder(String pathName) {
		GifDecoder newDecoder = new GifDecoder(pathName);
		// Returns null instead of a decoder for unreadable or non-GIF input, so callers must check
		// the result.
		if (!newDecoder.isGifStream()) {

			newDecoder.close();
			newDecoder = null;
		}
		return newDecoder;
	}

	public static GifDecoder createGifDecoder(InputStream is) {
		GifDecoder newDecoder = new GifDecoder(is);
		if (!newDecoder.isGifStream()) {

			newDecoder.close();
			newDecoder = null;
		}
		return newDecoder;
	}

	private Movie openFile(String pathName) {
		Movie moov = null;
		InputStream stream = null;
		try {
			stream = new FileInputStream(pathName);
		} catch (FileNotFoundException e) {
			// A missing file leaves mMovie null, which every accessor treats as invalid.
			return moov;
		}
		moov = openInputStream(stream);
		return moov;
	}

	private Movie openInputStream(InputStream stream) {
		Movie moov = null;
		try {
			// mark needs a stream that supports it, so plain streams are wrapped in an 8 KB buffer
			// first.
			if (!stream.markSupported()) {
				stream = new BufferedInputStream(stream, 8192);
			}
			stream.mark(1024);
			moov = Movie.openInputStream(stream);
			// The stream is closed here once parsed, including the FileInputStream opened by
			// openFile. An IOException is swallowed and leaves the result null.
			stream.close();
		} catch (IOException e) {
		}
		return moov;
	}

	public synchronized void close() {
		if (mMovie != null) {
			mMovie.close();
			mMovie = null;
		}
	}

	public synchronized boolean isGifStream() {
		return isMovieValid() ? mMovie.isGifStream() : false;
	}

	public synchronized int getWidth() {
		return isMovieValid() ? mMovie.width() : INVALID_VALUE;
	}

	public synchronized int getHeight() {
		return isMovieValid() ? mMovie.height() : INVALID_VALUE;
	}

	public synchronized int getTotalFrameCount() {
		return isMovieValid() ? mMovie.getTotalFrameCount() : INVALID_VALUE;
	}

	public synchronized int getFrameDuration(int index) {
		return isMovieValid() ? mMovie.getFrameDuration(index) : 0;
	}

	public synchronized void setLimit(int limit) {
		if (isMovieValid()) {
			mMovie.setLimit(limit);
		}
	}

	public synchronized void setLimit(int width, int height) {
		if (isMovieValid()) {
			mMovie.setLimit(width, height);
		}
	}

	public synchronized Bitmap getFrameBitmap(int index) {
		return isMovieValid() ? mMovie.getBitmap(index) : null;
	}

	private boolean isMovieValid() {
		return mMovie != null && mMovie.isGifStream();
	}
}
