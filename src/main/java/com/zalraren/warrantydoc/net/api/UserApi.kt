/*
 * Retrofit interface for the account endpoints; each call suspends and returns its body inside the
 * shared ApiResponse wrapper, whose code tells success.
 */
package com.zalraren.warrantydoc.net.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/** 账户接口：验证码登录、当前用户、退出登录（路径相对 NetworkManager 的 baseUrl）。 */
interface UserApi {

    @POST("auth/send-code")
    suspend fun sendCode(@Body req: SendCodeReq): ApiResponse<Any?>

    @POST("auth/login")
    suspend fun login(@Body req: LoginReq): ApiResponse<LoginData>

    /**
     * Sends no body; the request carries the saved token whenever CommonHeaderInterceptor finds
     * one.
     */
    @GET("user/me")
    suspend fun me(): ApiResponse<UserInfo>

    @POST("auth/logout")
    suspend fun logout(): ApiResponse<Any?>
}
