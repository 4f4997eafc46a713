/*
 * Static helpers that each build one Glide request from Glide.with(context), a source and optional
 * options, then call into(imageView). That call starts an asynchronous load and replaces any
 * earlier Glide request on the same view. Most helpers use asBitmap, so an animated source shows
 * as a still image; loadGifResource, loadBitmap and loadFileWithPlaceholderAndError load drawables
 * instead. File helpers without transforms skip the memory cache and write to the disk cache.
 * Corner radii, except in loadRoundedUrl, pass through ScreenUtils.dp2px before reaching the
 * transformation.
 */
package app.utils2;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.File;

/**
 * 基于Glide的图片加载工具类
 * 提供加载网络图片、本地资源、文件的方法
 */
public class ImageLoader {

    /**
     * 加载网络图片到ImageView
     *
     * @param context
     *            上下文
     * @param imageView
     *            目标ImageView
     * @param url
     *            图片URL
     */
    public static void loadUrl(Context context, @NonNull ImageView imageView, String url) {
        // No placeholder, error or fallback drawable is set, so the view is empty while loading
        // and after a failure.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .into(imageView);
    }

    /**
     * 加载本地资源到ImageView
     *
     * @param context
     *            上下文
     * @param imageView
     *            目标ImageView
     * @param resId
     *            资源ID
     */
    public static void loadResourceId(Context context, @NonNull ImageView imageView, int resId) {
        Glide.with(context)
                .asBitmap()
                .load(resId)
                .into(imageView);
    }

    /**
     * 加载本地文件到ImageView
     *
     * @param context
     *            上下文
     * @param imageView
     *            目标ImageView
     * @param file
     *            文件对象
     */
    public static void loadFile(Context context, @NonNull ImageView imageView, File file) {
        // skipMemoryCache(true) makes each call decode from the disk cache or the file rather than
        // reuse a bitmap held in memory. DiskCacheStrategy.ALL stores both the file data and the
        // decoded result on disk.
        Glide.with(context)
                .asBitmap()
                .load(file)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);
    }

    /**
     * 加载圆角图片
     *
     * @param context
     *            上下文
     * @param imageView
     *            目标ImageView
     * @param url
     *            图片URL
     * @param cornerRadius
     *            圆角半径
     */
    public static void loadUrlWithRadius(Context context, @NonNull ImageView imageView, float cornerRadius, String url) {

        // MultiTransformation runs in order: CenterCrop first fills the view's bounds, then
        // RoundedCorners rounds the cropped result, so the corners fall on the visible edges. In
        // this signature the radius comes before url, unlike loadRoundedUrlWithRadius.
        // timeout(10000) is in milliseconds.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .timeout(10000)
                .transform(new MultiTransformation<>(
                        new CenterCrop(), // 先裁剪
                        new RoundedCorners(ScreenUtils.dp2px(cornerRadius)) // 然后圆角
                ))
                .into(imageView);
    }

    /**
     * 加载本地文件圆角图片
     */
    public static void loadFileWithRadius(Context context, @NonNull ImageView imageView, float cornerRadius, File file) {
        // Same crop-then-round chain as loadUrlWithRadius, but for a file; unlike loadFile, it
        // keeps Glide's default memory and disk caching.
        Glide.with(context)
                .asBitmap()
                .load(file)
                .timeout(10000)
                .transform(new MultiTransformation<>(
                        new CenterCrop(),
                        new RoundedCorners(ScreenUtils.dp2px(cornerRadius))
                ))
                .into(imageView);
    }

    /**
     * 加载圆角图片（不同角设置不同半径）
     */
    public static void loadUrlWithCornerRadii(Context context, @NonNull ImageView imageView,
                                              float topLeft, float topRight, float bottomLeft, float bottomRight,
                                              String url) {
        // GranularRoundedCorners takes top-left, top-right, bottom-right, bottom-left, so
        // bottomRight is passed before bottomLeft here. For example, topLeft 8, bottomLeft 0 and
        // bottomRight 16 round the lower right corner and leave the lower left one square.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .timeout(10000)
                .transform(new MultiTransformation<>(
                        new CenterCrop(),
                        new GranularRoundedCorners(
                                ScreenUtils.dp2px(topLeft),
                                ScreenUtils.dp2px(topRight),
                                ScreenUtils.dp2px(bottomRight),
                                ScreenUtils.dp2px(bottomLeft)
                        )
                ))
                .into(imageView);
    }

    /**
     * 加载本地文件圆角图片（不同角设置不同半径）
     */
    public static void loadFileWithCornerRadii(Context context, @NonNull ImageView imageView,
                                               float topLeft, float topRight, float bottomLeft, float bottomRight,
                                               File file) {
        // Same corner order as loadUrlWithCornerRadii: the third radius given to
        // GranularRoundedCorners is bottomRight.
        Glide.with(context)
                .asBitmap()
                .load(file)
                .timeout(10000)
                .transform(new MultiTransformation<>(
                        new CenterCrop(),
                        new GranularRoundedCorners(
                                ScreenUtils.dp2px(topLeft),
                                ScreenUtils.dp2px(topRight),
                                ScreenUtils.dp2px(bottomRight),
                                ScreenUtils.dp2px(bottomLeft)
                        )
                ))
                .into(imageView);
    }

    /**
     * 加载Gif图片
     *
     * @param context
     *            上下文
     * @param imageView
     *            目标ImageView
     * @param resId
     *            资源ID
     */
    public static void loadGifResource(Context context, @NonNull ImageView imageView, int resId) {
        // asGif produces an animated GifDrawable, so the resource must hold GIF data rather than a
        // still image.
        Glide.with(context)
                .asGif()
                .load(resId)
                .into(imageView);
    }

    /**
     * 直接加载Bitmap到ImageView
     *
     * @param context
     *            上下文
     * @param imageView
     *            目标ImageView
     * @param bitmap
     *            Bitmap对象
     */
    public static void loadBitmap(Context context, @NonNull ImageView imageView, Bitmap bitmap) {
        // Loads as a Drawable without asBitmap. Glide's load(Bitmap) applies
        // DiskCacheStrategy.NONE, so nothing is written to disk.
        Glide.with(context)
                .load(bitmap)
                .into(imageView);
    }

    /**
     * 加载网络图片到ImageView，支持指定的占位图
     *
     * @param context
     *            上下文
     * @param imageView
     *            目标ImageView
     * @param url
     *            图片URL
     * @param placeholderResId
     *            占位图资源ID
     */
    public static void loadUrlWithPlaceholder(Context context, @NonNull ImageView imageView, String url, @DrawableRes int placeholderResId) {
        // The placeholder shows while loading, and the fallback shows when url is null. With no
        // error drawable set, Glide shows the placeholder after a failed load.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .placeholder(placeholderResId)
                .fallback(placeholderResId)
                .into(imageView);
    }

    /**
     * 加载网络图片到ImageView，支持指定占位图和错误图
     *
     * @param context
     *            上下文
     * @param imageView
     *            目标ImageView
     * @param url
     *            图片URL
     * @param placeholderResId
     *            占位图资源ID
     * @param errorResId
     *            错误图资源ID
     */
    public static void loadUrlWithPlaceholderAndError(Context context, @NonNull ImageView imageView, String url,
                                                      @DrawableRes int placeholderResId, @DrawableRes int errorResId) {
        // errorResId shows on failure; a null url shows the fallback, which is the placeholder.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .placeholder(placeholderResId)
                .error(errorResId)
                .fallback(placeholderResId)
                .into(imageView);
    }

    /**
     * 以RGB_565格式加载网络图片，10秒超时，支持指定占位图
     *
     * @param context
     *            上下文
     * @param imageView
     *            目标ImageView
     * @param url
     *            图片URL
     * @param placeholderResId
     *            占位图资源ID
     */
    public static void loadUrlWithPlaceholder2(Context context, @NonNull ImageView imageView, String url, @DrawableRes int placeholderResId) {
        // PREFER_RGB_565 uses 2 bytes per pixel instead of 4, so a 1000 x 1000 image takes about 2
        // MB rather than 4 MB. Glide may still use ARGB_8888 when the image has alpha.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .format(DecodeFormat.PREFER_RGB_565)
                .timeout(10000)
                .placeholder(placeholderResId)
                .fallback(placeholderResId)
                .into(imageView);
    }

    /**
     * 加载本地文件到ImageView，支持指定占位图
     *
     * @param context
     *            上下文
     * @param imageView
     *            目标ImageView
     * @param file
     *            文件对象
     * @param placeholderResId
     *            占位图资源ID
     */
    public static void loadFileWithPlaceholder(Context context, @NonNull ImageView imageView, File file, @DrawableRes int placeholderResId) {
        // Same caching as loadFile; a null file shows the placeholder through fallback.
        Glide.with(context)
                .asBitmap()
                .load(file)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(placeholderResId)
                .fallback(placeholderResId)
                .into(imageView);
    }

    /**
     * 加载本地文件到ImageView，支持GIF动画、淡入动画、指定占位图和错误图
     *
     * @param context
     *            上下文
     * @param imageView
     *            目标ImageView
     * @param file
     *            文件对象
     * @param placeholderResId
     *            占位图资源ID
     * @param errorResId
     *            错误图资源ID
     */
    public static void loadFileWithPlaceholderAndError(Context context, @NonNull ImageView imageView, File file,
                                                       @DrawableRes int placeholderResId, @DrawableRes int errorResId) {
        // Without asBitmap the request yields a Drawable, which lets an animated file play and is
        // what DrawableTransitionOptions.withCrossFade needs; an asBitmap request would need
        // BitmapTransitionOptions instead.
        Glide.with(context)
                .load(file)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(placeholderResId)
                .error(errorResId)
                .fallback(placeholderResId)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }

    /**
     * 加载网络图片到ImageView，并设置圆角
     *
     * @param context
     *            上下文
     * @param imageView
     *            目标ImageView
     * @param url
     *            图片URL
     * @param placeholderResId
     *            占位图资源ID
     * @param cornerRadius
     *            圆角半径（dp）
     */
    public static void loadRoundedUrlWithRadius(Context context, @NonNull ImageView imageView, String url,
                                                @DrawableRes int placeholderResId, int cornerRadius) {
        // cornerRadius is an int here and passes through dp2px like the float variants. Glide does
        // not apply transformations to placeholders, so the placeholder is drawn untransformed.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .timeout(10000)
                .transform(new MultiTransformation<>(
                        new CenterCrop(), // 居中裁剪
                        new RoundedCorners(ScreenUtils.dp2px(cornerRadius)) // 设置圆角半径
                ))
                .placeholder(placeholderResId)
                .fallback(placeholderResId)
                .into(imageView);
    }

    /**
     * 加载网络图片到ImageView，并设置20像素圆角
     *
     * @param context
     *            上下文
     * @param imageView
     *            目标ImageView
     * @param url
     *            图片URL
     * @param placeholderResId
     *            占位图资源ID
     */
    public static void loadRoundedUrl(Context context, @NonNull ImageView imageView, String url , @DrawableRes int placeholderResId) {
        // transform with several arguments applies them in order, like MultiTransformation. The 20
        // goes straight to RoundedCorners, so the radius is 20 pixels at every screen density. No
        // timeout is set.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .transform(new CenterCrop(), new RoundedCorners(20))
                .placeholder(placeholderResId)
                .fallback(placeholderResId)
                .into(imageView);
    }

}
