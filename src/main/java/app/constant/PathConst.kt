/*
 * Builds the app's storage paths once, from the external cache directory, when the companion is
 * first used. The cache path is that directory itself; resource and audio paths sit under its
 * parent, such as <parent>/recourse/tv-resource. If externalCacheDir is null, each path holds the
 * text "null".
 */
package app.constant

import app.utils2.AppUtils

class PathConst {

    /**
     * AppUtils.app must already be set when any member here is first read, because every value is
     * computed at that point.
     */
    companion object {

        // 缓存目录
        @get:JvmName("cacheDirValue")
        val cacheDir = AppUtils.app.externalCacheDir?.absoluteFile.toString()

        // 资源目录
        @JvmField
        val recourseDir = "${AppUtils.app.externalCacheDir?.parentFile?.absoluteFile}/recourse"

        // TV 资源目录
        @JvmField
        val tvResourceDir = "${AppUtils.app.externalCacheDir?.parentFile?.absoluteFile}/recourse/tv-resource"

        // AI课 资源目录
        @JvmField
        val dalvaLorResourceDir = "${AppUtils.app.externalCacheDir?.parentFile?.absoluteFile}/recourse/ai-lesson-resource"

        // 绘本 资源目录
        @JvmField
        val zalvadorResourceDir = "${AppUtils.app.externalCacheDir?.parentFile?.absoluteFile}/recourse/zalvador-resource"

        // The directories above under the names other callers use.
        fun getCacheDir(): String = cacheDir

        /**
         * Returns the value fixed at startup; it is not read from storage again.
         */
        val TV_RESOURCE_DIR: String
            get() = tvResourceDir

        // 音频目录
        @JvmField
        val audioDir = "${AppUtils.app.externalCacheDir?.parentFile?.absoluteFile}/audio"
    }
}
