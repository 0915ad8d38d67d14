/*
 * Manages two string lists, rooms and categories, each stored as JSON under its own MMKV key, with
 * a string-array resource as the fallback when nothing readable is stored. The first N positions
 * of each list count as built-in and cannot be removed, where N is the length of the matching
 * resource array. Every change saves the affected list and then calls all observers. init reads
 * both lists once and must come before the other calls.
 */
package com.zalraren.warrantydoc.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.util.MMKVStore

object TagRepository {
    private const val KEY_ROOMS = "tags_rooms_v2"
    private const val KEY_CATS = "tags_categories_v2"
    private val gson = Gson()
    private val rooms = mutableListOf<String>()
    private val categories = mutableListOf<String>()
    private val listeners = mutableListOf<() -> Unit>()
    private var initialized = false
    private var defaultRoomCount = 0
    private var defaultCategoryCount = 0

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        val appContext = context.applicationContext
        loadRooms(appContext)
        loadCategories(appContext)
    }

    fun getRooms(): List<String> = rooms.toList()
    fun getCategories(): List<String> = categories.toList()

    /**
     * Protection goes by position, not by name: with five default rooms, indices 0 to 4 refuse
     * removal even if the stored list holds other names there.
     */
    fun isDefaultRoom(index: Int) = index in 0 until defaultRoomCount
    fun isDefaultCategory(index: Int) = index in 0 until defaultCategoryCount

    fun addRoom(name: String): Boolean {
        return addTo(rooms, name, KEY_ROOMS)
    }

    fun addCategory(name: String): Boolean {
        return addTo(categories, name, KEY_CATS)
    }

    fun removeRoom(index: Int): Boolean {
        // An out-of-range or built-in index returns false and leaves storage untouched.
        if (index < 0 || index >= rooms.size || isDefaultRoom(index)) return false
        rooms.removeAt(index)
        saveList(KEY_ROOMS, rooms)
        notifyListeners()
        return true
    }

    fun removeCategory(index: Int): Boolean {
        if (index < 0 || index >= categories.size || isDefaultCategory(index)) return false
        categories.removeAt(index)
        saveList(KEY_CATS, categories)
        notifyListeners()
        return true
    }

    /**
     * Replaces both lists with the resource defaults and saves both before notifying once.
     */
    fun resetToDefaults(context: Context) {
        rooms.clear()
        rooms.addAll(defaults(context, R.array.default_rooms))
        categories.clear()
        categories.addAll(defaults(context, R.array.default_categories))
        saveList(KEY_ROOMS, rooms)
        saveList(KEY_CATS, categories)
        notifyListeners()
    }

    fun observe(callback: () -> Unit) {
        if (!listeners.contains(callback)) listeners.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    private fun loadRooms(context: Context) {
        val loaded = loadList(KEY_ROOMS)
        if (loaded != null) {
            rooms.clear(); rooms.addAll(loaded)
        } else {
            // A blank or unparseable stored value brings back the resource defaults and writes
            // them at once.
            rooms.clear(); rooms.addAll(defaults(context, R.array.default_rooms))
            saveList(KEY_ROOMS, rooms)
        }
        // The count comes from the resource every time, even when a stored list was loaded, so the
        // protected range follows the current resource array.
        defaultRoomCount = defaults(context, R.array.default_rooms).size
    }

    private fun loadCategories(context: Context) {
        val loaded = loadList(KEY_CATS)
        if (loaded != null) {
            categories.clear(); categories.addAll(loaded)
        } else {
            categories.clear(); categories.addAll(defaults(context, R.array.default_categories))
            saveList(KEY_CATS, categories)
        }
        defaultCategoryCount = defaults(context, R.array.default_categories).size
    }

    private fun defaults(context: Context, resId: Int) = context.resources.getStringArray(resId).toList()

    private fun addTo(target: MutableList<String>, name: String, key: String): Boolean {
        val value = name.trim()
        // Names are trimmed first, so "  Garage  " is stored as "Garage". An empty result, or one
        // longer than 12 characters, is refused.
        if (value.isEmpty() || value.length > 12) return false
        // Duplicates are compared exactly, so names that differ only in case count as distinct.
        if (target.any { it == value }) return false
        target.add(value)
        saveList(key, target)
        notifyListeners()
        return true
    }

    private fun loadList(key: String): List<String>? {
        val json = MMKVStore.getString(key, "")
        if (json.isBlank()) return null
        return try {
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson<List<String>>(json, type)
        } catch (_: Exception) { null }
    }

    private fun saveList(key: String, list: List<String>) {
        try { MMKVStore.putString(key, gson.toJson(list)) } catch (_: Exception) { }
    }

    private fun notifyListeners() {
        listeners.toList().forEach { it() }
    }
}
