/*
 * Stand-in for com.youth.banner.loader.ImageLoader (banner 1.x, not served here): makes the image
 * view of each banner page and loads an image (path, URL or resource id) into it.
 */
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);

    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }
}
