package app.net

import app.config.AppEndpoint
import okhttp3.OkHttpClient

object ACZRetrofitClient : BaseRetrofitClient() {

    /**
     * Created once on first access; later changes to API_SERVER.current do not affect it.
     */
    val iApiService: IApiService by lazy {
        create(IApiService::class.java, AppEndpoint.API_SERVER.current)
    }

    override fun handleHttpBuilder(builder: OkHttpClient.Builder) {
        builder.addInterceptor(AccessTokenInterceptor()).addInterceptor(ErrorReportInterceptor())
    }


}
