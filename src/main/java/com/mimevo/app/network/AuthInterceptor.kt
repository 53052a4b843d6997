/*
 * Adds a bearer Authorization header to each request when a token exists.
 */
package com.mimevo.app.network

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(
    private val tokenProvider: () -> String?
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder()
        // The provider runs on every request; a null or blank value leaves the request without the
        // header.
        val token = tokenProvider()?.takeIf { it.isNotBlank() }
        if (token != null) {
            requestBuilder.addHeader("Authorization", "Bearer $token")
        }
        return chain.proceed(requestBuilder.build())
    }
}
