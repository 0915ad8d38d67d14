/*
 * OkHttp interceptor that logs each request's method and URL before it is sent, then either the
 * status code and elapsed time or, if the call throws, the failure message.
 */
package com.zalraren.warrantydoc.net.http

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/** 记录每个请求的方法、地址，以及响应码与耗时。 */
class HttpLogger : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Log.d(TAG, "--> ${request.method} ${request.url}")
        val start = System.nanoTime()
        // The exception is logged and then rethrown, so callers still see the failure.
        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            Log.d(TAG, "<-- HTTP FAILED: ${e.message}")
            throw e
        }
        // Whole milliseconds, rounded down: 1_499_999 ns is logged as 1ms.
        val tookMs = (System.nanoTime() - start) / 1_000_000
        Log.d(TAG, "<-- ${response.code} ${request.url} (${tookMs}ms)")
        return response
    }

    private companion object {
        const val TAG = "HttpLogger"
    }
}
