/*
 * Persists one privacy-consent flag through MMKVStore: it reads false until markAgreed stores
 * true, and reset removes it again.
 */
package com.zalraren.warrantydoc.util

private const val KEY_PRIVACY_AGREED = "is_privacy_agreed"

object PrivacyPrefs {

    fun isAgreed(): Boolean = MMKVStore.getBoolean(KEY_PRIVACY_AGREED, false)

    fun markAgreed() {
        MMKVStore.putBoolean(KEY_PRIVACY_AGREED, true)
    }

    /** 重置隐私同意标记 */
    fun reset() {
        MMKVStore.remove(KEY_PRIVACY_AGREED)
    }
}
