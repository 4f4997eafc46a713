/*
 * Each call supplies a newly built OkHttpClient with 20-second connect and read timeouts.
 */
package app.download

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal val DOWNLOAD_HTTP_CLIENT_FACTORY: () -> OkHttpClient = {
    OkHttpClient.Builder()
        .connectTimeout(20_000, TimeUnit.MILLISECONDS)
        .readTimeout(20_000, TimeUnit.MILLISECONDS)
        .build()
}
