/*
 * Tests the owner features' rules without going through the UI: the dictionary's add and remove
 * limits, the text export for empty and filled data, phone masking, and the pie chart's drawing.
 * The chart is measured and laid out at 600 by 240 and then drawn into RecordingCanvas, which
 * keeps only the text strings drawn and the number of arcs.
 */
package com.zalraren.warrantydoc.owner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.TestData
import com.zalraren.warrantydoc.data.model.Device
import com.zalraren.warrantydoc.data.model.Repair
import com.zalraren.warrantydoc.data.repo.DeviceRepository
import com.zalraren.warrantydoc.data.repo.RepairRepository
import com.zalraren.warrantydoc.data.repo.TagRepository
import com.zalraren.warrantydoc.ui.chart.PieChartView
import com.zalraren.warrantydoc.util.TextExporter
import com.zalraren.warrantydoc.util.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OwnerRulesTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() {
        TestData.reset()
        TagRepository.resetToDefaults(app)
    }

    @Test
    fun tagAddTrimsCapsAt12RefusesDuplicatesAndRemoveKeepsDefaults() {
        val defaults = app.resources.getStringArray(R.array.default_rooms).toList()
        // Names are trimmed before storing, so the padded 储物间 is stored as 储物间 and the same name
        // then counts as a duplicate; default names count as duplicates too.
        assertTrue(TagRepository.addRoom("  储物间 "))
        assertEquals("储物间", TagRepository.getRooms().last())
        assertFalse(TagRepository.addRoom("储物间"))
        assertFalse(TagRepository.addRoom(defaults[0]))
        assertFalse(TagRepository.addRoom("   "))
        // The length limit is 12 characters: the 12-character name is accepted and the
        // 13-character one refused.
        assertTrue(TagRepository.addRoom("一二三四五六七八九十一二"))
        assertFalse(TagRepository.addRoom("一二三四五六七八九十一二三"))
        assertFalse(TagRepository.addCategory("大家电"))
        assertTrue(TagRepository.addCategory("净水"))

        // Index 0 is a default room and cannot be removed, and an index past the end returns
        // false. Index defaults.size is the first added room, 储物间, so afterwards the list is the
        // defaults plus the 12-character name.
        assertFalse(TagRepository.removeRoom(0))
        assertFalse(TagRepository.removeRoom(defaults.size + 5))
        assertTrue(TagRepository.removeRoom(defaults.size))
        assertEquals(defaults + "一二三四五六七八九十一二", TagRepository.getRooms())
        assertFalse(TagRepository.removeCategory(0))
        // The last category is 净水, the only one added, so removing it succeeds.
        assertTrue(TagRepository.removeCategory(TagRepository.getCategories().lastIndex))
    }

    @Test
    fun exporterWritesEachSectionForEmptyAndFilledData() {
        val empty = TextExporter.export()
        assertTrue(empty.contains("设备共 0 位，维修记录 0 笔。"))
        assertTrue(empty.contains("（档案本还是空的，去'老伙计'里添一位吧）"))
        assertTrue(empty.contains("（还没有需要操心的事）"))
        assertTrue(empty.contains("（账本是干净的，还没记过一笔）"))

        // A price of 0.0 is still printed, as ¥0.00, rather than left out.
        val fridge = deviceEndingIn(10).apply { price = 0.0; note = "放在厨房" }
        DeviceRepository.add(fridge)
        DeviceRepository.add(deviceEndingIn(-3, "电视"))
        // A device with an empty name is exported as （未起名）, and its brand as —.
        DeviceRepository.add(Device(name = "", room = "书房"))
        RepairRepository.add(Repair(deviceId = fridge.id, repairDate = "2026-01-02", cost = 12.5, serviceProvider = ""))
        // This repair points at a device id that does not exist, so the export names it 已删除的设备. It
        // is listed as 【1】, ahead of the earlier-dated repair.
        RepairRepository.add(Repair(deviceId = "gone", repairDate = "2026-02-03", cost = 100.0, status = Repair.STATUS_PENDING))
        val text = TextExporter.export()
        assertTrue(text.contains("设备共 3 位，维修记录 2 笔。"))
        assertTrue(text.contains("【1】（未起名）\n  品牌：— \n"))
        assertTrue(text.contains("  购买价：¥0.00\n") && text.contains("  备注：放在厨房\n") && text.contains("  保修期：12 个月\n"))
        // Reminders: earliest end date first, the device without a date left out.
        val reminders = text.substringAfter("到期提醒").substringBefore("维修记录 =")
        assertTrue(reminders.contains("[1] ") && reminders.contains("电视  守护期到（已逾期 3 天）"))
        assertTrue(reminders.contains("[2] ") && reminders.contains("冰箱  守护期到（10 天后）"))
        assertFalse(reminders.contains("[3]"))
        // Costs are printed in whole yuan with .5 going up: 12.5 prints as ¥13, and the total 12.5
        // + 100 = 112.5 as ¥113.
        assertTrue(text.contains("累计花销：¥113"))
        assertTrue(text.contains("【2】为 冰箱 维修\n  那天：2026-01-02\n  花了：¥13\n"))
        // An empty service provider is printed as 自己上的手.
        assertTrue(text.contains("  服务商：自己上的手\n"))
        assertTrue(text.contains("【1】为 已删除的设备 维修") && text.contains("  状态：排队中"))
    }

    @Test
    fun maskPhoneMasksOnlyElevenDigits() {
        // Only an 11-character all-digit number is masked, keeping the first three and last four
        // digits. null gives 未绑定, and ten digits or an input containing a letter come back
        // unchanged.
        assertEquals("138****5678", UserPrefs.maskPhone("13812345678"))
        assertEquals("未绑定", UserPrefs.maskPhone(null))
        assertEquals("1381234567", UserPrefs.maskPhone("1381234567"))
        assertEquals("1381234567a", UserPrefs.maskPhone("1381234567a"))
    }

    /** Records what the chart draws. */
    private class RecordingCanvas : Canvas() {
        val texts = mutableListOf<String>()
        var arcs = 0
        /**
         * Only these two overloads are overridden, so anything the chart draws through other
         * overloads is not recorded.
         */
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
        override fun drawArc(oval: RectF, start: Float, sweep: Float, useCenter: Boolean, paint: Paint) { arcs++ }
    }

    private fun PieChartView.drawn() = RecordingCanvas().also {
        // Exact measure specs and a layout give the view its 600 by 240 size before draw, so the
        // chart has bounds to draw in.
        measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY))
        layout(0, 0, 600, 240)
        draw(it)
    }

    @Test
    fun pieChartDrawsDonutLegendAndTotalOrTheEmptyHint() {
        val chart = PieChartView(app)
        assertEquals(listOf("暂无数据"), chart.drawn().texts)

        chart.setData(listOf("大家电" to 2, "厨房小家电" to 1, "影音数码" to 1))
        val canvas = chart.drawn()
        assertEquals(3, canvas.arcs)
        // The total 2 + 1 + 1 = 4 is drawn first, then its label, then one legend line per slice
        // with its share: 2 of 4 is 50% and 1 of 4 is 25%. Three slices give three arcs.
        assertEquals(listOf("4", "总计", "大家电  50%", "厨房小家电  25%", "影音数码  25%"), canvas.texts)

        chart.setData(emptyList())
        // Setting an empty list brings the empty hint back, the same as a chart that never had
        // data.
        assertEquals(listOf("暂无数据"), chart.drawn().texts)
    }
}
