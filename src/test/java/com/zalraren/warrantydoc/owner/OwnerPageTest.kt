/*
 * Tests the owner page that the hub opens as a child fragment: its visibility and back handling
 * inside the owner tab, the room and category dictionary, export to the clipboard, clearing all
 * data, and login and logout. It reuses the helpers from OwnerHubTest. openOwnerPage reaches the
 * page through the 账户与数据 tile, and the local extensions read chip names and add a room through the
 * input row, returning the toast the add produced. Login goes through BackendStandIn, whose
 * replies arrive from another thread, so idleUntil polls the main looper instead of idling once.
 */
package com.zalraren.warrantydoc.owner

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.google.android.flexbox.FlexboxLayout
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.TestData
import com.zalraren.warrantydoc.data.repo.DeviceRepository
import com.zalraren.warrantydoc.data.repo.TagRepository
import com.zalraren.warrantydoc.stubs.backend.BackendStandIn
import com.zalraren.warrantydoc.ui.login.LoginActivity
import com.zalraren.warrantydoc.ui.main.MainActivity
import com.zalraren.warrantydoc.ui.main.OwnerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OwnerPageTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() {
        TestData.reset()
        TagRepository.resetToDefaults(app)
    }

    /** Owner tab -> the "账户与数据" tile of the hub. */
    private fun openOwnerPage(activity: MainActivity = openOwnerTab()): View {
        activity.hub().requireView().quickTile("账户与数据").performClick()
        idle()
        // single() also asserts that exactly one child fragment exists, so a page opened twice
        // would fail here.
        return (activity.hub().childFragmentManager.fragments.single() as OwnerFragment).requireView()
    }

    /**
     * Returns chip names in on-screen order, read from the name label inside each chip of the
     * given flex layout.
     */
    private fun View.chips(id: Int) = findViewById<FlexboxLayout>(id).children.map { it.findViewById<TextView>(R.id.tv_chip_name).text.toString() }.toList()

    private fun View.addRoom(name: String): String {
        findViewById<EditText>(R.id.et_room_input).setText(name)
        findViewById<View>(R.id.btn_room_add).performClick()
        idle()
        // The latest toast is the add's outcome message, which the callers compare.
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun ownerPageOpensInTheOwnerTabOnlyAndBackReturnsToTheHub() {
        val activity = openOwnerTab()
        val page = openOwnerPage(activity)
        val hubView = activity.hub().requireView()
        assertTrue(page.isShown)
        // The page covers the hub, so the hub's scroll view is not shown while the page is open.
        assertFalse(hubView.findViewById<View>(R.id.scroll_view).isShown)

        // Another tab hides the whole owner tab, page included.
        activity.findViewById<View>(R.id.tab_home).performClick()
        idle()
        assertFalse(page.isShown)
        activity.findViewById<View>(R.id.tab_owner).performClick()
        idle()
        assertTrue(page.isShown)

        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // Back pops the page from the hub's child back stack and is consumed there, leaving no
        // child fragment and keeping the activity running.
        assertTrue(activity.hub().childFragmentManager.fragments.isEmpty())
        assertTrue(hubView.findViewById<View>(R.id.scroll_view).isShown)
        assertFalse(activity.isFinishing)

        // Back on another tab is that tab's (here: leaves the app), never the hidden page's.
        openOwnerPage(activity)
        activity.findViewById<View>(R.id.tab_home).performClick()
        idle()
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // With the home tab showing, back goes to the activity and finishes it, while the hidden
        // page keeps its single entry on the child back stack.
        assertTrue(activity.isFinishing)
        assertEquals(1, activity.hub().childFragmentManager.backStackEntryCount)
    }

    @Test
    fun dictionaryExportAndClearAll() {
        DeviceRepository.add(deviceEndingIn(10, "洗衣机"))
        val page = openOwnerPage()
        // deviceEndingIn(10) adds one device, so the page's device metric reads 1.
        assertEquals("1", page.textIn(R.id.tile_stat_devices, R.id.tv_metric_value))

        assertEquals("房间已添加", page.addRoom("阳台储物间"))
        assertEquals("阳台储物间", page.chips(R.id.flex_rooms).last())
        // A repeated name is refused with the message shared by duplicates and names over 12
        // characters; blank input gets its own message.
        assertEquals("房间已存在或超过 12 个字", page.addRoom("阳台储物间"))
        assertEquals("请输入名称", page.addRoom("   "))
        // Default chips can't be removed; the added one can.
        val rooms = page.findViewById<FlexboxLayout>(R.id.flex_rooms)
        // Default chips come first and their close icon is not clickable. The added room sits at
        // index 6, right after the default rooms, so closing it leaves exactly the default list.
        assertFalse(rooms.getChildAt(0).findViewById<View>(R.id.iv_chip_close).isClickable)
        rooms.getChildAt(6).findViewById<View>(R.id.iv_chip_close).performClick()
        assertEquals(app.resources.getStringArray(R.array.default_rooms).toList(), page.chips(R.id.flex_rooms))

        page.findViewById<View>(R.id.seg_categories).performClick()
        assertTrue(page.findViewById<View>(R.id.panel_categories).isShown && !page.findViewById<View>(R.id.panel_rooms).isShown)
        // The category add is checked without idling, so the chip list is expected to update right
        // away.
        page.findViewById<EditText>(R.id.et_category_input).setText("净水")
        page.findViewById<View>(R.id.btn_category_add).performClick()
        assertEquals("净水", page.chips(R.id.flex_categories).last())
        page.findViewById<View>(R.id.btn_restore_dictionary).performClick()
        // Restoring is confirmed through the dialog and puts the categories back to the default
        // array, dropping 净水.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("已恢复默认字典", ShadowToast.getTextOfLatestToast())
        assertEquals(app.resources.getStringArray(R.array.default_categories).toList(), page.chips(R.id.flex_categories))

        page.findViewById<View>(R.id.btn_export).performClick()
        idle()
        // The export is read back from the system clipboard and must match the preview text
        // exactly, with the device listed as entry 【1】.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.startsWith("家电购入本") && clip.contains("【1】洗衣机"))
        assertEquals(clip, page.findViewById<TextView>(R.id.tv_export_preview).text.toString())
        assertEquals("台账已导出并复制到剪贴板", ShadowToast.getTextOfLatestToast())
        page.findViewById<View>(R.id.btn_copy).performClick()
        idle()
        assertEquals("台账已复制到剪贴板", ShadowToast.getTextOfLatestToast())

        page.findViewById<View>(R.id.btn_clear).performClick()
        // Clearing is confirmed in a dialog and empties the device repository, and the metric on
        // the still-open page drops to 0.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("已清空全部数据", ShadowToast.getTextOfLatestToast())
        assertTrue(DeviceRepository.getAll().isEmpty())
        assertEquals("0", page.textIn(R.id.tile_stat_devices, R.id.tv_metric_value))
    }

    @Test
    fun loginFromTheOwnerPageShowsMaskedPhoneAndLogoutClearsIt() {
        BackendStandIn.connect(app)
        val activity = openOwnerTab()
        val page = openOwnerPage(activity)
        val state = page.findViewById<TextView>(R.id.tv_account_state)
        assertEquals("未登录", state.text.toString())

        page.findViewById<View>(R.id.btn_account_login).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(LoginActivity::class.java.name, request.component!!.className)
        // The login activity is built from the exact intent the owner page started, so it receives
        // the same extras.
        val login = Robolectric.buildActivity(LoginActivity::class.java, request).setup().get()
        login.findViewById<EditText>(R.id.et_phone).setText("13900001234")
        login.findViewById<View>(R.id.btn_send_code).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "验证码已发送" }
        // The code comes from BackendStandIn.codeFor for the same number, so the test does not
        // depend on a fixed code.
        login.findViewById<EditText>(R.id.et_code).setText(BackendStandIn.codeFor("13900001234"))
        login.findViewById<View>(R.id.cb_privacy).performClick()
        login.findViewById<View>(R.id.btn_login).performClick()
        idleUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // Robolectric does not hand a finished activity's result back to its caller, so the result
        // is delivered to MainActivity by hand with the original request intent.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        idle()
        assertEquals("已登录", state.text.toString())
        // The eleven-digit number is masked down to its first three and last four digits.
        assertEquals("139****1234", page.findViewById<TextView>(R.id.tv_account_phone).text.toString())
        assertFalse(page.findViewById<View>(R.id.btn_account_login).isShown)

        page.findViewById<View>(R.id.btn_account_logout).performClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "已退出登录" }
        assertEquals("未登录", state.text.toString())
        assertTrue(page.findViewById<View>(R.id.btn_account_login).isShown)
    }

    /** The repository answers on an IO thread and resumes on the paused main looper. */
    private fun idleUntil(done: () -> Boolean) {
        // 750 rounds with a 20 ms sleep give roughly 15 seconds before the test fails. The check
        // runs right after each drain, so an answer already queued is seen without sleeping.
        repeat(750) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("no answer from the backend stand-in")
    }
}
