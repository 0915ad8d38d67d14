/*
 * Robolectric test that data written through the repositories survives a simulated process
 * restart. It saves one record in each repository, empties the repositories' in-memory state by
 * reflection, runs App.onCreate again and expects each record to be read back from MMKV.
 */
package com.zalraren.warrantydoc

import androidx.test.core.app.ApplicationProvider
import com.tencent.mmkv.MMKV
import com.zalraren.warrantydoc.data.model.Device
import com.zalraren.warrantydoc.data.model.MemoNote
import com.zalraren.warrantydoc.data.model.PhotoAttachment
import com.zalraren.warrantydoc.data.model.Repair
import com.zalraren.warrantydoc.data.model.SparePart
import com.zalraren.warrantydoc.data.model.WishlistItem
import com.zalraren.warrantydoc.data.repo.DeviceRepository
import com.zalraren.warrantydoc.data.repo.MemoRepository
import com.zalraren.warrantydoc.data.repo.PhotoRepository
import com.zalraren.warrantydoc.data.repo.RepairRepository
import com.zalraren.warrantydoc.data.repo.SparePartRepository
import com.zalraren.warrantydoc.data.repo.TagRepository
import com.zalraren.warrantydoc.data.repo.WishlistRepository
import com.zalraren.warrantydoc.net.api.UserApi
import com.zalraren.warrantydoc.net.http.NetworkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val app = ApplicationProvider.getApplicationContext<App>()

    @Before
    fun setUp() {
        // Empties the data repositories; TagRepository is reset to its defaults on its own.
        TestData.reset()
        TagRepository.resetToDefaults(app)
    }

    @Test
    fun dataSavedInOneRunIsReadBackByTheNextStart() {
        DeviceRepository.add(Device(name = "冰箱", room = "厨房", category = "大家电"))
        RepairRepository.add(Repair(deviceId = "d1", repairDate = "2026-01-02"))
        MemoRepository.add(MemoNote(content = "滤芯半年一换"))
        PhotoRepository.add(PhotoAttachment(deviceId = "d1", uri = "/photos/a.jpg"))
        SparePartRepository.add(SparePart(name = "滤芯"))
        WishlistRepository.add(WishlistItem(name = "洗碗机"))
        TagRepository.addRoom("储物间")
        // Checks that the device write reached MMKV under its storage key before the restart.
        assertTrue(MMKV.defaultMMKV().decodeString("devices_json_v2", "")!!.contains("冰箱"))

        // A new process: every in-memory list empty and nothing initialised, then App starts again.
        restartProcess()
        app.onCreate()

        // single() also fails if the restart lost or duplicated the record.
        assertEquals("冰箱", DeviceRepository.getAll().single().name)
        assertEquals("2026-01-02", RepairRepository.getAll().single().repairDate)
        assertEquals("滤芯半年一换", MemoRepository.getAll().single().content)
        assertEquals("/photos/a.jpg", PhotoRepository.getAll().single().uri)
        assertEquals("滤芯", SparePartRepository.getAll().single().name)
        assertEquals("洗碗机", WishlistRepository.getAll().single().name)
        assertTrue("储物间" in TagRepository.getRooms())
        // Creating a service must not throw after NetworkManager has been reset.
        NetworkManager.createService(UserApi::class.java)
    }

    /**
     * Fields are matched by name: initialized is set to false and list, rooms and categories are
     * emptied; every other field keeps its value.
     */
    private fun restartProcess() {
        val repos = listOf(
            DeviceRepository, RepairRepository, MemoRepository, PhotoRepository,
            SparePartRepository, WishlistRepository, TagRepository
        )
        for (repo in repos) {
            for (field in repo.javaClass.declaredFields) {
                field.isAccessible = true
                when (field.name) {
                    "initialized" -> field.setBoolean(repo, false)
                    "list", "rooms", "categories" -> (field.get(repo) as MutableList<*>).clear()
                }
            }
        }
        // NetworkManager is reset too, so its state does not carry over into the second start.
        NetworkManager.resetForTest()
    }
}
