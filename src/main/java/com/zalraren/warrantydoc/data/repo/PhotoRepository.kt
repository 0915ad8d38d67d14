/*
 * Stores photo attachment records in memory, loaded once from MMKVStore as JSON and saved whole
 * after each change, then announced to listeners. Records point at devices by deviceId, and
 * deleteByDevice removes all of one device's records in a single save. Records can only be added
 * or removed; no update path exists.
 */
package com.zalraren.warrantydoc.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalraren.warrantydoc.data.model.PhotoAttachment
import com.zalraren.warrantydoc.util.MMKVStore

object PhotoRepository {

    private const val KEY = "photos_json_v1"

    private var initialized = false
    private val gson = Gson()
    private val list: MutableList<PhotoAttachment> = mutableListOf()
    private val listeners = mutableListOf<() -> Unit>()

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        load()
    }

    fun getAll(): List<PhotoAttachment> = list.toList()

    fun getByDevice(deviceId: String): List<PhotoAttachment> =
        list.filter { it.deviceId == deviceId }

    fun findById(id: String): PhotoAttachment? = list.find { it.id == id }

    fun add(photo: PhotoAttachment) {
        // Inserting at index 0 keeps the newest photos first in getAll and getByDevice.
        list.add(0, photo)
        save()
        notifyListeners()
    }

    fun delete(id: String) {
        if (list.removeAll { it.id == id }) {
            save()
            notifyListeners()
        }
    }

    fun deleteByDevice(deviceId: String) {
        // One save and one notify cover all removed records, e.g. deleting three photos of a
        // device triggers a single write.
        if (list.removeAll { it.deviceId == deviceId }) {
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
        // The key holds the whole list; a blank value skips parsing and leaves the list empty.
        val json = MMKVStore.getString(KEY, "")
        if (json.isNotBlank()) {
            try {
                val type = object : TypeToken<List<PhotoAttachment>>() {}.type
                val loaded: List<PhotoAttachment> = gson.fromJson(json, type)
                list.clear()
                list.addAll(loaded)
            } catch (e: Exception) {
                // A parse failure empties the list rather than keeping part of it.
                list.clear()
            }
        }
    }

    private fun save() {
        try {
            MMKVStore.putString(KEY, gson.toJson(list))
        } catch (e: Exception) { }
    }

    // Iterate over a snapshot so callbacks may observe/unobserve safely
    private fun notifyListeners() {
        listeners.toList().forEach { it.invoke() }
    }
}
