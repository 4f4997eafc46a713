/*
 * OkHttp interceptor that adds the stored access token as an "access-token" header when the token
 * is non-empty, and logs that it did. A request made while the token is empty passes on unchanged.
 */
package app.net

import app.config.UserSession
import com.melledor.utils.logger.Logger
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

public class AccessTokenInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        val newAccessToken: Response
        newAccessToken = if (UserSession.CoinManager.accessToken.length > 0) {
            val request = originalRequest.newBuilder()
            request.addHeader("access-token", UserSession.CoinManager.accessToken)
            Logger.log("---> access-token")

            chain.proceed(request.build())
        } else {
            chain.proceed(originalRequest)
        }
        return newAccessToken
    }
}
