/*
 * Drives MainActivity's workshop tab and the tool fragments it hosts, through their views only.
 * open builds the activity, selects the tab, then an optional category chip and tool card, and
 * returns whatever fragment sits in tool_content_host. Every view helper searches inside the
 * workshop fragment's view, so open must run first in each test. Clicks are followed by idle,
 * which moves the looper clock past the swap animation. Asserts check the views and the
 * repositories' contents.
 */
package com.zalraren.warrantydoc.workshop

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.card.MaterialCardView
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.TestData
import com.zalraren.warrantydoc.data.model.Device
import com.zalraren.warrantydoc.data.repo.DeviceRepository
import com.zalraren.warrantydoc.data.repo.MemoRepository
import com.zalraren.warrantydoc.data.repo.PhotoRepository
import com.zalraren.warrantydoc.data.repo.SparePartRepository
import com.zalraren.warrantydoc.data.repo.WishlistRepository
import com.zalraren.warrantydoc.ui.main.MainActivity
import com.zalraren.warrantydoc.ui.tools.CalculatorFragment
import com.zalraren.warrantydoc.ui.tools.KnowledgeFragment
import com.zalraren.warrantydoc.ui.tools.PhotoEvidenceFragment
import com.zalraren.warrantydoc.ui.tools.TroubleshootFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

/** The workshop tab as MainActivity shows it, and each of its nine tools. */
@RunWith(RobolectricTestRunner::class)
class WorkshopTest {

    /**
     * Kept so the photo test can save state, destroy and rebuild the activity.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * The yyyy-MM-dd form that the asserted dates use.
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    @Before
    fun setUp() = TestData.reset()

    // Long enough for the 80 + 150 ms fade of a tool swap and the posted work after it.
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /** MainActivity, the workshop tab, then the [chip] category and the tool card titled [tool]. */
    private fun open(chip: Int = 0, tool: Int = 0): Fragment {
        // setup drives the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Setting the selected item runs the navigation listener as a tap would.
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.tab_companion
        idle()
        if (chip != 0) click(chip)
        if (tool != 0) { card(tool).performClick(); idle() }
        // With no chip or tool given, this is the tool the tab opens with.
        return tool()
    }

    /**
     * Throws if the workshop tab was never opened.
     */
    private fun workshop() = activity.supportFragmentManager.findFragmentByTag("tag_companion")!!
    private fun tool() = workshop().childFragmentManager.findFragmentById(R.id.tool_content_host)!!
    private fun <T : View> v(id: Int): T = workshop().requireView().findViewById(id)
    private fun text(id: Int, root: View = workshop().requireView()) = root.findViewById<TextView>(id).text.toString()
    private fun type(id: Int, s: String) = v<EditText>(id).setText(s)
    private fun click(id: Int) { v<View>(id).performClick(); idle() }
    private fun str(res: Int, vararg args: Any) = activity.getString(res, *args)
    /**
     * Only direct children; for a RecyclerView these are the rows currently laid out.
     */
    private fun rows(list: Int) = v<ViewGroup>(list).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }
    private fun cards() = rows(R.id.rv_workshop_tools).map { text(R.id.tv_tool_title, it) }
    /**
     * Throws NoSuchElementException when no card has that title.
     */
    private fun card(title: Int) = rows(R.id.rv_workshop_tools).first { text(R.id.tv_tool_title, it) == str(title) }
    private fun cardColor(title: Int) = (card(title).findViewById<View>(R.id.root_tool_card).background as GradientDrawable).color

    /**
     * Collects root and its descendants depth first in layout order, which gives fields its order:
     * name first, then the second field, and so on.
     */
    private fun <T : View> all(root: View, c: Class<T>): List<T> =
        (if (c.isInstance(root)) listOf(c.cast(root)!!) else emptyList()) +
            ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), c) } } ?: emptyList())

    /**
     * Adds months first, then days: dateIn(-12, 10) is 12 months back plus 10 days, so a 12-month
     * warranty from then ends 10 days from today.
     */
    private fun dateIn(months: Int, days: Int = 0) =
        fmt.format(Calendar.getInstance().apply { add(Calendar.MONTH, months); add(Calendar.DAY_OF_MONTH, days) }.time)

    @Test
    fun categoriesSwapTheToolsAndTheStripCountsDevices() {
        // Ends in 10 days, so it counts as expiring; the device with no purchase date counts only
        // as registered, giving "2 台" and "1 台".
        DeviceRepository.add(Device(name = "冰箱", purchaseDate = dateIn(-12, 10), warrantyMonths = 12))
        DeviceRepository.add(Device(name = "电视"))
        assertTrue(open() is CalculatorFragment)
        assertEquals(listOf(R.string.tool_calc_title, R.string.tool_elec_title, R.string.tool_dep_title).map { str(it) }, cards())
        assertNotEquals(cardColor(R.string.tool_calc_title), cardColor(R.string.tool_elec_title))
        assertEquals(View.GONE, v<View>(R.id.btn_back).visibility)
        assertEquals(listOf("2 台", "1 台"), listOf(text(R.id.tv_strip_registered_count), text(R.id.tv_strip_expiring_count)))
        // No idle before the check: the strip count is already updated when add returns.
        DeviceRepository.add(Device(name = "空调"))
        assertEquals("3 台", text(R.id.tv_strip_registered_count))

        // A chip swaps both the three cards and the tool on show, which becomes the first card of
        // that category.
        click(R.id.chip_workshop_care)
        assertTrue(tool() is TroubleshootFragment)
        assertEquals(listOf(R.string.tool_trouble_title, R.string.tool_know_title, R.string.tool_energy_title).map { str(it) }, cards())
        card(R.string.tool_know_title).performClick(); idle()
        assertTrue(tool() is KnowledgeFragment)
        click(R.id.chip_workshop_records)
        assertTrue(tool() is PhotoEvidenceFragment)
        assertEquals(listOf(R.string.tool_photo_title, R.string.tool_part_title, R.string.tool_wish_title).map { str(it) }, cards())

        // The strip's button switches the bottom navigation to the care tab.
        click(R.id.btn_strip_open_care)
        assertEquals(R.id.tab_care, activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
    }

    /**
     * Month is zero-based, as in Calendar, so pick(2024, 0, 31) picks 31 January.
     */
    private fun pick(y: Int, m: Int, d: Int) {
        click(R.id.btn_pick_date)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(y, m, d)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
    }

    @Test
    fun calculatorGivesTheEndDateAndSavesItAsAMemo() {
        open()
        click(R.id.btn_calculate)
        type(R.id.et_months, "0")
        click(R.id.btn_calculate)
        // Both the empty months field and "0" are rejected with the same toast, hence 2 toasts and
        // a result card that stays hidden.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(str(R.string.calc_toast_input_required), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, v<View>(R.id.result_card).visibility)

        // Month ends clamp to the last day of the shorter month, in leap and common years.
        pick(2024, 0, 31); type(R.id.et_months, "1"); click(R.id.btn_calculate)
        // 31 January plus 1 month clamps to 29 February in the leap year 2024.
        assertEquals("保修截止：2024-02-29", text(R.id.tv_end))
        assertTrue(text(R.id.tv_remaining).startsWith("已过保"))
        // The months field still holds "1", so only the year changes: 2023 gives 28 February.
        pick(2023, 0, 31); click(R.id.btn_calculate)
        assertEquals("保修截止：2023-02-28", text(R.id.tv_end))

        val today = Calendar.getInstance()
        pick(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
        type(R.id.et_months, "24"); click(R.id.btn_calculate)
        assertEquals("保修截止：${dateIn(24)}", text(R.id.tv_end))
        assertTrue(text(R.id.tv_remaining).startsWith("剩余"))
        click(R.id.btn_save_memo)
        // The memo joins the tool name, the end-date line and the remaining-time line with " · ".
        assertEquals("保修计算器：保修截止：${dateIn(24)} · ${text(R.id.tv_remaining)}", MemoRepository.getAll().single().content)
    }

    @Test
    fun electricityGivesDailyAndMonthlyUseAtTheDefaultPrice() {
        open(tool = R.string.tool_elec_title)
        // 1500 W for 2 hours is 3.00 kWh a day, 90.00 over 30 days; 50.40 for 90 kWh means a
        // default price of 0.56 per kWh.
        type(R.id.et_power, "1500"); type(R.id.et_hours, "2"); click(R.id.btn_calculate)
        assertEquals(listOf("每天耗电：3.00 度", "每月耗电：90.00 度", "每月电费：50.40 元"),
            listOf(R.id.tv_day, R.id.tv_month_kwh, R.id.tv_month_cost).map { text(it) })
    }

    @Test
    fun depreciationTakesTheDevicePriceAndStopsAtZero() {
        DeviceRepository.add(Device(name = "洗衣机", price = 5000.0))
        open(tool = R.string.tool_dep_title)
        // Choosing position 1 fills et_price from that device's price with two decimals.
        v<Spinner>(R.id.sp_device).setSelection(1); idle()
        assertEquals("5000.00", text(R.id.et_price))
        type(R.id.et_years, "3"); click(R.id.btn_calculate)
        // 3 years take 1500 off 5000.
        assertEquals("当前估值：3500.00 元", text(R.id.tv_value))
        type(R.id.et_years, "12"); click(R.id.btn_calculate)
        // At that rate 12 years would take 6000, more than the price, and the value stops at 0.00
        // rather than going negative.
        assertEquals("当前估值：0.00 元", text(R.id.tv_value))
    }

    private fun lookup(category: String, symptom: Int): List<String> {
        // Each result step is one TextView in result_container.
        type(R.id.et_category, category); v<RadioGroup>(R.id.rg_symptom).check(symptom); click(R.id.btn_lookup)
        return rows(R.id.result_container).map { (it as TextView).text.toString() }
    }

    @Test
    fun troubleshootingGivesStepsFallsBackAndSavesThem() {
        open(chip = R.id.chip_workshop_care)
        val steps = lookup("冰箱", R.id.rb_noise)
        assertEquals(5, steps.size)
        assertEquals("1. 调节底部调平脚，让冰箱放平放稳", steps.first())
        click(R.id.btn_save_memo)
        // The memo starts with the category in a header line, then the steps without their "1. "
        // numbering.
        assertTrue(MemoRepository.getAll().single().content.startsWith("故障排查（冰箱）\n调节底部调平脚"))
        // An unknown category reads "default"; a symptom the category lacks reads its "other".
        assertEquals("1. 立即断电，防止触电", lookup("吸尘器", R.id.rb_leak).first())
        assertEquals("1. 查阅说明书中的故障代码表", lookup("冰箱", R.id.rb_not_heating).first())
    }

    @Test
    fun knowledgeSearchesTitleSummaryAndCategoryAndOpensAnArticle() {
        open(chip = R.id.chip_workshop_care, tool = R.string.tool_know_title)
        // With an empty search all six articles are listed.
        assertEquals(6, rows(R.id.rv_articles).size)
        fun found(kw: String): List<String> { type(R.id.et_search, kw); idle(); return rows(R.id.rv_articles).map { text(R.id.tv_title, it) } }
        assertEquals(listOf("空调滤网多久清洗一次"), found("滤网"))
        assertEquals(listOf("洗衣机筒要定期清洁"), found("筒自洁"))
        assertEquals(listOf("大功率电器用独立插座"), found("安全用电"))
        found("吸尘器")
        // With no match the list is hidden and tv_empty shows the no-result text.
        assertEquals(View.GONE, v<View>(R.id.rv_articles).visibility)
        assertEquals(str(R.string.know_no_result), text(R.id.tv_empty))

        found("滤网").let { rows(R.id.rv_articles).single().performClick(); idle() }
        // The article opens in a dialog, so its texts are searched in the dialog's window.
        val texts = all(ShadowDialog.getLatestDialog().window!!.decorView, TextView::class.java).map { it.text.toString() }
        assertTrue("空调滤网多久清洗一次" in texts)
        assertTrue(texts.any { it.startsWith("先断电，再打开面板取出滤网") })
    }

    @Test
    fun energyTipsShowSixCards() {
        open(chip = R.id.chip_workshop_care, tool = R.string.tool_energy_title)
        val tips = rows(R.id.ll_tip_content)
        assertEquals(6, tips.size)
        assertTrue(tips.all { it is MaterialCardView })
        assertEquals("空调", text(R.id.tv_tip_title, tips.first()))
    }

    @Test
    fun photoFromGalleryOrCameraIsSavedPerDeviceOpenedAndDeleted() {
        DeviceRepository.add(Device(name = "冰箱"))
        open(chip = R.id.chip_workshop_records)
        // Position 1 picks the added fridge, and rb_nameplate sets the photo type shown as "铭牌".
        v<Spinner>(R.id.sp_device).setSelection(1)
        v<RadioButton>(R.id.rb_nameplate).performClick()
        val picked = File(activity.cacheDir, "picked.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        click(R.id.btn_pick)
        val gallery = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        // Delivers the gallery's answer as a file Uri for the three bytes written above.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))); idle()
        val row = rows(R.id.rv_photos).single()
        assertEquals(listOf("铭牌", "冰箱", dateIn(0)), listOf(R.id.tv_type, R.id.tv_device, R.id.tv_date).map { text(it, row) })
        // The stored uri names a file of the same 3-byte length.
        assertEquals(3L, File(PhotoRepository.getAll().single().uri).length())
        row.performClick(); idle()
        // Opening a stored photo hands the viewer a FileProvider Uri under the app's authority.
        assertEquals("com.zalraren.warrantydoc.fileprovider", shadowOf(activity).nextStartedActivity.data!!.authority)

        click(R.id.btn_capture)
        val camera = shadowOf(activity).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The app names, through EXTRA_OUTPUT, the file it expects the camera to write.
        val out = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The activity is recreated while the camera app is in front and, as on a device, gets the
        // result before it resumes and lays out; the photo still reaches the chosen device.
        val state = Bundle()
        controller.saveInstanceState(state).pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).create(state).start().restoreInstanceState(state).postCreate(state)
        activity = controller.get()
        // The test writes two bytes at that file's name under filesDir/photos, as the camera app
        // would.
        File(activity.filesDir, "photos/${out.lastPathSegment}").writeBytes(byteArrayOf(4, 5))
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        controller.resume().visible(); idle()
        // Both photos show the fridge, so the chosen device survives the rebuild.
        assertEquals(listOf("冰箱", "冰箱"), rows(R.id.rv_photos).map { text(R.id.tv_device, it) })

        rows(R.id.rv_photos).forEach { it.findViewById<View>(R.id.btn_delete).performClick(); idle() }
        assertEquals(0, PhotoRepository.getAll().size)
        assertEquals(View.VISIBLE, v<View>(R.id.tv_photos_empty).visibility)
    }

    /** The dialog the add button or a row opened, its fields in order and its save button. */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /**
     * EditTexts of the open dialog in layout order, found through all.
     */
    private fun fields() = all(shadowOf(dialog()).view, EditText::class.java)
    private fun save() { dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }

    @Test
    fun sparePartsAreAddedEditedAndDeletedAndNeedAName() {
        DeviceRepository.add(Device(name = "净水器"))
        open(chip = R.id.chip_workshop_records, tool = R.string.tool_part_title)
        // Saving with an empty name only toasts; nothing is stored.
        click(R.id.fab_add); save()
        assertEquals(str(R.string.part_toast_name_required), ShadowToast.getTextOfLatestToast())
        assertEquals(0, SparePartRepository.getAll().size)

        click(R.id.fab_add)
        fields().let { it[0].setText("滤芯"); it[1].setText("2") }
        // The single spinner picks the added device, and the single checkbox marks the part as
        // bought ("已购").
        all(shadowOf(dialog()).view, Spinner::class.java).single().setSelection(1)
        all(shadowOf(dialog()).view, CheckBox::class.java).single().isChecked = true
        save()
        var row = rows(R.id.rv_parts).single()
        assertEquals(listOf("滤芯", "×2  ·  净水器", "已购"), listOf(R.id.tv_name, R.id.tv_sub, R.id.tv_status).map { text(it, row) })

        // A row click opens the dialog filled for editing; single() below shows that saving
        // replaces the part instead of adding one.
        row.performClick(); idle()
        fields()[0].setText("PP 棉滤芯"); save()
        row = rows(R.id.rv_parts).single()
        assertEquals("PP 棉滤芯", text(R.id.tv_name, row))
        row.findViewById<View>(R.id.btn_delete).performClick(); idle()
        assertEquals(0, SparePartRepository.getAll().size)
        assertEquals(View.VISIBLE, v<View>(R.id.tv_empty).visibility)
    }

    @Test
    fun wishesAreAddedEditedAndDeletedAndNeedAName() {
        open(chip = R.id.chip_workshop_records, tool = R.string.tool_wish_title)
        // A price alone is not enough; the name is required.
        click(R.id.fab_add); fields()[1].setText("3000"); save()
        assertEquals(str(R.string.wish_toast_name_required), ShadowToast.getTextOfLatestToast())
        assertEquals(0, WishlistRepository.getAll().size)

        click(R.id.fab_add)
        fields().let { it[0].setText("洗碗机"); it[1].setText("3999"); it[2].setText("嵌入式") }
        // The first radio button sets the priority shown as "高".
        all(shadowOf(dialog()).view, RadioButton::class.java).first().performClick()
        save()
        var row = rows(R.id.rv_items).single()
        assertEquals("洗碗机", text(R.id.tv_name, row))
        assertEquals("¥3999  ·  高  ·  嵌入式", text(R.id.tv_sub, row))

        row.performClick(); idle()
        // Clearing price and note leaves only the priority in tv_sub, so empty parts are dropped
        // from the " · " join.
        fields().let { it[1].setText(""); it[2].setText("") }
        save()
        row = rows(R.id.rv_items).single()
        assertEquals("高", text(R.id.tv_sub, row))
        row.findViewById<View>(R.id.btn_delete).performClick(); idle()
        assertEquals(0, WishlistRepository.getAll().size)
        assertEquals(View.VISIBLE, v<View>(R.id.tv_empty).visibility)
    }
}
