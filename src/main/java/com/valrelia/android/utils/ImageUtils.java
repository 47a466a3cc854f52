package com.valrelia.android.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageUtils {

	/**
	 * Shows the bitmap in the view; a null bitmap clears the view's image.
	 */
	public static void setBitmap(ImageView imageView, Bitmap bitmap) {
		if (bitmap == null) {
			imageView.setImageDrawable(null);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

}
