/*
 * Shares one lazily built OkHttp client across every Retrofit service this instance creates. The
 * client has 20-second connect, read and write timeouts. Each create call builds a fresh Retrofit
 * with a Gson converter on that shared client.
 */
package app.net

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds Retrofit services over one OkHttp client; subclasses add interceptors in handleHttpBuilder.
 */
abstract class BaseRetrofitClient {

    companion object {
        private const val TIME_OUT = 20L
    }

    /**
     * Built on first use, after handleHttpBuilder has had its say.
     */
    private val client: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
            .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
            .readTimeout(TIME_OUT, TimeUnit.SECONDS)
            .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
        // Deferred by lazy so the subclass override runs after the subclass is fully constructed.
        // Called from the base constructor, it would see uninitialised subclass properties.
        handleHttpBuilder(builder)
        builder.build()
    }

    /**
     * Retrofit needs a base URL that ends with "/".
     */
    fun <T> create(service: Class<T>, baseUrl: String): T = Retrofit.Builder()
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(baseUrl)
        .build()
        .create(service)

    open fun handleHttpBuilder(builder: OkHttpClient.Builder) {}
}
