package com.maning.imagebrowserlibrary;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * Stand-in for the image-browser library's ImageEngine interface (that library is not served
 * here). Only the member the album view implements: load the image at url into imageView; view is
 * an extra view the browser passes along (e.g. a progress view).
 */
public interface ImageEngine {

    void loadImage(Context context, String url, ImageView imageView, View view);
}
