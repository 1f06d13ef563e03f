/*
 * Reads an image file's EXIF orientation tag once, at construction, and exposes it as a rotation
 * in degrees.
 */
package com.renrotor.barometer.compatibility;

import android.media.ExifInterface;

import java.io.IOException;

public class ExifOrientation {
	
	/**
	 * Stays 0 for normal, missing, or mirrored orientations, or when reading the file throws
	 * IOException.
	 */
	int _rotation = 0;
	
	public ExifOrientation (String bitmapFile) {
		try {
			ExifInterface exif = new ExifInterface(bitmapFile);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				_rotation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				_rotation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				_rotation = 270;
				break;
			}
		} catch (IOException e) {
		}
	}
	
	public int getOrientation () {
		return _rotation;
	}
	
}
