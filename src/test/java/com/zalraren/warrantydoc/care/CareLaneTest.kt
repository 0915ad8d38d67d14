/*
 * UI tests for the care lane and lane switching, driven through CareTab. Each test fills the
 * repositories, then reads the timeline, the repair list and the summaries as they are displayed,
 * and checks dialogs and toasts. Every test starts from empty repositories because TestData.reset
 * runs before it. The last test also covers navigation calls from MainActivity and a call made
 * before the lanes fragment is attached.
 */
package com.zalraren.warrantydoc.care

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.TestData
import com.zalraren.warrantydoc.care.CareTab.Companion.date
import com.zalraren.warrantydoc.care.CareTab.Companion.dialog
import com.zalraren.warrantydoc.care.CareTab.Companion.ending
import com.zalraren.warrantydoc.care.CareTab.Companion.idle
import com.zalraren.warrantydoc.care.CareTab.Companion.press
import com.zalraren.warrantydoc.care.CareTab.Companion.toast
import com.zalraren.warrantydoc.data.model.Device
import com.zalraren.warrantydoc.data.model.Repair
import com.zalraren.warrantydoc.data.repo.DeviceRepository
import com.zalraren.warrantydoc.data.repo.RepairRepository
import com.zalraren.warrantydoc.ui.main.CareLanesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CareLaneTest {

    @Before
    fun setUp() = TestData.reset()

    /** Group labels and device names as the timeline lists them. */
    private fun timeline(t: CareTab) = t.care.findViewById<ViewGroup>(R.id.ll_timeline_container).let { g ->
        (0 until g.childCount).map { g.getChildAt(it) }
            .map { (it as? TextView ?: it.findViewById(R.id.tv_event_device)).text.toString() }
    }

    /**
     * Child index within the container, in display order; group headers count as children too.
     */
    private fun card(t: CareTab, container: Int, index: Int): View =
        t.care.findViewById<ViewGroup>(container).getChildAt(index)

    /** Job 10. */
    @Test
    fun timelineDoneRemovesTheDeviceAndViewOpensItsForm() {
        // One device overdue by three days and one due in sixty, so they land in the overdue group
        // and the farthest group.
        DeviceRepository.add(ending(-3, "旧冰箱"))
        DeviceRepository.add(ending(60, "新电视"))
        val t = CareTab()
        assertEquals(listOf("已过期", "旧冰箱", "更远", "新电视"), timeline(t))
        // Index 1 is the first device card, because index 0 is its group header.
        assertEquals("已过期 3 天", card(t, R.id.ll_timeline_container, 1).findViewById<TextView>(R.id.tv_event_days).text)
        // The expiring summary counts one device.
        assertEquals("1 台", t.text(t.care.findViewById(R.id.summary_expiring), R.id.tv_summary_value))

        // Done asks for confirmation before anything is removed.
        t.click(card(t, R.id.ll_timeline_container, 1), R.id.btn_event_done)
        assertEquals("确认「旧冰箱」已处理完毕？确认后该设备将从清单中移除。", shadowOf(dialog()).message)
        press(BUTTON_POSITIVE)
        assertEquals("已处理，设备已移出清单", toast())
        // Confirming deletes the device itself from the repository, not only its timeline entry.
        assertEquals(listOf("新电视"), DeviceRepository.getAll().map { it.name })
        // The overdue group disappears once it has no devices left.
        assertEquals(listOf("更远", "新电视"), timeline(t))

        t.click(card(t, R.id.ll_timeline_container, 1), R.id.btn_event_view)
        // Runs pending main-thread work before the lane and form are checked.
        idle()
        // View moves to the devices lane with the device's edit form filled in.
        assertTrue(t.devicesShown)
        assertEquals("编辑设备", t.text(t.devices, R.id.tv_form_title))
        assertEquals("新电视", t.text(t.devices, R.id.et_name))
    }

    /** Whole days from today to the end date: <0 overdue, 0 today, 1..7 week, 8..30 month, beyond future. */
    @Test
    fun timelineGroupBoundaries() {
        // Each day count sits on a group edge: -1 and 0, then 1 and 7, then 8 and 30, then 31
        // beyond.
        listOf(-1, 0, 1, 7, 8, 30, 31).forEach { DeviceRepository.add(ending(it, "d$it")) }
        // A device without an end date is left out of the timeline, as the expected list shows.
        DeviceRepository.add(Device(name = "无日期"))
        val t = CareTab()
        assertEquals(listOf("已过期", "d-1", "今天", "d0", "7 天内", "d1", "d7",
            "30 天内", "d8", "d30", "更远", "d31"), timeline(t))
    }

    /** Job 11. */
    @Test
    fun repairsAreAddedEditedAndDeletedWithTotals() {
        DeviceRepository.add(ending(200, "洗衣机"))
        val washer = DeviceRepository.getAll().single()
        val t = CareTab()
        val c = t.care
        // The manual guide holds five entries.
        assertEquals(5, c.findViewById<ViewGroup>(R.id.ll_manual_guide).childCount)
        t.click(c, R.id.btn_add_worklog)
        // With only one device, the picker starts on it and the date starts on today.
        assertEquals("洗衣机", t.text(c, R.id.tv_device_picker))
        assertEquals(date(0), t.text(c, R.id.tv_repair_date))
        t.type(c, R.id.et_cost, "120")
        t.type(c, R.id.et_fault_desc, "不脱水")
        t.type(c, R.id.et_service_provider, "品牌售后")
        t.click(c, R.id.tv_status_picker)
        // Picks the second status; it is stored as 维修中, and the card later shows 还在续.
        shadowOf(dialog()).clickOnItem(1)
        idle()
        t.click(c, R.id.btn_save)
        assertEquals("维修记录已保存", toast())
        val repair = RepairRepository.getAll().single()
        // id and createdAt are copied from the saved record because they are generated; every
        // other field must match exactly, including the empty one the form left untouched.
        assertEquals(Repair(repair.id, washer.id, date(0), 120.0, "不脱水", "", "品牌售后", "维修中", repair.createdAt), repair)
        // The total prints as 120, with no decimals.
        assertEquals("120", t.text(c, R.id.tv_total_cost))
        assertEquals("¥120", t.text(c.findViewById(R.id.summary_repair_cost), R.id.tv_summary_value))
        assertEquals("还在续", t.text(card(t, R.id.ll_worklog_container, 0), R.id.tv_work_status))

        t.click(card(t, R.id.ll_worklog_container, 0), R.id.btn_work_edit)
        assertEquals("编辑维修记录", t.text(c, R.id.tv_worklog_form_title))
        t.type(c, R.id.et_cost, "150")
        t.click(c, R.id.btn_save)
        // Editing replaces the record in place: there is still one record with the same id and
        // createdAt, and only the cost changed.
        assertEquals(repair.copy(cost = 150.0), RepairRepository.getAll().single())
        assertEquals("150", t.text(c, R.id.tv_total_cost))

        t.click(card(t, R.id.ll_worklog_container, 0), R.id.btn_work_delete)
        press(BUTTON_POSITIVE)
        assertEquals("维修记录已删除", toast())
        assertTrue(RepairRepository.getAll().isEmpty())
        // Deleting the last record brings back the empty-list card, and the cost summary returns
        // to ¥0.
        assertTrue(t.shown(c, R.id.card_worklog_empty))
        assertEquals("¥0", t.text(c.findViewById(R.id.summary_repair_cost), R.id.tv_summary_value))
    }

    /** The repair form refuses: no device, no date, a device deleted since. */
    @Test
    fun repairFormRefusals() {
        val t = CareTab()
        val c = t.care
        // With no devices the form still opens, but both save and the device picker refuse.
        t.click(c, R.id.btn_add_worklog)
        t.click(c, R.id.btn_save)
        assertEquals("请选择设备", toast())
        t.click(c, R.id.tv_device_picker)
        assertEquals("所选设备不存在，请先添加或重新选择设备", toast())

        DeviceRepository.add(Device(name = "烤箱"))
        val oven = DeviceRepository.getAll().single()
        // These repairs go straight into the repository: one has no date, and one points at a
        // device id that does not exist.
        RepairRepository.add(Repair(deviceId = oven.id, repairDate = ""))
        RepairRepository.add(Repair(deviceId = "gone", repairDate = "2025-01-02", cost = 80.0))
        // Lets the list redraw after the repository changes.
        idle()
        // The list shows the newest first, so card 1 is the oven repair with no date and card 0 is
        // the repair for the missing device.
        t.click(card(t, R.id.ll_worklog_container, 1), R.id.btn_work_edit)
        t.click(c, R.id.btn_save)
        assertEquals("请选择维修日期", toast())
        t.click(card(t, R.id.ll_worklog_container, 0), R.id.btn_work_edit)
        // A repair whose device is gone shows a placeholder instead of a name, and it cannot be
        // saved.
        assertEquals("设备已删除", t.text(c, R.id.tv_device_picker))
        t.click(c, R.id.btn_save)
        assertEquals("所选设备不存在，请先添加或重新选择设备", toast())
        // The refusals saved nothing: both records keep their device ids and dates.
        assertEquals(listOf("gone" to "2025-01-02", oven.id to ""), RepairRepository.getAll().map { it.deviceId to it.repairDate })
    }

    /** Job 6's end: the home and owner entries land on the devices lane, set up as asked. */
    @Test
    fun navigationCallsReachTheDevicesLane() {
        DeviceRepository.add(ending(20, "卧室空调", "卧室"))
        DeviceRepository.add(ending(200, "客厅电视", "客厅"))
        val t = CareTab()
        val a = t.activity
        val tv = DeviceRepository.getAll().first { it.name == "客厅电视" }
        // Opens the blank add form on the devices lane.
        a.navigateToCompanionNew()
        idle()
        assertTrue(t.devicesShown && t.shown(t.devices, R.id.card_form))
        assertEquals("添加设备", t.text(t.devices, R.id.tv_form_title))
        // Loads the chosen device into the same form.
        a.navigateToCompanionAndEdit(tv.id)
        idle()
        assertEquals("客厅电视", t.text(t.devices, R.id.et_name))
        a.navigateToCompanionWithRoom("客厅")
        idle()
        // The room filter keeps only the devices in 客厅.
        assertEquals(listOf("客厅电视"), t.listed())
        a.navigateToCareExpiringZone()
        idle()
        // The expiring-zone entry lists only the device ending in 20 days, not the one ending in
        // 200.
        assertEquals(listOf("卧室空调"), t.listed())
        a.navigateToCareTab()
        idle()
        // The test expects the devices lane to stay shown after a plain switch to the tab that is
        // already visible.
        assertTrue(t.devicesShown)
        // Tab index 1 is the care lane.
        t.switchTo(1)
        assertTrue(t.careShown)

        // Calls made before the lanes have views are kept until they do.
        val early = CareLanesFragment()
        // isAdded is false at this point, so the call is queued and the lane is set to devices;
        // onResume runs it after commitNow.
        early.openEditForm(tv.id)
        a.supportFragmentManager.beginTransaction().add(R.id.fragment_container, early).commitNow()
        idle()
        val form = early.childFragmentManager.findFragmentByTag("lane_devices")!!.requireView()
        // The queued call opened the edit form for that device.
        assertTrue(form.findViewById<View>(R.id.card_form).visibility == View.VISIBLE)
        assertEquals("客厅电视", form.findViewById<TextView>(R.id.et_name).text.toString())
        // The devices lane was made visible instead of staying hidden behind the care lane.
        assertFalse(early.childFragmentManager.findFragmentByTag("lane_devices")!!.isHidden)
    }
}
