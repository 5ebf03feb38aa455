/*
 * Scales a bitmap with filtering, cuts a centred region out of one, and writes one to a file path
 * as JPEG at a given quality.
 */
package com.rd.recorder;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

class BitmapHelper {

	static Bitmap scaleBitmap(Bitmap src, int width, int height) {
		return Bitmap.createScaledBitmap(src, width, height, true);
	}

	/**
	 * Cuts a width x height piece out of the centre of src.
	 */
	static Bitmap cropBitmap(Bitmap src, int width, int height) {
		// The offsets are halved size differences: a 640x480 source cropped to 480x480 starts at
		// (80, 0).
		return Bitmap.createBitmap(src, (src.getWidth() - width) / 2,
				(src.getHeight() - height) / 2, width, height);
	}

	static void saveBitmap(Bitmap bitmap, int quality, String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
				throw new IOException("JPEG encoding failed: " + path);
			}
		} finally {
			// The stream is closed even when encoding fails.
			out.close();
		}
	}
}
