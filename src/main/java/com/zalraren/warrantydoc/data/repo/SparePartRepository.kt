/*
 * Holds spare parts in memory, loaded once from MMKV JSON by init and saved back whole after each
 * add, update, delete or clear, then announced to callbacks. getByDevice filters the same list by
 * deviceId and keeps its newest-first order, since add inserts at index 0. init must run before
 * use, or the first save replaces the stored data with an empty or partial list.
 */
package com.zalraren.warrantydoc.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalraren.warrantydoc.data.model.SparePart
import com.zalraren.warrantydoc.util.MMKVStore

/**
 * 备件 Repository - MMKV 持久化
 */
object SparePartRepository {
    private const val KEY = "spare_parts_json_v1"
    private val gson = Gson()
    private val list = mutableListOf<SparePart>()
    private val listeners = mutableListOf<() -> Unit>()
    private var initialized = false

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        load()
    }

    fun getAll(): List<SparePart> = list.toList()

    fun getByDevice(deviceId: String): List<SparePart> = list.filter { it.deviceId == deviceId }

    fun findById(id: String) = list.find { it.id == id }

    fun add(part: SparePart) {
        list.add(0, part)
        save()
        notifyListeners()
    }

    fun update(part: SparePart) {
        val index = list.indexOfFirst { it.id == part.id }
        if (index >= 0) {
            list[index] = part
            save()
            notifyListeners()
        }
    }

    fun delete(id: String) {
        if (list.removeAll { it.id == id }) {
            save()
            notifyListeners()
        }
    }

    fun clearAll() {
        list.clear()
        save()
        notifyListeners()
    }

    fun observe(callback: () -> Unit) {
        if (!listeners.contains(callback)) listeners.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    private fun load() {
        // A missing key yields the empty default, so nothing is parsed and the list stays empty.
        val json = MMKVStore.getString(KEY, "")
        if (json.isNotBlank()) {
            try {
                val type = object : TypeToken<List<SparePart>>() {}.type
                val loaded = gson.fromJson<List<SparePart>>(json, type) ?: emptyList()
                list.clear()
                list.addAll(loaded)
            } catch (_: Exception) { list.clear() }
        }
    }

    private fun save() {
        // Failures while serializing or writing are dropped, so the in-memory list may then differ
        // from storage.
        try { MMKVStore.putString(KEY, gson.toJson(list)) } catch (_: Exception) { }
    }

    private fun notifyListeners() {
        // Iterating a copy lets a callback call unobserve without breaking the loop.
        listeners.toList().forEach { it() }
    }
}
