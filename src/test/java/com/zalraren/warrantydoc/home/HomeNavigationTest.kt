/*
 * Checks that taps on the home tab's room chips, expiry thermometer, timeline rows and quick
 * actions switch to the care tab and set it up. tap first returns to the home tab, because each
 * tap leaves the care tab shown. It then checks the bottom navigation and which fragments are
 * hidden. Each check afterwards reads the device adapter or the form through the care fragment's
 * views.
 */
package com.zalraren.warrantydoc.home

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.TestData
import com.zalraren.warrantydoc.data.model.Device
import com.zalraren.warrantydoc.data.repo.DeviceRepository
import com.zalraren.warrantydoc.ui.main.CompanionAdapter
import com.zalraren.warrantydoc.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeNavigationTest {

    @Before
    fun setUp() = TestData.reset()

    /**
     * Set by each test through Home.launch before any helper runs.
     */
    private lateinit var a: MainActivity

    /**
     * Looked up on each call, so it finds the current view after tab switches.
     */
    private fun home(): View = a.supportFragmentManager.findFragmentByTag("tag_home")!!.requireView()

    /** Clicks [view] on the home tab, then checks the care tab is the one shown. */
    private fun tap(view: View) {
        a.findViewById<View>(R.id.tab_home).performClick()
        Home.idle()
        view.performClick()
        Home.idle()
        // Both the selected item and the hidden state are checked, because home is hidden and the
        // care fragment is shown, and both stay in the manager.
        assertEquals(R.id.tab_care, a.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
        assertTrue(a.supportFragmentManager.findFragmentByTag("tag_home")!!.isHidden)
        assertTrue(!a.supportFragmentManager.findFragmentByTag("tag_care")!!.isHidden)
    }

    private fun care(id: Int): View = a.supportFragmentManager.findFragmentByTag("tag_care")!!.requireView().findViewById(id)

    private fun listed(): List<String> {
        val adapter = (care(R.id.rv_devices) as RecyclerView).adapter as CompanionAdapter
        return (0 until adapter.itemCount).map { adapter.getDeviceAt(it)!!.name }
    }

    private fun formTitleAndName() =
        (care(R.id.tv_form_title) as TextView).text.toString() to (care(R.id.et_name) as TextView).text.toString()

    @Test
    fun roomChipsThermometerTimelineAndQuickActionsOpenTheCareTab() {
        DeviceRepository.add(Home.ending(10, "冰箱", room = "厨房"))
        DeviceRepository.add(Home.ending(-40, "电视", room = "客厅"))
        DeviceRepository.add(Device(name = "台灯", room = "客厅"))
        DeviceRepository.add(Device(name = "音箱", room = "卧室"))
        a = Home.launch()

        val chips = home().findViewById<ViewGroup>(R.id.ll_room_chips)
        // single fails if the 客厅 chip is missing or appears twice.
        tap((0 until chips.childCount).map { chips.getChildAt(it) as TextView }.single { it.text == "客厅" })
        // Lists both 客厅 devices and nothing else.
        assertEquals(listOf("台灯", "电视"), listed())

        tap(home().findViewById(R.id.card_expiry_thermometer))
        // Only the device ending in 10 days is listed, not the expired one or the undated ones.
        assertEquals(listOf("冰箱"), listed())

        // The timeline lists 电视 (overdue) before 冰箱; its row opens that device's edit form.
        tap(home().findViewById<ViewGroup>(R.id.ll_expiring_timeline).getChildAt(1))
        // The form opens already filled in for editing that device.
        assertEquals(View.VISIBLE, care(R.id.card_form).visibility)
        assertEquals("编辑设备" to "冰箱", formTitleAndName())

        tap(home().findViewById<ViewGroup>(R.id.ll_quick_actions).getChildAt(0))
        // Quick action 0 opens an empty add form, replacing the edit form left by the timeline
        // tap.
        assertEquals("添加设备" to "", formTitleAndName())

        tap(home().findViewById<ViewGroup>(R.id.ll_quick_actions).getChildAt(2))
        // Quick action 2 shows the same single-device list as the thermometer.
        assertEquals(listOf("冰箱"), listed())
        // Repeated taps reuse one care fragment instead of adding another one with the same tag.
        assertEquals(1, a.supportFragmentManager.fragments.count { it.tag == "tag_care" })

        // 记一次维修 shows the repair log (care lane), though the devices lane was shown last.
        tap(home().findViewById<ViewGroup>(R.id.ll_quick_actions).getChildAt(1))
        // The lanes are held in the care fragment's child manager.
        val lanes = a.supportFragmentManager.findFragmentByTag("tag_care")!!.childFragmentManager
        assertTrue(lanes.findFragmentByTag("lane_devices")!!.isHidden && !lanes.findFragmentByTag("lane_care")!!.isHidden)
    }
}
