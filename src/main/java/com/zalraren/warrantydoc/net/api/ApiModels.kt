/*
 * Request and response shapes for the account API, the wrapper every response comes in, and the
 * rule for which codes count as success. Every field is nullable with a default, so members
 * missing from the JSON come back as null.
 */
package com.zalraren.warrantydoc.net.api

import com.google.gson.annotations.SerializedName

/** 统一响应包装：code 见 [ApiConfig.isSuccessV2]，message 为服务端提示，data 为业务数据。 */
data class ApiResponse<T>(
    val code: Int = 0,
    val message: String? = null,
    val data: T? = null
)

data class SendCodeReq(val phone: String)

data class LoginReq(val phone: String, val code: String)

/**
 * The snake_case keys access_token and token_type map to camelCase properties here.
 */
data class LoginData(
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("token_type") val tokenType: String? = null,
    val user: UserInfo? = null
)

data class UserInfo(
    val id: String? = null,
    @SerializedName("user_id") val userId: Long? = null,
    val phone: String? = null,
    val nickname: String? = null,
    val avatar: String? = null
)

/** 接口业务错误；网络等异常只有提示文案时 code 为 -1。 */
class ApiException(val code: Int, override val message: String) : Exception(message) {
    /**
     * Code -1 marks a failure that is known only by its text.
     */
    constructor(message: String) : this(-1, message)
}

object ApiConfig {
    /** V2 接口以 0 或 200 表示成功。 */
    fun isSuccessV2(code: Int): Boolean = code == 0 || code == 200
}
