/*
 * Wraps the user endpoints (send code, log in, fetch profile, log out) as suspend calls that run
 * on the IO dispatcher and return a Result instead of throwing. Each call turns a response whose
 * code fails ApiConfig.isSuccessV2 into an ApiException. Other thrown errors become an
 * ApiException with a short message from toFriendlyMessage. Login writes the session into
 * UserPrefs, and logout clears it.
 */
package com.zalraren.warrantydoc.data.repo

import com.zalraren.warrantydoc.net.api.ApiConfig
import com.zalraren.warrantydoc.net.api.ApiException
import com.zalraren.warrantydoc.net.api.LoginData
import com.zalraren.warrantydoc.net.api.LoginReq
import com.zalraren.warrantydoc.net.api.SendCodeReq
import com.zalraren.warrantydoc.net.api.UserApi
import com.zalraren.warrantydoc.net.api.UserInfo
import com.zalraren.warrantydoc.net.http.NetworkManager
import com.zalraren.warrantydoc.util.UserPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UserRepository {

    private val api = NetworkManager.createService(UserApi::class.java)

    companion object {
        // Lazily built shared instance; the constructor stays public, so separate instances can
        // still be created.
        val instance: UserRepository by lazy { UserRepository() }
    }

    suspend fun sendCode(phone: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = api.sendCode(SendCodeReq(phone))
            if (ApiConfig.isSuccessV2(response.code)) {
                Result.success(Unit)
            } else {
                // The server message is used when present; a null or blank message falls back to
                // the fixed text.
                Result.failure(ApiException(response.code, response.message.orEmpty().ifBlank { "发送验证码失败" }))
            }
        } catch (e: ApiException) {
            Result.failure(e)
        } catch (e: Throwable) {
            // Any other error is wrapped, so callers only ever see ApiException in the failure.
            Result.failure(ApiException(e.toFriendlyMessage()))
        }
    }

    suspend fun login(phone: String, code: String): Result<LoginData> = withContext(Dispatchers.IO) {
        try {
            val response = api.login(LoginReq(phone, code))
            val data = response.data

            // A success code with null data still counts as a failure, so nothing is saved.
            if (ApiConfig.isSuccessV2(response.code) && data != null) {
                // The session is saved before returning; a null accessToken is stored as an empty
                // string.
                UserPrefs.saveLogin(
                    accessToken = data.accessToken.orEmpty(),
                    tokenType = data.tokenType,
                    user = data.user
                )
                Result.success(data)
            } else {
                Result.failure(ApiException(response.code, response.message.orEmpty().ifBlank { "登录失败" }))
            }
        } catch (e: ApiException) {
            Result.failure(e)
        } catch (e: Throwable) {
            Result.failure(ApiException(e.toFriendlyMessage()))
        }
    }

    suspend fun me(): Result<UserInfo> = withContext(Dispatchers.IO) {
        try {
            val response = api.me()
            val user = response.data

            if (ApiConfig.isSuccessV2(response.code) && user != null) {
                Result.success(user)
            } else {
                Result.failure(ApiException(response.code, response.message.orEmpty().ifBlank { "获取用户信息失败" }))
            }
        } catch (e: ApiException) {
            Result.failure(e)
        } catch (e: Throwable) {
            Result.failure(ApiException(e.toFriendlyMessage()))
        }
    }

    suspend fun logout(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The server is only told about the logout when a local session exists.
            if (UserPrefs.isLoggedIn()) {
                api.logout()
            }
        } catch (_: Throwable) {
            // 忽略退出接口异常，本地一定要清理登录态
        } finally {
            // Runs even when the logout call throws, so the local session is always cleared and
            // the result is always success.
            UserPrefs.clear()
        }
        Result.success(Unit)
    }

    private fun Throwable.toFriendlyMessage(): String {
        val msg = message?.takeIf { it.isNotBlank() } ?: return "网络请求失败"
        // The first matching substring wins, so a message containing both "connect timed out" and
        // "JSON" maps to the timeout text; unmatched messages pass through unchanged.
        return when {
            msg.contains("argument type mismatch", ignoreCase = true) -> "请求参数类型错误"
            msg.contains("connect timed out", ignoreCase = true) -> "网络连接超时"
            msg.contains("Failed to connect", ignoreCase = true) -> "网络连接失败"
            msg.contains("Unable to resolve host", ignoreCase = true) -> "无法解析服务器地址"
            msg.contains("JSON", ignoreCase = true) -> "服务器返回数据异常"
            else -> msg
        }
    }
}
