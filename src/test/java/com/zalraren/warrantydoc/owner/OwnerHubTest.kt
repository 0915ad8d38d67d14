/*
 * Tests the owner tab's hub page and defines the top-level helpers that the other owner tests in
 * this package reuse. The helpers cover a device factory with a chosen number of days to expiry, a
 * looper drain, opening the owner tab, finding the hub by tag, finding quick tiles by title and
 * reading texts from nested cells. The tests check that the hub's counters and risk tiles follow
 * the repositories and that reset empties them. They also check that tiles lead to the owner page
 * and the care tab, that the nickname is trimmed and falls back to a default, and that the theme
 * dialog maps each item to a night mode.
 */
package com.zalraren.warrantydoc.owner

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.TestData
import com.zalraren.warrantydoc.config.AppConfig
import com.zalraren.warrantydoc.data.model.Device
import com.zalraren.warrantydoc.data.model.Repair
import com.zalraren.warrantydoc.data.repo.DeviceRepository
import com.zalraren.warrantydoc.data.repo.RepairRepository
import com.zalraren.warrantydoc.data.repo.TagRepository
import com.zalraren.warrantydoc.ui.main.MainActivity
import com.zalraren.warrantydoc.ui.main.OwnerHubFragment
import com.zalraren.warrantydoc.ui.webview.WebViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** A device whose warranty has [days] whole days left (negative: expired that long ago). */
fun deviceEndingIn(days: Int, name: String = "冰箱") = Device(
    name = name, room = "厨房", category = "大家电", warrantyMonths = 12,
    purchaseDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(
        Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days); add(Calendar.MONTH, -12) }.time
    )
)

/**
 * Queued main-looper work, such as fragment transactions and dialog callbacks, runs only when this
 * drains it.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Starts MainActivity and clicks the owner tab in the bottom navigation. */
fun openOwnerTab(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.findViewById<View>(R.id.tab_owner).performClick()
    idle()
    return activity
}

/**
 * Fails if no fragment carries the tag, so call it only after the owner tab has been opened.
 */
fun MainActivity.hub() = supportFragmentManager.findFragmentByTag("tag_own") as OwnerHubFragment

/**
 * Matches a tile by its exact title text and throws if no child of the quick row has that title.
 */
fun View.quickTile(title: String): View =
    findViewById<LinearLayout>(R.id.ll_quick_hub).children.first { it.findViewById<TextView>(R.id.tv_hub_title).text == title }

fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

/**
 * Looks up the cell first and then the child inside it, because several cells reuse the same child
 * id, such as tv_stat_value.
 */
fun View.textIn(cell: Int, child: Int) = findViewById<View>(cell).findViewById<TextView>(child).text.toString()

@RunWith(RobolectricTestRunner::class)
class OwnerHubTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() {
        TestData.reset()
        // Tags are reset on their own with the application context, so each test starts from the
        // default rooms and categories.
        TagRepository.resetToDefaults(app)
    }

    @After
    fun tearDown() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    @Test
    fun hubCountsAgreeWithTheDevicesResetEmptiesItAndRiskTileLeadsToCare() {
        // deviceEndingIn puts the purchase date 12 months before today plus the given days, so
        // with 12 warranty months the end falls that many days away. 10 lands in the 30-day tile,
        // 60 in the 90-day tile, −5 in expired and 400 in none. The lamp is built without a
        // purchase date and only adds to the device count of 5.
        listOf(10, 60, -5, 400).forEach { DeviceRepository.add(deviceEndingIn(it)) }
        DeviceRepository.add(Device(name = "台灯", room = "书房", category = "影音数码"))
        RepairRepository.add(Repair(deviceId = DeviceRepository.getAll().first().id, repairDate = "2026-01-02"))
        TagRepository.addRoom("储物间")
        val activity = openOwnerTab()
        val v = activity.hub().requireView()

        assertEquals("家电管家", v.findViewById<TextView>(R.id.tv_nickname).text.toString())
        assertEquals("陪伴第 1 天", v.findViewById<TextView>(R.id.tv_days_badge).text.toString())
        // The last counter moves with the rooms: it is 7 here after adding 储物间, 6 once the reset
        // restores the default rooms, and 7 again after 车库 is added.
        assertEquals(listOf("5", "2", "1", "7"), listOf(R.id.stat_devices, R.id.stat_memos, R.id.stat_repairs, R.id.stat_wishes).map { v.textIn(it, R.id.tv_stat_value) })
        assertEquals(listOf("1", "1", "1"), listOf(R.id.tile_risk_30, R.id.tile_risk_90, R.id.tile_risk_expired).map { v.textIn(it, R.id.tv_tile_count) })

        // A device added elsewhere reaches the grid at once.
        DeviceRepository.add(deviceEndingIn(20, "空调"))
        // There is no idle() before this check, so the tile count is expected to update as soon as
        // the repository changes.
        assertEquals("2", v.textIn(R.id.tile_risk_30, R.id.tv_tile_count))

        // The privacy row opens the in-app web page with the policy's address.
        v.findViewById<LinearLayout>(R.id.ll_agreement_entries).getChildAt(0).performClick()
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals(AppConfig.PRIVACY_POLICY_URL, web.getStringExtra("extra_url"))

        // The reset is confirmed through the dialog's positive button. Afterwards both
        // repositories are empty and every counter except the room-based one reads 0.
        v.findViewById<View>(R.id.btn_owner_hub_reset).performClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("数据已重置", ShadowToast.getTextOfLatestToast())
        assertTrue(DeviceRepository.getAll().isEmpty() && RepairRepository.getAll().isEmpty())
        assertEquals(listOf("0", "0", "0", "6"), listOf(R.id.stat_devices, R.id.stat_memos, R.id.stat_repairs, R.id.stat_wishes).map { v.textIn(it, R.id.tv_stat_value) })
        assertEquals("0", v.textIn(R.id.tile_risk_30, R.id.tv_tile_count))

        // Rooms are not observed: the grid is redrawn when the owner page closes.
        v.quickTile("账户与数据").performClick()
        idle()
        TagRepository.addRoom("车库")
        // The count is checked after back closes the owner page, not right after addRoom.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals("7", v.textIn(R.id.stat_wishes, R.id.tv_stat_value))

        // The 30-day tile switches to the care tab the same way the navigation does: the hub is
        // hidden, not removed, and the care fragment is shown.
        v.findViewById<View>(R.id.tile_risk_30).performClick()
        idle()
        assertEquals(R.id.tab_care, activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
        assertTrue(activity.hub().isHidden)
        assertFalse(activity.supportFragmentManager.findFragmentByTag("tag_care")!!.isHidden)
    }

    @Test
    fun nicknameEditAndBlankFallsBackToDefault() {
        val v = openOwnerTab().hub().requireView()
        // Opens the nickname dialog, types into the EditText that is the dialog's whole custom
        // view, and confirms.
        fun saveNickname(text: String) {
            v.quickTile("编辑昵称").performClick()
            idle()
            val dialog = latestDialog()
            (shadowOf(dialog).view as EditText).setText(text)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        saveNickname("  小张  ")
        assertEquals("小张", v.findViewById<TextView>(R.id.tv_nickname).text.toString())
        assertEquals("当前：小张", v.quickTile("编辑昵称").findViewById<TextView>(R.id.tv_hub_sub).text.toString())

        // Input of only spaces trims to empty, so the default nickname 家电管家 comes back.
        saveNickname("   ")
        assertEquals("家电管家", v.findViewById<TextView>(R.id.tv_nickname).text.toString())
    }

    @Test
    fun themeChoiceMapsIndexToNightMode() {
        val activity = openOwnerTab()
        // mapOf keeps insertion order, so the items are chosen as 1, 2, 0. Each round checks that
        // the dialog marks the previous choice, starting with 0 on the first open.
        val expected = mapOf(1 to AppCompatDelegate.MODE_NIGHT_YES, 2 to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, 0 to AppCompatDelegate.MODE_NIGHT_NO)
        // Not idled: a new night mode posts the activity's recreation, which is not what is tested.
        var stored = 0
        for ((index, mode) in expected) {
            activity.hub().requireView().quickTile("换肤").performClick()
            val dialog = latestDialog()
            assertEquals(listOf("浅色", "深色", "跟随系统"), shadowOf(dialog).items.map { it.toString() })
            assertEquals(stored, dialog.listView.checkedItemPosition)
            // Item 0 (light) maps to MODE_NIGHT_NO, item 1 (dark) to MODE_NIGHT_YES and item 2 to
            // MODE_NIGHT_FOLLOW_SYSTEM, and the new mode is readable at once without idling.
            shadowOf(dialog).clickOnItem(index)
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
            stored = index
        }
    }
}
