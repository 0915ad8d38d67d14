/*
 * Stand-in for the account backend (sign-in by SMS code), which cannot be had here. A plain HTTP
 * server on loopback, okhttp's MockWebServer with a Dispatcher, answering the four UserApi calls:
 *  POST auth/send-code {phone}        issues a 6-digit code for an 11-digit phone (read it with codeFor)
 *  POST auth/login {phone, code}      checks and uses up that code, issues a bearer token and the user
 *  GET  user/me                       the user of the Authorization token
 *  POST auth/logout                   revokes the Authorization token
 * Errors come back as HTTP 200 with a non-zero code and a message, as the app's wrapper reads them.
 * Compiled with the test sources only.
 */
package com.zalraren.warrantydoc.stubs.backend

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zalraren.warrantydoc.net.http.NetworkManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object BackendStandIn {

    private val gson = Gson()
    private val codes = ConcurrentHashMap<String, String>()   // phone -> code not yet used
    private val tokens = ConcurrentHashMap<String, String>()  // token -> phone
    private val userIds = ConcurrentHashMap<String, Long>()   // phone -> user id
    private var server: MockWebServer? = null

    /** Starts the server once per JVM; the base URL (ends in /api/) stays the same from then on. */
    @Synchronized
    fun baseUrl(): String {
        val s = server ?: MockWebServer().also {
            it.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = answer(request)
            }
            it.start()
            server = it
        }
        return s.url("/api/").toString()
    }

    /**
     * Points the app's network layer at the server. Call it before UserRepository.instance is
     * first touched: the repository keeps the Retrofit it was built with.
     */
    fun connect(context: Context): String {
        val url = baseUrl()
        NetworkManager.resetForTest()
        NetworkManager.init(context, baseUrl = url)
        return url
    }

    /** The code last issued for [phone] and not yet used (a real server would send it by SMS). */
    fun codeFor(phone: String): String? = codes[phone]

    private fun answer(request: RecordedRequest): MockResponse {
        val body = request.body.readUtf8()
        val json = if (body.isBlank()) JsonObject() else gson.fromJson(body, JsonObject::class.java)
        val phone = json.get("phone")?.asString.orEmpty()
        val token = request.getHeader("Authorization")?.substringAfter(' ', "")?.takeIf { tokens.containsKey(it) }
        return when ("${request.method} ${request.path?.substringAfter("/api/")}") {
            "POST auth/send-code" ->
                if (phone.length == 11 && phone.all { it.isDigit() }) {
                    codes[phone] = (100000..999999).random().toString()
                    reply(0, "ok")
                } else {
                    reply(400, "手机号格式不正确")
                }
            "POST auth/login" ->
                if (codes.remove(phone, json.get("code")?.asString.orEmpty())) {
                    val newToken = UUID.randomUUID().toString()
                    tokens[newToken] = phone
                    reply(0, "ok", mapOf("access_token" to newToken, "token_type" to "bearer", "user" to user(phone)))
                } else {
                    reply(401, "验证码错误或已失效")
                }
            "GET user/me" ->
                if (token != null) reply(0, "ok", user(tokens.getValue(token))) else reply(401, "登录已失效，请重新登录")
            "POST auth/logout" ->
                if (token != null) {
                    tokens.remove(token)
                    reply(0, "ok")
                } else {
                    reply(401, "登录已失效，请重新登录")
                }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun user(phone: String): Map<String, Any> {
        val id = userIds.getOrPut(phone) { userIds.size + 10001L }
        return mapOf("id" to id.toString(), "user_id" to id, "phone" to phone, "nickname" to "用户${phone.takeLast(4)}", "avatar" to "")
    }

    private fun reply(code: Int, message: String, data: Any? = null) = MockResponse()
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(gson.toJson(mapOf("code" to code, "message" to message, "data" to data)))
}
