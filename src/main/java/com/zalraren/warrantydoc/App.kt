/*
 * Application subclass that, at process start, initializes MMKV storage, then each of the seven
 * repositories with the application context, then NetworkManager with logging enabled.
 */
package com.zalraren.warrantydoc

import android.app.Application
import com.zalraren.warrantydoc.data.repo.DeviceRepository
import com.zalraren.warrantydoc.data.repo.MemoRepository
import com.zalraren.warrantydoc.data.repo.PhotoRepository
import com.zalraren.warrantydoc.data.repo.RepairRepository
import com.zalraren.warrantydoc.data.repo.SparePartRepository
import com.zalraren.warrantydoc.data.repo.TagRepository
import com.zalraren.warrantydoc.data.repo.WishlistRepository
import com.zalraren.warrantydoc.net.http.NetworkManager
import com.tencent.mmkv.MMKV

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // MMKV needs initialize before any instance is obtained, so it runs ahead of every other
        // call here.
        MMKV.initialize(this)
        DeviceRepository.init(this)
        RepairRepository.init(this)
        TagRepository.init(this)
        MemoRepository.init(this)
        PhotoRepository.init(this)
        SparePartRepository.init(this)
        WishlistRepository.init(this)
        NetworkManager.init(this, enableLog = true)
    }
}
