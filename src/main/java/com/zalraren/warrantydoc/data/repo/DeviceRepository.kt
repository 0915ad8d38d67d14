/*
 * Keeps the device list in memory as a singleton, loaded once from a JSON string in MMKVStore and
 * rewritten in full after every change. init must run before reads return stored data. Each
 * mutator edits the list, saves it, then calls every registered listener with no arguments, so
 * observers re-read through getAll.
 */
package com.zalraren.warrantydoc.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalraren.warrantydoc.data.model.Device
import com.zalraren.warrantydoc.util.MMKVStore

object DeviceRepository {

    private const val KEY = "devices_json_v2"

    /**
     * Guards load, so later init calls keep in-memory edits instead of reloading from storage.
     */
    private var initialized = false
    private val gson = Gson()
    private val list: MutableList<Device> = mutableListOf()
    private val listeners = mutableListOf<() -> Unit>()

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        load()
    }

    /**
     * Returns a copy, so callers can't change the stored list.
     */
    fun getAll(): List<Device> = list.toList()

    fun countAll(): Int = list.size

    fun findById(id: String): Device? = list.find { it.id == id }

    /**
     * Keeps first-seen order and drops blank rooms, e.g. ["Kitchen","","Kitchen"] gives
     * ["Kitchen"].
     */
    fun getAllRooms(): List<String> =
        list.map { it.room }.filter { it.isNotBlank() }.distinct()

    fun getAllCategories(): List<String> =
        list.map { it.category }.filter { it.isNotBlank() }.distinct()

    fun add(device: Device) {
        // New devices go at index 0, so the list stays newest first.
        list.add(0, device)
        save()
        notifyListeners()
    }

    fun update(device: Device) {
        // An id that isn't found gives -1, and the call then does nothing, with no save or notify.
        val idx = list.indexOfFirst { it.id == device.id }
        if (idx >= 0) {
            list[idx] = device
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
        val json = MMKVStore.getString(KEY, "")
        if (json.isNotBlank()) {
            try {
                val type = object : TypeToken<List<Device>>() {}.type
                val loaded: List<Device> = gson.fromJson(json, type)
                list.clear()
                list.addAll(loaded)
            } catch (e: Exception) {
                list.clear()
            }
        }
    }

    private fun save() {
        try {
            val json = gson.toJson(list)
            MMKVStore.putString(KEY, json)
        } catch (e: Exception) {
        }
    }

    // Iterate over a snapshot so callbacks may observe/unobserve safely
    private fun notifyListeners() {
        listeners.toList().forEach { it.invoke() }
    }
}
