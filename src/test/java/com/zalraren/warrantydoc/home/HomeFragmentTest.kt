/*
 * Checks the home tab's summaries, stat tiles, health ring, expiry timeline, recent lists and
 * category summary against seeded devices and repairs. The Home object seeds devices whose
 * 12-month warranty ends a given number of days from today, launches MainActivity and reads views
 * by id. It reads the health ring by capturing the texts the ring draws. Tests add data before
 * launch, then change the repositories and call idle() to check that the open tab refreshes
 * without a relaunch.
 */
package com.zalraren.warrantydoc.home

import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.TestData
import com.zalraren.warrantydoc.data.model.Device
import com.zalraren.warrantydoc.data.model.Repair
import com.zalraren.warrantydoc.data.repo.DeviceRepository
import com.zalraren.warrantydoc.data.repo.RepairRepository
import com.zalraren.warrantydoc.ui.chart.HealthRingView
import com.zalraren.warrantydoc.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Dates relative to today, and the home tab as MainActivity shows it. */
object Home {
    /**
     * Uses the default locale as read when the object first loads.
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    /**
     * Days are added before months, so ending(10) gives a purchase date 10 days ahead, moved back
     * 12 months.
     */
    fun date(days: Int = 0, months: Int = 0): String = fmt.format(Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, days); add(Calendar.MONTH, months)
    }.time)

    /** A 12-month warranty whose end date is [days] from today. */
    fun ending(days: Int, name: String, room: String = "", category: String = "", createdAt: Long = 0) =
        Device(name = name, room = room, category = category, purchaseDate = date(days, -12),
            warrantyMonths = 12, createdAt = createdAt)

    fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * When tile is 0 the id is looked up across the whole activity. Otherwise it is looked up only
     * inside that tile, because several tiles reuse ids such as tv_stat_value.
     */
    fun text(a: MainActivity, id: Int, tile: Int = 0): String =
        (if (tile == 0) a.findViewById<TextView>(id) else a.findViewById<View>(tile).findViewById<TextView>(id))
            .text.toString()

    /** The text of each row of [list]: its [child] view, or the row itself when it is the TextView. */
    fun rows(a: MainActivity, list: Int, child: Int? = null): List<String> =
        a.findViewById<ViewGroup>(list).let { g ->
            (0 until g.childCount).map { i ->
                val row = g.getChildAt(i)
                (if (child == null) row as TextView else row.findViewById<TextView>(child)).text.toString()
            }
        }

    /** The texts the health ring draws: the score, then its label. */
    fun ringTexts(a: MainActivity): List<String> {
        // Collects the texts in the order they are drawn.
        val drawn = mutableListOf<String>()
        // The ring draws onto a Canvas subclass whose drawText only records the string, so its
        // texts can be read without rendering.
        a.findViewById<HealthRingView>(R.id.health_ring).draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { drawn += text }
        })
        return drawn
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    @Before
    fun setUp() = TestData.reset()

    private fun stat(a: MainActivity, tile: Int) = Home.text(a, R.id.tv_stat_value, tile)

    @Test
    fun showsTheKnownDevicesAndRepairsAndRefreshesWhenTheyChange() {
        // createdAt values 3, 2 and 1 fix the recent-devices order, newest first.
        val soon = Home.ending(10, "冰箱", room = "厨房", category = "大家电", createdAt = 3)
        val old = Home.ending(-40, "电视", room = "客厅", category = "大家电", createdAt = 2)
        DeviceRepository.add(soon)
        DeviceRepository.add(old)
        DeviceRepository.add(Device(name = "台灯", room = "卧室", category = "小家电", createdAt = 1))
        RepairRepository.add(Repair(deviceId = soon.id, repairDate = Home.date(), cost = 120.0, faultDesc = "不制冷", createdAt = 5))
        // Points at an id that no device has, so the recent-repairs list shows the deleted-device
        // text for it.
        RepairRepository.add(Repair(deviceId = "gone", repairDate = Home.date(), result = "换了电源", createdAt = 4))

        val a = Home.launch()
        // One device ends within 10 days, and both repairs are dated today, which gives 1 and 2.
        assertEquals("1 台家电即将过保，本月维修 2 次", Home.text(a, R.id.tv_hero_summary))
        // None of the three devices counts as in use: one ends in 10 days, one ended 40 days ago
        // and one has no dates. The 200-day device added later makes the count 1.
        assertEquals(listOf("0", "1", "1", "2"),
            listOf(R.id.stat_in_use, R.id.stat_expiring, R.id.stat_expired, R.id.stat_care_month).map { stat(a, it) })
        assertEquals("1", Home.text(a, R.id.tv_thermometer_value))
        // These are the same penalties as in the first case of HomeRulesTest: one device expiring
        // and one expired.
        assertEquals(listOf("88", "健康分"), Home.ringTexts(a))
        assertEquals(listOf("电视", "冰箱"), Home.rows(a, R.id.ll_expiring_timeline, R.id.tv_timeline_name))
        // The expected text is built from daysUntilExpiry, so it stays correct whatever today's
        // date is.
        assertEquals(listOf("已过期 40 天", "${soon.daysUntilExpiry()} 天后到期"),
            Home.rows(a, R.id.ll_expiring_timeline, R.id.tv_timeline_days))
        assertEquals(listOf("冰箱", "电视", "台灯"), Home.rows(a, R.id.ll_recent_devices, R.id.tv_recent_name))
        // The undated lamp shows its room with no status.
        assertEquals(listOf("厨房 · 将到期", "客厅 · 未在保", "卧室"), Home.rows(a, R.id.ll_recent_devices, R.id.tv_recent_meta))
        assertEquals(listOf("冰箱", "设备已删除"), Home.rows(a, R.id.ll_recent_repairs, R.id.tv_repair_device))
        assertEquals(listOf("不制冷", "换了电源"), Home.rows(a, R.id.ll_recent_repairs, R.id.tv_repair_fault))
        assertEquals("3", Home.text(a, R.id.tv_insight_value, R.id.insight_total))
        // Room chips come out sorted, not in the order the devices were added.
        assertEquals(listOf("卧室", "厨房", "客厅").sorted(), Home.rows(a, R.id.ll_room_chips))

        DeviceRepository.add(Home.ending(200, "空调", room = "书房", createdAt = 9))
        RepairRepository.delete(RepairRepository.getAll().first().id)
        // Lets the already open home tab refresh from the repositories. Deleting one of the two
        // repairs dated today drops the month count to 1.
        Home.idle()
        assertEquals("4", Home.text(a, R.id.tv_insight_value, R.id.insight_total))
        assertEquals("1", stat(a, R.id.stat_in_use))
        assertEquals("1", stat(a, R.id.stat_care_month))
        assertEquals("空调", Home.rows(a, R.id.ll_recent_devices, R.id.tv_recent_name).first())
        // The 书房 device adds a fourth room chip.
        assertEquals(4, a.findViewById<ViewGroup>(R.id.ll_room_chips).childCount)
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {

    @Before
    fun setUp() = TestData.reset()

    @Test
    fun healthPenaltyStopsAtItsFloorAndCompletenessTruncates() {
        // 1 expiring + 1 expired: 100 - 4 - 8; 2 of 3 dated devices: 66, not 67, and the good hint.
        DeviceRepository.add(Home.ending(10, "冰箱"))
        // An expired device, together with the expiring one above and an undated one, so 3 devices
        // are seeded.
        DeviceRepository.add(Home.ending(-5, "电视"))
        DeviceRepository.add(Device(name = "台灯"))
        val a = Home.launch()
        assertEquals("88", Home.ringTexts(a)[0])
        assertEquals("资料完整度 66%（2/3 台填了购买日期和保修期）", Home.text(a, R.id.tv_health_completeness))
        assertEquals("资料较全，到期提醒更准确", Home.text(a, R.id.tv_health_hint))

        // 1 expiring + 7 expired cost 60, held at 50; 8 of 14 dated is 57% and the low hint.
        repeat(6) { DeviceRepository.add(Home.ending(-100 - it, "旧$it")) }
        // The five undated devices bring the total to 14, of which only 8 are dated.
        repeat(5) { DeviceRepository.add(Device(name = "无日期$it")) }
        Home.idle()
        // The penalty of 4 + 7 × 8 = 60 would leave 40, but the score stops at 50.
        assertEquals("50", Home.ringTexts(a)[0])
        // 8/14 is 57.1, shown as 57.
        assertEquals("资料完整度 57%（8/14 台填了购买日期和保修期）", Home.text(a, R.id.tv_health_completeness))
        assertEquals("不少家电缺少购买日期或保修期，补全后提醒更准确", Home.text(a, R.id.tv_health_hint))

        DeviceRepository.clearAll()
        Home.idle()
        // With no devices there is no penalty, and the hint is the well-filled one.
        assertEquals("100", Home.ringTexts(a)[0])
        assertEquals("资料较全，到期提醒更准确", Home.text(a, R.id.tv_health_hint))
    }

    @Test
    fun timelineKeepsThirtyDaysOverdueFirstAndAtMostTwelve() {
        // An end 30 days out is the last one listed; 31 days out is past the cut.
        listOf(31 to "远", 30 to "边界", 0 to "今天", -3 to "过期3", 1 to "明天", -20 to "过期20")
            .forEach { (days, name) -> DeviceRepository.add(Home.ending(days, name)) }
        // The timeline sorts by days left with the most overdue first, and drops 远 at 31 days.
        val a = Home.launch()
        assertEquals(listOf("过期20", "过期3", "今天", "明天", "边界"),
            Home.rows(a, R.id.ll_expiring_timeline, R.id.tv_timeline_name))
        assertEquals(listOf("已过期 20 天", "已过期 3 天", "今天到期", "1 天后到期", "30 天后到期"),
            Home.rows(a, R.id.ll_expiring_timeline, R.id.tv_timeline_days))

        // Eight more devices end 10 to 17 days out, making 13 within the cut. The cap of 12 drops
        // 边界 at 30 days, so 十7 at 17 days is last.
        repeat(8) { DeviceRepository.add(Home.ending(10 + it, "十$it")) }
        Home.idle()
        val names = Home.rows(a, R.id.ll_expiring_timeline, R.id.tv_timeline_name)
        assertEquals(12, names.size)
        assertEquals("十7", names.last())

        DeviceRepository.clearAll()
        Home.idle()
        // With nothing due, the timeline is hidden and the empty card shows.
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll_expiring_timeline).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.card_expiring_empty).visibility)
    }

    @Test
    fun repairsCountOnlyInThisMonthAndCategorySummaryNamesTheTopThree() {
        // Only the two repairs dated today count. Last month, last year, an empty date and a
        // slash-separated date do not.
        listOf(Home.date(), Home.date(), Home.date(months = -1), Home.date(months = -12), "", "2024/01/01")
            .forEach { RepairRepository.add(Repair(deviceId = "d", repairDate = it)) }
        // The counts are 大家电 4, 厨房电器 3, 小家电 2, and one each of 个护, 清洁 and 数码. The empty category
        // is left out, giving 6 categories.
        listOf("大家电", "厨房电器", "大家电", "小家电", "厨房电器", "大家电", "个护", "清洁", "数码", "", "大家电", "厨房电器", "小家电")
            .forEach { DeviceRepository.add(Device(name = it, category = it)) }
        val a = Home.launch()
        assertEquals("2", Home.text(a, R.id.tv_stat_value, R.id.stat_care_month))
        assertEquals("0 台家电即将过保，本月维修 2 次", Home.text(a, R.id.tv_hero_summary))
        assertEquals("共 6 个品类：大家电 4台、厨房电器 3台、小家电 2台", Home.text(a, R.id.tv_category_summary))
        assertEquals(5, a.findViewById<ViewGroup>(R.id.ll_category_bar).childCount)

        DeviceRepository.clearAll()
        // A device with no category leaves no category information.
        DeviceRepository.add(Device(name = "无品类"))
        Home.idle()
        assertEquals("还没有品类信息", Home.text(a, R.id.tv_category_summary))
        assertEquals(0, a.findViewById<ViewGroup>(R.id.ll_category_bar).childCount)
    }
}
