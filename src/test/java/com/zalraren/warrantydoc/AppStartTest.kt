package com.zalraren.warrantydoc

import androidx.test.core.app.ApplicationProvider
import com.tencent.mmkv.MMKV
import com.zalraren.warrantydoc.data.model.Device
import com.zalraren.warrantydoc.data.repo.DeviceRepository
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun savedDeviceIsInTheStoreFile() {
        val app = ApplicationProvider.getApplicationContext<App>()
        DeviceRepository.add(Device(name = "冰箱", room = "厨房", category = "冰箱"))
        MMKV.initialize(app)
        assertTrue(MMKV.defaultMMKV().decodeString("devices_json_v2", "")!!.contains("冰箱"))
    }
}
