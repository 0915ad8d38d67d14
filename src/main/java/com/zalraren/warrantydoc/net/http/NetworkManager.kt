/*
 * Builds one shared Gson, OkHttp client and Retrofit instance on the first init call, then hands
 * out Retrofit services and that Gson instance. init must run before createService or gson(); both
 * check the initialized flag and throw IllegalStateException otherwise. The volatile flag is
 * written last inside the synchronized init. A caller that reads it as true therefore also sees
 * all three lateinit fields assigned, even without taking the lock.
 */
package com.zalraren.warrantydoc.net.http

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * 网络层统一入口：
 *  - 提供 OkHttp / Retrofit / Gson 单例
 *  - 注册所有拦截器（按顺序）
 *
 * 拦截器顺序（外 → 内）：
 *  1. HttpLogger      —— 最外层
 *  2. CommonHeaderInterceptor  —— 注入统一 header
 *
 * 使用：
 *  Application.onCreate() 中调用一次 init(context, baseUrl)
 *  Service 通过 createService() 获取
 */
object NetworkManager {

    @Volatile
    private var initialized = false

    private lateinit var gson: Gson
    private lateinit var okHttpClient: OkHttpClient
    private lateinit var retrofit: Retrofit

    /** 初始化（线程安全，可重复调用，只执行一次） */
    @Synchronized
    fun init(
        context: Context,
        baseUrl: String = "https://api.backend.example/api/",
        enableLog: Boolean = true
    ) {
        // Later calls return here without changing anything, so a different baseUrl or enableLog
        // passed after the first call has no effect.
        if (initialized) return

        gson = GsonBuilder()
            .setLenient()
            .create()

        // 拦截器顺序：
        //   1. HttpLogger                —— 外层
        //   2. CommonHeaderInterceptor   —— 统一 header
        val interceptors = buildList<Interceptor> {
            if (enableLog) {
                add(HttpLogger())
            }
            add(CommonHeaderInterceptor())
        }

        val builder = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
        // OkHttp runs application interceptors in the order they are added, so the first one added
        // is the outermost. When enabled, the logger therefore wraps the header interceptor.
        interceptors.forEach { builder.addInterceptor(it) }
        okHttpClient = builder.build()

        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        initialized = true
    }

    /** 创建 Retrofit Service */
    fun <T> createService(serviceClass: Class<T>): T {
        check(initialized) { "NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化" }
        return retrofit.create(serviceClass)
    }

    inline fun <reified T> createService(): T = createService(T::class.java)

    /**
     * 测试辅助：重置初始化标记，下次 init 可重新执行
     */
    @Synchronized
    fun resetForTest() {
        // Only the flag is cleared. The next init rebuilds and replaces the Gson, client and
        // Retrofit instances.
        initialized = false
    }

    /** 获取 Gson 单例 */
    fun gson(): Gson {
        check(initialized) { "NetworkManager 必须先 init() 后才能使用 gson()" }
        return gson
    }
}
