/*
 * Exercises the devices lane of the care tab end to end: adding, editing and swipe-deleting
 * devices, the form's validation order, the search, room, category and status filters, and the
 * owner tab's risk tiles that open the lane. Each test resets shared data, seeds DeviceRepository
 * where it needs to, then builds a CareTab. Checks read both the adapter's list and the
 * repository. Repository changes made after launch, such as clearAll, reach the screen only after
 * idle().
 */
package com.zalraren.warrantydoc.care

import android.app.DatePickerDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.TestData
import com.zalraren.warrantydoc.care.CareTab.Companion.ending
import com.zalraren.warrantydoc.care.CareTab.Companion.idle
import com.zalraren.warrantydoc.care.CareTab.Companion.press
import com.zalraren.warrantydoc.care.CareTab.Companion.toast
import com.zalraren.warrantydoc.data.model.Device
import com.zalraren.warrantydoc.data.model.WarrantyRiskBucket
import com.zalraren.warrantydoc.data.model.WarrantyRiskStats
import com.zalraren.warrantydoc.data.repo.DeviceRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DevicesLaneTest {

    /**
     * Runs before each test so that devices stored by an earlier test never show up in the list.
     */
    @Before
    fun setUp() = TestData.reset()

    /** Job 7. */
    @Test
    fun addEditAndSwipeDeleteDevices() {
        val t = CareTab()
        // The care tab opens on its care lane, so each test switches to lane 0 before it touches
        // the devices.
        assertTrue(t.careShown)
        t.switchTo(0)
        val d = t.devices
        t.click(d, R.id.fab_add_device)
        assertEquals("添加设备", t.text(d, R.id.tv_form_title))
        t.type(d, R.id.et_name, "冰箱")
        t.chip(d, R.id.form_cat_chips, "大家电")
        t.click(d, R.id.btn_save)
        // Name and category are set but no room, so the save is refused with the room prompt and
        // nothing is stored.
        assertEquals("请选择房间", toast())
        t.chip(d, R.id.form_room_chips, "厨房")
        // Tapping the purchase date row opens a DatePickerDialog. Its month is zero-based, so
        // updateDate(2025, 2, 5) is stored as 2025-03-05.
        t.click(d, R.id.layout_purchase_date)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2025, 2, 5) }
            .getButton(BUTTON_POSITIVE).performClick()
        idle()
        t.type(d, R.id.et_warranty, "24")
        t.type(d, R.id.et_price, "3999")
        t.type(d, R.id.et_note, "京东自营")
        t.type(d, R.id.et_mood_note, "夏天的救星")
        t.click(d, R.id.btn_save)
        assertEquals("设备已保存", toast())
        assertFalse(t.shown(d, R.id.card_form))
        // single() also proves that the refused save stored nothing.
        val fridge = DeviceRepository.getAll().single()
        // Comparing whole Device values, with the stored id and createdAt filled in, checks every
        // field the form writes in one assertion.
        assertEquals(Device(fridge.id, "冰箱", purchaseDate = "2025-03-05", warrantyMonths = 24, room = "厨房",
            category = "大家电", price = 3999.0, note = "京东自营", moodNote = "夏天的救星", createdAt = fridge.createdAt), fridge)

        // A second add through btn_add_device leaves the date, warranty and price empty.
        t.click(d, R.id.btn_add_device)
        t.type(d, R.id.et_name, "电视")
        t.chip(d, R.id.form_room_chips, "客厅")
        t.chip(d, R.id.form_cat_chips, "影音数码")
        t.click(d, R.id.btn_save)
        assertEquals(listOf("电视", "冰箱"), t.listed())
        assertEquals("共 2 台", t.text(d, R.id.tv_device_count))

        // Edited where the decimal separator is a comma: the price comes back unchanged.
        val locale = Locale.getDefault()
        // Set before the row is tapped, so that both filling the form and the save run under it.
        // It is restored right after the save, so the later steps run under the original locale.
        Locale.setDefault(Locale.GERMANY)
        t.row("冰箱").itemView.performClick()
        idle()
        assertEquals("编辑设备", t.text(d, R.id.tv_form_title))
        assertEquals("2025-03-05", t.text(d, R.id.tv_purchase_date))
        t.type(d, R.id.et_name, "双门冰箱")
        t.click(d, R.id.btn_save)
        Locale.setDefault(locale)
        // Only the name differs from the first save, so the price 3999.0 survived being shown in a
        // text field and read back.
        assertEquals(fridge.copy(name = "双门冰箱"), DeviceRepository.findById(fridge.id))

        val rv = d.findViewById<RecyclerView>(R.id.rv_devices)
        // An attached ItemTouchHelper is registered as an item decoration of the RecyclerView,
        // which is how it is found here. Its callback is read from the mCallback field by
        // reflection, so a swipe can be fired with onSwiped and no gesture.
        val swipe = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }
            .filterIsInstance<ItemTouchHelper>().single()
            .let { h -> ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(h) }
            as ItemTouchHelper.Callback
        swipe.onSwiped(t.row("电视"), ItemTouchHelper.LEFT)
        idle()
        assertEquals("确定删除「电视」吗？删除后无法恢复。", shadowOf(CareTab.dialog()).message)
        // Cancelling the confirmation keeps both devices. The second swipe then confirms the
        // delete.
        press(BUTTON_NEGATIVE)
        assertEquals(2, DeviceRepository.getAll().size)
        swipe.onSwiped(t.row("电视"), ItemTouchHelper.LEFT)
        idle()
        press(BUTTON_POSITIVE)
        assertEquals("设备已删除", toast())
        assertEquals(listOf("双门冰箱"), t.listed())
    }

    /** The device form refuses in the order name, room, category; re-tapping a chip unselects it. */
    @Test
    fun deviceFormRequiresNameThenRoomThenCategory() {
        val t = CareTab()
        t.switchTo(0)
        val d = t.devices
        t.click(d, R.id.fab_add_device)
        t.chip(d, R.id.form_room_chips, "卧室")
        t.chip(d, R.id.form_cat_chips, "大家电")
        t.click(d, R.id.btn_save)
        assertEquals("请填写设备名称", toast())
        t.type(d, R.id.et_name, "空调")
        // The room chip is already selected, so tapping it again clears it, and the room check now
        // fails.
        t.chip(d, R.id.form_room_chips, "卧室")
        t.click(d, R.id.btn_save)
        assertEquals("请选择房间", toast())
        // Selects the room again, then taps the category chip again to clear it, so only the
        // category is missing.
        t.chip(d, R.id.form_room_chips, "卧室")
        t.chip(d, R.id.form_cat_chips, "大家电")
        t.click(d, R.id.btn_save)
        assertEquals("请选择品类", toast())
        assertTrue(DeviceRepository.getAll().isEmpty())
    }

    /** Job 8. */
    @Test
    fun searchRoomCategoryAndStatusFiltersWithCountsAndEmptyStates() {
        // The three warranties end 200, 40 and -10 days from today. The list opens with the
        // soonest end first.
        DeviceRepository.add(ending(200, "客厅空调", "客厅", "空气水暖").copy(serial = "SN-778"))
        DeviceRepository.add(ending(40, "卧室电视", "卧室", "影音数码"))
        DeviceRepository.add(ending(-10, "厨房冰箱", "厨房", "大家电"))
        val t = CareTab()
        t.switchTo(0)
        val d = t.devices
        assertEquals(listOf("厨房冰箱", "卧室电视", "客厅空调"), t.listed())
        // The lowercase query matches the serial SN-778, so the search ignores case and looks at
        // serials.
        t.type(d, R.id.et_search, "sn-77")
        assertEquals(listOf("客厅空调"), t.listed())
        t.click(d, R.id.iv_clear_search)
        t.chip(d, R.id.room_chips, "卧室")
        assertEquals(listOf("卧室电视"), t.listed())
        // Clears the room filter before the category filter is set.
        t.click(d, R.id.chip_room_all)
        t.chip(d, R.id.category_chips, "大家电")
        t.click(d, R.id.chip_status_expired)
        assertEquals(listOf("厨房冰箱"), t.listed())
        t.click(d, R.id.chip_status_active)
        // Active status combined with the 大家电 category matches nothing, because the only device in
        // that category has expired.
        assertEquals(emptyList<String>(), t.listed())
        assertTrue(t.shown(d, R.id.card_empty))
        assertEquals("没有符合条件的设备", t.text(d, R.id.tv_empty_title))
        // The count still shows all 3 devices, not the filtered ones.
        assertEquals("共 3 台", t.text(d, R.id.tv_device_count))
        t.click(d, R.id.chip_cat_all)
        // The device ending in 40 days counts as expiring.
        t.click(d, R.id.chip_status_expiring)
        assertEquals(listOf("卧室电视"), t.listed())
        assertFalse(t.shown(d, R.id.card_empty))

        // Cleared after launch. After idle() the empty title switches from the no-match text to
        // the no-devices text.
        DeviceRepository.clearAll()
        idle()
        assertEquals("还没有设备", t.text(d, R.id.tv_empty_title))
        assertEquals("共 0 台", t.text(d, R.id.tv_device_count))
    }

    /** Job 22's end: each owner-hub risk tile lists exactly the devices it counts, whatever was filtered. */
    @Test
    fun riskTilesListExactlyTheBucketsTheyCount() {
        // Twelve dated devices sit around the bucket edges, plus one undated device, all in one
        // room.
        listOf(-30, -1, 0, 1, 15, 30, 31, 32, 90, 91, 92, 400).forEach { DeviceRepository.add(ending(it, "d$it", "卧室")) }
        DeviceRepository.add(Device(name = "无日期", room = "卧室", category = "大家电"))
        val all = DeviceRepository.getAll()
        // Whole days from today: one day before the end date is 1 day left, the end date itself 0.
        assertEquals(listOf(3, 3, 3), listOf(WarrantyRiskStats.countWithin30(all),
            WarrantyRiskStats.countWithin90(all), WarrantyRiskStats.countExpired(all)))
        val t = CareTab()
        // The decor view reaches the bottom navigation and the owner hub, which sit outside the
        // care fragment.
        val nav = t.activity.window.decorView
        t.switchTo(0)
        // The room, status and search filters are set first, so each tile has to override them.
        t.chip(t.devices, R.id.room_chips, "卧室")
        t.click(t.devices, R.id.chip_status_active)
        t.type(t.devices, R.id.et_search, "d")
        for ((tile, bucket, count) in listOf(
            Triple(R.id.tile_risk_30, WarrantyRiskBucket.WITHIN_30, WarrantyRiskStats.countWithin30(all)),
            Triple(R.id.tile_risk_90, WarrantyRiskBucket.WITHIN_90, WarrantyRiskStats.countWithin90(all)),
            Triple(R.id.tile_risk_expired, WarrantyRiskBucket.EXPIRED, WarrantyRiskStats.countExpired(all)),
        )) {
            // Goes back to the owner tab each round, because the previous tile tap left the
            // devices lane shown.
            t.click(nav, R.id.tab_owner)
            assertEquals("$count", t.text(nav.findViewById(tile), R.id.tv_tile_count))
            t.click(nav, tile)
            assertTrue(t.devicesShown)
            // The listed names must equal the bucket's own matches over all devices, in repository
            // order.
            assertEquals(all.filter { bucket.matches(it) }.map { it.name }, t.listed())
            assertEquals(count, t.listed().size)
        }
        t.click(t.devices, R.id.chip_status_all)
        // The 13 includes the undated device, whose name contains no d, so the earlier search no
        // longer applies after the tile taps.
        assertEquals(13, t.listed().size)
    }
}
