/*
 * Thin wrapper that sends every read and write through the default MMKV instance; each getter
 * falls back to its default when the key is absent.
 */
package com.zalraren.warrantydoc.util

import com.tencent.mmkv.MMKV

/**
 * 全局键值存储：所有持久化统一经由默认 MMKV 实例读写（App.onCreate 中先 MMKV.initialize）。
 */
object MMKVStore {

    /**
     * Looked up on each call rather than held in a field, so nothing touches MMKV before the first
     * read or write.
     */
    private fun kv(): MMKV = MMKV.defaultMMKV()

    /**
     * decodeString can return null, so null also falls back to the default.
     */
    fun getString(key: String, default: String = ""): String = kv().decodeString(key, default) ?: default

    fun putString(key: String, value: String) {
        kv().encode(key, value)
    }

    fun getBoolean(key: String, default: Boolean = false): Boolean = kv().decodeBool(key, default)

    fun putBoolean(key: String, value: Boolean) {
        kv().encode(key, value)
    }

    fun getInt(key: String, default: Int = 0): Int = kv().decodeInt(key, default)

    fun putInt(key: String, value: Int) {
        kv().encode(key, value)
    }

    fun getLong(key: String, default: Long = 0L): Long = kv().decodeLong(key, default)

    fun putLong(key: String, value: Long) {
        kv().encode(key, value)
    }

    fun remove(key: String) {
        kv().removeValueForKey(key)
    }
}
