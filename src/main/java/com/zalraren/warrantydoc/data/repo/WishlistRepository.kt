/*
 * Keeps the wishlist as an in-memory list mirrored to MMKV as one JSON string, and calls every
 * registered callback after each change. init loads the stored list once per process. add, update
 * and delete each change the list, write the whole list back and then notify, in that order, so
 * callbacks already see the saved state. getAll hands out a copy, so callers cannot change the
 * list directly.
 */
package com.zalraren.warrantydoc.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalraren.warrantydoc.data.model.WishlistItem
import com.zalraren.warrantydoc.util.MMKVStore

/**
 * 心愿单 Repository - MMKV 持久化
 */
object WishlistRepository {
    private const val KEY = "wishlist_json_v1"
    private val gson = Gson()
    private val list = mutableListOf<WishlistItem>()
    private val listeners = mutableListOf<() -> Unit>()
    private var initialized = false

    fun init(context: Context) {
        // Later calls return at once, so a second init never reloads over changes made in memory.
        if (initialized) return
        initialized = true
        load()
    }

    fun getAll(): List<WishlistItem> = list.toList()

    fun add(item: WishlistItem) {
        // Newest first, as the other repositories keep their lists.
        list.add(0, item)
        save()
        notifyListeners()
    }

    fun update(item: WishlistItem) {
        // Items are matched by id; an item whose id is not in the list is ignored, and nothing is
        // saved or notified.
        val index = list.indexOfFirst { it.id == item.id }
        if (index >= 0) {
            list[index] = item
            save()
            notifyListeners()
        }
    }

    fun delete(id: String) {
        // removeAll drops every entry with this id; save and notify run only if at least one was
        // removed.
        if (list.removeAll { it.id == id }) {
            save()
            notifyListeners()
        }
    }

    fun observe(callback: () -> Unit) {
        // A callback that is already registered is not added twice, so it runs once per change.
        if (!listeners.contains(callback)) listeners.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    private fun load() {
        val json = MMKVStore.getString(KEY, "")
        // An empty stored value leaves the list as it is; a value that fails to parse empties it.
        if (json.isNotBlank()) {
            try {
                val type = object : TypeToken<List<WishlistItem>>() {}.type
                // Gson can return null for the JSON literal null, which is read as an empty list.
                val loaded = gson.fromJson<List<WishlistItem>>(json, type) ?: emptyList()
                list.clear()
                list.addAll(loaded)
            } catch (_: Exception) { list.clear() }
        }
    }

    private fun save() {
        try { MMKVStore.putString(KEY, gson.toJson(list)) } catch (_: Exception) { }
    }

    private fun notifyListeners() {
        // Iterates over a copy, so a callback may unobserve itself or others while it is being
        // called.
        listeners.toList().forEach { it() }
    }
}
