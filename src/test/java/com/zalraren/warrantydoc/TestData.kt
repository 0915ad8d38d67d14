package com.zalraren.warrantydoc

import com.zalraren.warrantydoc.data.repo.DeviceRepository
import com.zalraren.warrantydoc.data.repo.MemoRepository
import com.zalraren.warrantydoc.data.repo.PhotoRepository
import com.zalraren.warrantydoc.data.repo.RepairRepository
import com.zalraren.warrantydoc.data.repo.SparePartRepository
import com.zalraren.warrantydoc.data.repo.WishlistRepository

/**
 * Robolectric keeps the repositories' in-memory lists from one test to the next (each test gets a
 * fresh files dir, so the MMKV stand-in starts empty), so tests start from empty lists.
 */
object TestData {
    fun reset() {
        DeviceRepository.clearAll()
        RepairRepository.clearAll()
        MemoRepository.clearAll()
        PhotoRepository.clearAll()
        SparePartRepository.clearAll()
        WishlistRepository.getAll().forEach { WishlistRepository.delete(it.id) }
    }
}
