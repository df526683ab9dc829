/*
 * Adds authentication headers to each request passing through an OkHttp chain. A companion factory
 * wraps this interceptor in a new client.
 */
package com.selderel.termio.ui.image

import com.selderel.termio.network.TermioAuthHeaders
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * 专供图片加载的 OkHttp 拦截器：每个请求注入当前 JWT 对应的鉴权头。
 *
 * 只做鉴权，不做缓存/超时/代理；tokenProvider 每个请求回调一次。
 */
class BearerAuthInterceptor(
    private val tokenProvider: () -> String?,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // The provider is called on every request, so a refreshed JWT applies to the next load.
        // When forJwt yields no headers, the original request goes out unchanged.
        val headers = TermioAuthHeaders.forJwt(tokenProvider())
        val request = if (headers.isEmpty()) {
            chain.request()
        } else {
            // header() replaces any existing value with the same name rather than adding a second
            // one.
            chain.request().newBuilder()
                .apply { headers.forEach { (k, v) -> header(k, v) } }
                .build()
        }
        return chain.proceed(request)
    }

    companion object {
        /** 以 [tokenProvider] 构建带鉴权拦截器的 OkHttp client。 */
        fun client(tokenProvider: () -> String?): OkHttpClient =
            OkHttpClient.Builder()
                .addInterceptor(BearerAuthInterceptor(tokenProvider))
                .build()
    }
}
