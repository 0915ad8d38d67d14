/*
 * Keeps the logged-in user's session in MMKVStore under six fixed keys. saveLogin writes them,
 * clear removes all six, and the getters read them back. Login state depends only on whether the
 * access token is non-empty. maskPhone formats a phone number for display.
 */
package com.zalraren.warrantydoc.util

import com.zalraren.warrantydoc.net.api.UserInfo

private const val KEY_USER_ID = "user_id"
private const val KEY_USER_PHONE = "user_phone"
private const val KEY_NICKNAME = "user_nickname"
private const val KEY_AVATAR = "user_avatar"
private const val KEY_ACCESS_TOKEN = "user_access_token"
private const val KEY_TOKEN_TYPE = "user_token_type"

object UserPrefs {

    fun isLoggedIn(): Boolean = !getAccessToken().isNullOrEmpty()

    /**
     * A stored empty string becomes null here, so isLoggedIn returns false both after clear and
     * when no token was ever saved.
     */
    fun getAccessToken(): String? = MMKVStore.getString(KEY_ACCESS_TOKEN).takeIf { it.isNotEmpty() }

    /**
     * Falls back to "bearer" when nothing is stored, matching the default that saveLogin writes
     * for a null tokenType.
     */
    fun getTokenType(): String = MMKVStore.getString(KEY_TOKEN_TYPE).ifEmpty { "bearer" }

    fun getUserId(): String = MMKVStore.getString(KEY_USER_ID)

    fun getUserPhone(): String = MMKVStore.getString(KEY_USER_PHONE)

    fun getNickname(): String = MMKVStore.getString(KEY_NICKNAME)

    fun getAvatar(): String = MMKVStore.getString(KEY_AVATAR)

    fun saveLogin(accessToken: String, tokenType: String?, user: UserInfo?) {
        MMKVStore.putString(KEY_ACCESS_TOKEN, accessToken)
        MMKVStore.putString(KEY_TOKEN_TYPE, tokenType ?: "bearer")
        // With a null user, only the token fields are written and any profile values from an
        // earlier login stay in place.
        if (user != null) {
            // Prefers the string id, then the numeric userId as text, then an empty string.
            MMKVStore.putString(KEY_USER_ID, user.id ?: user.userId?.toString().orEmpty())
            MMKVStore.putString(KEY_USER_PHONE, user.phone.orEmpty())
            MMKVStore.putString(KEY_NICKNAME, user.nickname.orEmpty())
            MMKVStore.putString(KEY_AVATAR, user.avatar.orEmpty())
        }
    }

    fun clear() {
        MMKVStore.remove(KEY_ACCESS_TOKEN)
        MMKVStore.remove(KEY_TOKEN_TYPE)
        MMKVStore.remove(KEY_USER_ID)
        MMKVStore.remove(KEY_USER_PHONE)
        MMKVStore.remove(KEY_NICKNAME)
        MMKVStore.remove(KEY_AVATAR)
    }

    fun maskPhone(raw: String?): String {
        if (raw.isNullOrEmpty()) return "未绑定"
        // Masks only 11-digit numbers, so 13812345678 becomes 138****5678; any other input is
        // returned unchanged.
        return if (raw.length == 11 && raw.all { it.isDigit() }) {
            raw.substring(0, 3) + "****" + raw.substring(7)
        } else {
            raw
        }
    }
}
