/*
 * Loads banner slides into image views for the banner library, accepting either a banner entity or
 * a raw URL string and showing the same placeholder while each image loads.
 */
package app.banner

import android.content.Context
import android.widget.ImageView
import app.utils2.ImageLoader
import com.melledor.common.entity.BannerBean
import com.melledor.hippo.R

class BannerImageLoader : com.youth.banner.loader.ImageLoader() {
    override fun displayImage(context: Context?, o: Any?, imageView: ImageView?) {
        // Only banner entities and plain strings are drawn; any other item leaves the view
        // untouched, and a null view with a matching item throws at the non-null assertion.
        if (o is BannerBean) {
            ImageLoader.loadUrlWithPlaceholder(
                context,
                imageView!!,
                o.picUrl,
                R.drawable.layer_placeholder_banner
            );
        }
        if (o is String) {
            ImageLoader.loadUrlWithPlaceholder(
                context,
                imageView!!,
                o,
                R.drawable.layer_placeholder_banner
            );
        }
    }
}
