/*
 * Holds memo notes in memory, loaded once from a JSON string in MMKVStore on the first init and
 * written back in full after each add, update, delete or clear. Notes are linked to devices only
 * by deviceId, which getByDevice filters on. Listeners get no data, only a signal to re-read.
 */
package com.zalraren.warrantydoc.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalraren.warrantydoc.data.model.MemoNote
import com.zalraren.warrantydoc.util.MMKVStore

object MemoRepository {

    private const val KEY = "memos_json_v1"

    private var initialized = false
    private val gson = Gson()
    private val list: MutableList<MemoNote> = mutableListOf()
    private val listeners = mutableListOf<() -> Unit>()

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        load()
    }

    fun getAll(): List<MemoNote> = list.toList()

    /**
     * Keeps list order, newest added first; an unknown deviceId yields an empty list.
     */
    fun getByDevice(deviceId: String): List<MemoNote> =
        list.filter { it.deviceId == deviceId }

    fun findById(id: String): MemoNote? = list.find { it.id == id }

    fun add(memo: MemoNote) {
        list.add(0, memo)
        save()
        notifyListeners()
    }

    fun update(memo: MemoNote) {
        // Matches on id; update never inserts, so a memo with an unknown id is ignored.
        val idx = list.indexOfFirst { it.id == memo.id }
        if (idx >= 0) {
            list[idx] = memo
            save()
            notifyListeners()
        }
    }

    fun delete(id: String) {
        // removeAll returns false when nothing matched, which skips the save and the listener
        // calls.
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
        // Listeners are compared by equality, so the same lambda instance is registered only once.
        if (!listeners.contains(callback)) listeners.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    private fun load() {
        val json = MMKVStore.getString(KEY, "")
        if (json.isNotBlank()) {
            try {
                val type = object : TypeToken<List<MemoNote>>() {}.type
                val loaded: List<MemoNote> = gson.fromJson(json, type)
                list.clear()
                list.addAll(loaded)
            } catch (e: Exception) {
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
