/*
 * Adds JSON Accept and Content-Type headers to every outgoing request and, while a token is saved,
 * an Authorization header built from the saved type and token.
 */
package com.zalraren.warrantydoc.net.http

import com.zalraren.warrantydoc.util.UserPrefs
import okhttp3.Interceptor
import okhttp3.Response

/** 统一 header：JSON 类型，已登录时带上保存的 token（Authorization: <type> <token>）。 */
class CommonHeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
        // header() replaces any value the request already had; with no saved token the request
        // goes out without Authorization.
        UserPrefs.getAccessToken()?.let { token ->
            builder.header("Authorization", "${UserPrefs.getTokenType()} $token")
        }
        return chain.proceed(builder.build())
    }
}
