// Stand-in for youth Banner 1.4.x (com.youth.banner:banner, not served here): the image loader a banner
// calls to draw each item into its ImageView. No banner view is used in the app.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
