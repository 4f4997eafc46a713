/*
 * Builds the app's single StudentApi service for the API server and adds the token and
 * error-report interceptors to its HTTP client; the alias accessors return that same service.
 */
package app.net

import app.config.AppEndpoint
import okhttp3.OkHttpClient

object ACZRetrofitClient : BaseRetrofitClient() {

    /**
     * Created on first access, so the base URL is whatever API_SERVER.current holds at that
     * moment.
     */
    val iApiService: StudentApi by lazy {
        create(StudentApi::class.java, AppEndpoint.API_SERVER.current)
    }

    // The same service under the other names callers use.
    val instance: ACZRetrofitClient
        get() = this

    val apiService: StudentApi
        get() = iApiService

    val iApiService2: StudentApi
        @JvmName("iApiService2") get() = iApiService

    @JvmStatic
    fun getIApiService2(): StudentApi = iApiService

    override fun handleHttpBuilder(builder: OkHttpClient.Builder) {
        builder.addInterceptor(AccessTokenInterceptor()).addInterceptor(ErrorReportInterceptor())
    }


}
