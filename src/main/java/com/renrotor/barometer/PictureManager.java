/*
 * Builds square item thumbnails and stores item pictures. getPicture returns an item's stored
 * picture, or falls back to a bundled icon resource or a shared default camera icon.
 * loadResizedPicture decodes an image file with power-of-two downsampling, then
 * cropRotateAndScalePicture crops it to a centered square, scales it to the target size and
 * rotates it by the EXIF orientation. savePicture writes normal and big versions through
 * PictureDatabase and records the outcome in the ITEMS table and on the Item. The normal thumbnail
 * size is computed once from screen density and cached in a static field that every method reads.
 */
package com.renrotor.barometer;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;

import com.renrotor.barometer.compatibility.ExifOrientation;

import java.io.FileInputStream;
import java.io.IOException;

abstract class PictureManager {
	private static final float _pictureAspectRatio = 1.0f;
	/**
	 * Zero means not yet computed. updateIconSize fills it once, so a density of 1.5 gives 60*1.5
	 * = 90 px.
	 */
	private static int _pictureSizePx = 0;
	private static Bitmap _defaultIcon = null;
	public static final int BIG_PICTURE_SIZE_PX = 150;
	public static final int PICTURE_SIZE_DP = 60;
	
	private static void updateIconSize() {
		if (_pictureSizePx==0) {
			float scale =  BarometerApp.getContext().getResources().getDisplayMetrics().density;
			_pictureSizePx = (int)(PICTURE_SIZE_DP*scale);
		}
	}
	
	static Bitmap getPicture(Item item, boolean bigPicture) {
		return getPicture(item.getId(), item.hasExternalPicture(), item.getIconResourceId(), bigPicture);
	}
	
	/**
	 * The icon fallback runs when the item has no external picture or when PictureDatabase returns
	 * null. With iconResourceId 0, every such call returns the same cached Bitmap.
	 */
	static Bitmap getPicture(long itemId, boolean hasExternalPicture, int iconResourceId, boolean bigPicture) {
        Bitmap bm = null;
		updateIconSize();
		Context context = BarometerApp.getContext();
		if (hasExternalPicture) {
            bm = PictureDatabase.loadPicture(itemId, bigPicture);
		}
		if (!hasExternalPicture || (bm == null)) {
			// The default icon is decoded only the first time a caller needs it and is kept for
			// later calls.
			if (_defaultIcon==null && iconResourceId==0) {
				_defaultIcon = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_menu_camera);
			}
			if (iconResourceId == 0) {
				bm = _defaultIcon;
			} else {
				bm = BitmapFactory.decodeResource(context.getResources(), iconResourceId);	
			}
		}
		return bm;
	}

    static Bitmap loadResizedPicture(String bitmapFile, boolean bigPicture) {
        updateIconSize();
        Bitmap bmScaled = null;
        int size = (bigPicture ? BIG_PICTURE_SIZE_PX : _pictureSizePx);
        try {
            BitmapFactory.Options opt= new BitmapFactory.Options();
            // The first pass reads only the dimensions. The stream is then closed and reopened for
            // the real decode because this pass has already consumed it.
            opt.inJustDecodeBounds = true;
            FileInputStream in = new FileInputStream(bitmapFile);
            BitmapFactory.decodeStream(in, null, opt);
            in.close();
            int scale = 1;
            if(opt.outWidth>size || opt.outHeight>size)
            {
                // This takes the largest power of two not above the side/size ratio. For a 1000 px
                // width and size 90, 1000/90 is about 11.1, log2 of that is about 3.47, the floor
                // is 3, and so the factor is 8.
                int scaleWidth = (int)Math.pow(2,(int)Math.floor(Math.log((double)opt.outWidth/(double)size)/Math.log(2.0)));
                int scaleHeight = (int)Math.pow(2,(int)Math.floor(Math.log((double)opt.outHeight/(double)size)/Math.log(2.0)));
                // Taking the smaller factor keeps both decoded sides at least size. For a 1000x600
                // image, the factors are 8 and 4, and 4 leaves 250x150, which is still above 90.
                scale = Math.min(scaleWidth, scaleHeight);
            }
            //Finding orientation for images that comes from the camera.
            int rotation = 0;
            // On older API levels, rotation stays 0 and the picture is not turned.
            if (Compatibility.minAPILevel(Build.VERSION_CODES.ECLAIR)) {
                ExifOrientation exif = new ExifOrientation(bitmapFile);
                rotation = exif.getOrientation();
            }
            BitmapFactory.Options opt1 = new BitmapFactory.Options();
            opt1.inSampleSize=scale;
            in = new FileInputStream(bitmapFile);
            Bitmap bm = BitmapFactory.decodeStream(in, null, opt1);
            in.close();
            // A null decode, such as from an unreadable format, skips cropping, so the method
            // returns null.
            if (bm != null) {
                bmScaled = cropRotateAndScalePicture(bm, rotation, bigPicture);
                bm.recycle();
            }
        } catch (IOException e) {
        }
        // The result is null if the file can't be opened or read, or if decoding or cropping
        // fails.
        return bmScaled;
    }

    private static Bitmap cropRotateAndScalePicture(Bitmap bm, int rotation, boolean bigPicture) {
        updateIconSize();
        int size = (bigPicture ? BIG_PICTURE_SIZE_PX : _pictureSizePx);
        Bitmap rotated = null;
        int destHeight = bm.getHeight();
        int destWidth = bm.getWidth();
        int y = 0;
        int x = 0;
        //Crop the longer side, centered, to match the picture aspect ratio.
        boolean mustCropWidth;
        // Equal sides go to the width branch, where destWidth equals the width and x stays 0, so
        // nothing is cropped.
        if (bm.getHeight() > bm.getWidth()) {
            mustCropWidth = false;
        } else {
            mustCropWidth = true;
        }
        if (mustCropWidth) {
            // For a 400x300 bitmap, destWidth becomes 300 and x becomes 50, which trims 50 px from
            // each side.
            destWidth = (int) (bm.getHeight() * _pictureAspectRatio);
            if (destWidth > bm.getWidth()) {
                destWidth = bm.getWidth();
            }
            x = (bm.getWidth() - destWidth) / 2;
        } else {
            destHeight = (int) (bm.getWidth() / _pictureAspectRatio);
            if (destHeight > bm.getHeight()) {
                destHeight = bm.getHeight();
            }
            y = (bm.getHeight() - destHeight) / 2;
        }
        //Create resized bitmap and rotate
        try {
            Bitmap cropped = Bitmap.createBitmap(bm, x, y, destWidth, destHeight);
            // The output is always a size by size square, whatever the crop produced.
            Bitmap scaled = Bitmap.createScaledBitmap(cropped, size, size, true);
            cropped.recycle();
            Matrix m = new Matrix();
            m.postRotate(rotation);
            // Rotation is applied after scaling. Because the bitmap is square, quarter turns keep
            // it at size by size.
            rotated = Bitmap.createBitmap(scaled, 0, 0, size, size, m, false);
            scaled.recycle();
        } catch (OutOfMemoryError ex) {
        }
        // The result is null when an OutOfMemoryError interrupts the cropping, scaling or
        // rotation.
        return rotated;
    }

	static boolean savePicture(SQLiteDatabase db, Item item, Bitmap bigBitmap) {
		updateIconSize();
		// The normal version is scaled down from the big bitmap. The caller still owns bigBitmap,
		// and only the derived copy is recycled here.
		Bitmap normalBitmap = Bitmap.createScaledBitmap(bigBitmap, _pictureSizePx, _pictureSizePx, true);
		boolean ret = savePicture(db, item, normalBitmap, bigBitmap);
		normalBitmap.recycle();
		return ret;
	}

    static void deletePicture(Item item) {
        PictureDatabase.deletePicture(item.getId());
    }
	
	static boolean savePicture(SQLiteDatabase db, Item item, Bitmap normalBitmap, Bitmap bigBitmap) {
        boolean result = true;
		try {
            result = PictureDatabase.savePicture(item.getId(), normalBitmap, bigBitmap);
            ContentValues cv = new ContentValues();
            // The column stores PictureDatabase's result even when it is false, but the Item flag
            // below is only ever set to true.
            cv.put("has_external_picture", result);
            db.update("ITEMS", cv, "_id="+item.getId(), null);
		} catch (OutOfMemoryError e) {
            result = false;
		}
        if (result) {
            item.setHasExternalPicture(true);
        }
        return result;
	}
}
