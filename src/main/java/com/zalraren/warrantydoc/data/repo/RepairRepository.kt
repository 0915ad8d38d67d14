/*
 * Keeps an in-memory list of repairs, loaded once from MMKV as Gson JSON by init and rewritten in
 * full to the same key after every successful change. Each change follows the same order: change
 * the list, save, then notify registered callbacks, so a callback that reads getAll sees the saved
 * state. Call init before other methods, or the list starts empty and the first save overwrites
 * the stored data.
 */
package com.zalraren.warrantydoc.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalraren.warrantydoc.data.model.Repair
import com.zalraren.warrantydoc.util.MMKVStore

object RepairRepository {
    private const val KEY = "repairs_json_v2"
    private val gson = Gson()
    private val list = mutableListOf<Repair>()
    private val listeners = mutableListOf<() -> Unit>()
    private var initialized = false

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        load()
    }

    /**
     * Returns a copy, so callers cannot change the held list.
     */
    fun getAll(): List<Repair> = list.toList()
    fun findById(id: String) = list.find { it.id == id }

    fun add(repair: Repair) {
        // Index 0 keeps the newest repair first, both in memory and in the stored JSON.
        list.add(0, repair)
        save()
        notifyListeners()
    }

    fun update(repair: Repair) {
        // An id that is not present changes nothing, saves nothing and notifies no one.
        val index = list.indexOfFirst { it.id == repair.id }
        if (index >= 0) {
            list[index] = repair
            save()
            notifyListeners()
        }
    }

    fun delete(id: String) {
        val removed = list.removeAll { it.id == id }
        if (removed) {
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
        val json = MMKVStore.getString(KEY, "")
        if (json.isNotBlank()) {
            try {
                val type = object : TypeToken<List<Repair>>() {}.type
                val loaded = gson.fromJson<List<Repair>>(json, type) ?: emptyList()
                list.clear()
                list.addAll(loaded)
            } catch (_: Exception) {
                // Unreadable JSON leaves the list empty, and the bad value stays stored until the
                // next save replaces it.
                list.clear()
            }
        }
    }

    private fun save() {
        try {
            val json = gson.toJson(list)
            MMKVStore.putString(KEY, json)
        } catch (_: Exception) { }
    }

    private fun notifyListeners() {
        listeners.toList().forEach { it() }
    }
}
