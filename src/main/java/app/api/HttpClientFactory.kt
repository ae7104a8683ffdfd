package app.api

import app.data.AuthTokenManager
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Builds the OkHttp clients. Every request carries "Authorization: Bearer <token>" while a token
 * is saved; a streaming client never times out on reads.
 */
object HttpClientFactory {
    @JvmStatic
    fun create(tokenManager: AuthTokenManager, streaming: Boolean): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val token = tokenManager.getToken()
                val request = if (token.isNullOrBlank()) {
                    chain.request()
                } else {
                    chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                }
                chain.proceed(request)
            }
        if (streaming) {
            builder.readTimeout(0, TimeUnit.MILLISECONDS)
        } else {
            builder.readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS)
        }
        return builder.build()
    }
}
