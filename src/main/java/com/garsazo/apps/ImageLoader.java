/*
 * Static helper with no instances that decodes a drawable resource and sets it as the ImageView's
 * bitmap, on the calling thread.
 */
package com.garsazo.apps;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/** Decodes a drawable resource into an ImageView. */
public final class ImageLoader {

	private ImageLoader() {
	}

	public static void loadImage(ImageView imageView, Resources resources, int resId) {
		imageView.setImageBitmap(BitmapFactory.decodeResource(resources, resId));
	}
}
