/*
 * Drives MainActivity under Robolectric so tests can work the care tab's two lanes the way a user
 * would. Construction launches the activity and taps the care tab. The lanes getter finds the care
 * fragment by tag, and each lane is then found by tag in that fragment's child manager, so views
 * are looked up afresh on every access. Every helper that clicks ends with idle(), which runs
 * queued main-looper work so that fragment changes and list updates land before the next check.
 * The companion's date and ending build dates relative to today, for seeding repositories before a
 * CareTab is made.
 */
package com.zalraren.warrantydoc.care

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.data.model.Device
import com.zalraren.warrantydoc.ui.main.CareLanesFragment
import com.zalraren.warrantydoc.ui.main.CompanionAdapter
import com.zalraren.warrantydoc.ui.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** MainActivity on its care tab, and the views of its two lanes. */
class CareTab {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Idling before the tap lets setup finish, and idling after it lets the tab switch settle, so
     * the lane getters below find attached fragments.
     */
    init {
        idle()
        activity.findViewById<View>(R.id.tab_care).performClick()
        idle()
    }

    val lanes get() = activity.supportFragmentManager.findFragmentByTag("tag_care") as CareLanesFragment
    private fun lane(tag: String) = lanes.childFragmentManager.findFragmentByTag(tag)!!
    val devices: View get() = lane("lane_devices").requireView()
    val care: View get() = lane("lane_care").requireView()
    /**
     * Both lanes exist at once and are swapped by hiding. A lane counts as shown only when it is
     * visible and the other one is hidden.
     */
    val devicesShown get() = lane("lane_devices").isVisible && lane("lane_care").isHidden
    val careShown get() = lane("lane_care").isVisible && lane("lane_devices").isHidden

    /**
     * Clicks the tab's own view rather than selecting it, so the same listener a user triggers
     * runs.
     */
    fun switchTo(position: Int) {
        lanes.requireView().findViewById<TabLayout>(R.id.lane_switch).getTabAt(position)!!.view.performClick()
        idle()
    }

    fun click(root: View, id: Int) {
        root.findViewById<View>(id).performClick()
        idle()
    }

    fun type(root: View, id: Int, text: String) = root.findViewById<EditText>(id).setText(text)
    fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()
    fun shown(root: View, id: Int) = root.findViewById<View>(id).visibility == View.VISIBLE

    /** Taps the chip reading [label] in the chip row [row]. */
    fun chip(root: View, row: Int, label: String) {
        val g = root.findViewById<ViewGroup>(row)
        (0 until g.childCount).map { g.getChildAt(it) as TextView }.first { it.text == label }.performClick()
        idle()
    }

    /**
     * Resolved through the devices lane on each read, so it reflects the list as of the latest
     * idle().
     */
    private val rv get() = devices.findViewById<RecyclerView>(R.id.rv_devices)
    private val adapter get() = rv.adapter as CompanionAdapter

    /** The names the device list holds, in order. */
    fun listed(): List<String> = (0 until adapter.itemCount).map { adapter.getDeviceAt(it)!!.name }

    /** The list's row showing [name]. */
    fun row(name: String): RecyclerView.ViewHolder = rv.findViewHolderForAdapterPosition(listed().indexOf(name))!!

    companion object {
        /**
         * Uses the default locale as read when the class loads.
         */
        private val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        fun idle() = shadowOf(Looper.getMainLooper()).idle()
        fun toast(): String? = ShadowToast.getTextOfLatestToast()
        fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

        /**
         * Clicks a button of the latest dialog, for example BUTTON_POSITIVE, then idles so the
         * dialog's result is applied before the next check.
         */
        fun press(button: Int) {
            dialog().getButton(button).performClick()
            idle()
        }

        /**
         * Days are added before months, so date(10, -48) is today plus 10 days, then moved 48
         * months earlier.
         */
        fun date(days: Int, months: Int = 0): String = fmt.format(Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, days); add(Calendar.MONTH, months)
        }.time)

        /** A 48-month warranty ending [days] from today (48 months keeps a 29 February). */
        fun ending(days: Int, name: String, room: String = "客厅", category: String = "大家电") =
            Device(name = name, room = room, category = category, purchaseDate = date(days, -48), warrantyMonths = 48)
    }
}
