/*
 * Turns a bitmap into one dot flag per pixel for raster printing: scale it to the print width,
 * redraw it through a zero-saturation filter so its color channels agree, then threshold it.
 * Thresholding reads only the low byte, so the gray step must come first.
 */
package com.renvevel.tp300x_sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Prepares bitmaps for raster printing: scaling, gray conversion and one dot flag per pixel.
 */
final class BitmapUtils {

	static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	static Bitmap toGrayscale(Bitmap bitmap) {
		Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(gray).drawBitmap(bitmap, 0, 0, paint);
		return gray;
	}

	/**
	 * Sets data[i] to 1 (a printed dot) where gray pixel i is dark, below 128, else 0.
	 */
	static void thresholdPixels(int[] pixels, int width, int height, byte[] data) {
		for (int i = 0; i < width * height; i++) {
			// The low byte is the blue channel; for the gray pixel 0xFF7F7F7F it is 127, so that
			// pixel becomes a dot. data must hold width*height bytes.
			data[i] = (byte) ((pixels[i] & 0xff) < 128 ? 1 : 0);
		}
	}

	static void packPixels(int[] pixels, int width, int height, byte[] data) {
		thresholdPixels(pixels, width, height, data);
	}
}
