/*
 * Builds the home dashboard from the device and repair repositories. onViewCreated binds every
 * view into the lateinit fields, wires navigation clicks to MainActivity, and registers one shared
 * callback with both repositories. refresh runs from that callback and from onResume: it reads all
 * devices and repairs, counts warranty statuses once, and passes them to render helpers that each
 * clear and rebuild their own section. Stored dates are parsed with one pattern and shown with a
 * shorter one, and the callback is unregistered in onDestroyView so refresh stops writing to a
 * destroyed layout.
 */
package com.zalraren.warrantydoc.ui.main

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.flexbox.FlexboxLayout
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.data.model.Device
import com.zalraren.warrantydoc.data.model.Repair
import com.zalraren.warrantydoc.data.model.WarrantyStatus
import com.zalraren.warrantydoc.data.repo.DeviceRepository
import com.zalraren.warrantydoc.data.repo.RepairRepository
import com.zalraren.warrantydoc.ui.chart.HealthRingView
import com.zalraren.warrantydoc.util.TabDecorBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class HomeFragment : Fragment() {

    /**
     * Pattern for stored date strings, used to parse repair dates and timeline end dates;
     * displayFmt re-renders a parsed date as month-day only.
     */
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val displayFmt = SimpleDateFormat("MM-dd", Locale.getDefault())
    /**
     * Locale.CHINA is fixed so the weekday name (EEEE) matches the Chinese pattern text whatever
     * the device locale is.
     */
    private val heroDateFmt = SimpleDateFormat("yyyy年M月d日 EEEE", Locale.CHINA)

    // Hero
    private lateinit var tvHeroGreeting: TextView
    private lateinit var tvHeroDate: TextView
    private lateinit var tvHeroSummary: TextView

    // Quick actions
    private lateinit var llQuickActions: LinearLayout

    // Thermometer zone
    private lateinit var tvThermometerValue: TextView
    private lateinit var tvThermometerDesc: TextView

    // Stats
    private lateinit var tvStatInUse: TextView
    private lateinit var tvStatExpiring: TextView
    private lateinit var tvStatExpired: TextView
    private lateinit var tvStatCareMonth: TextView
    private lateinit var lblStatInUse: TextView
    private lateinit var lblStatExpiring: TextView
    private lateinit var lblStatExpired: TextView
    private lateinit var lblStatCareMonth: TextView

    // Health
    private lateinit var healthRing: HealthRingView
    private lateinit var tvHealthCompleteness: TextView
    private lateinit var tvHealthHint: TextView

    // Timeline
    private lateinit var llExpiringTimeline: LinearLayout
    private lateinit var cardExpiringEmpty: View
    private lateinit var btnGoArchive: View
    private lateinit var btnViewCare: TextView

    // Recent
    private lateinit var llRecentDevices: LinearLayout
    private lateinit var tvRecentDevicesEmpty: TextView
    private lateinit var llRecentRepairs: LinearLayout
    private lateinit var tvRecentRepairsEmpty: TextView

    // Insights
    private lateinit var insightTotalVal: TextView
    private lateinit var insightWarrantyVal: TextView
    private lateinit var insightSpendVal: TextView
    private lateinit var insightExpiringVal: TextView
    private lateinit var insightTotalLbl: TextView
    private lateinit var insightWarrantyLbl: TextView
    private lateinit var insightSpendLbl: TextView
    private lateinit var insightExpiringLbl: TextView

    // Category + rooms
    private lateinit var llCategoryBar: LinearLayout
    private lateinit var tvCategorySummary: TextView
    private lateinit var llRoomChips: FlexboxLayout
    private lateinit var tvRoomsEmpty: TextView

    /**
     * Kept as one lambda instance so the same reference goes to observe and unobserve; a new
     * lambda at unregister time would not equal the registered one.
     */
    private val observerCallback: () -> Unit = { refresh() }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_home, container, false)

    /**
     * The order matters: bindViews must fill the lateinit fields before the listeners or
     * repository callbacks can call refresh, which touches them all.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabDecorBinding.bindTabInset(this, view,
            R.drawable.bg_tab_home,
            R.id.tab_promo_home,
            R.drawable.img_tab_promo_home,
            R.string.tab_promo_home_title,
            R.string.tab_promo_home_subtitle
        )
        bindViews(view)
        setupQuickActions()
        btnGoArchive.setOnClickListener {
            (activity as? MainActivity)?.navigateToCompanionNew()
        }
        btnViewCare.setOnClickListener {
            (activity as? MainActivity)?.navigateToCareTab()
        }
        // Safe call: if the layout has no thermometer card, no click handler is set and nothing
        // fails.
        view.findViewById<View>(R.id.card_expiry_thermometer)?.setOnClickListener {
            (activity as? MainActivity)?.navigateToCareExpiringZone()
        }
        // Registering does not render anything; the first render comes from onResume, which
        // follows view creation.
        DeviceRepository.observe(observerCallback)
        RepairRepository.observe(observerCallback)
    }

    /**
     * Unregistering here keeps refresh from writing to views of a layout that is gone while the
     * fragment instance lives on.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        DeviceRepository.unobserve(observerCallback)
        RepairRepository.unobserve(observerCallback)
    }

    /**
     * Also rebuilds the page after returning from other screens, so counts that depend on today's
     * date stay current.
     */
    override fun onResume() {
        super.onResume()
        refresh()
    }

    /**
     * Stat and insight tiles reuse one item layout, so each value and label is found inside its
     * container id; labels are fixed and set only here.
     */
    private fun bindViews(view: View) {
        view.findViewById<View>(R.id.hero_summary).also { hero ->
            tvHeroGreeting = hero.findViewById(R.id.tv_hero_greeting)
            tvHeroDate = hero.findViewById(R.id.tv_hero_date)
            tvHeroSummary = hero.findViewById(R.id.tv_hero_summary)
        }
        llQuickActions = view.findViewById(R.id.ll_quick_actions)

        tvThermometerValue = view.findViewById(R.id.tv_thermometer_value)
        tvThermometerDesc = view.findViewById(R.id.tv_thermometer_desc)

        tvStatInUse = view.findViewById<View>(R.id.stat_in_use).findViewById(R.id.tv_stat_value)
        lblStatInUse = view.findViewById<View>(R.id.stat_in_use).findViewById(R.id.tv_stat_label)
        lblStatInUse.setText(R.string.home_stat_in_use)

        tvStatExpiring = view.findViewById<View>(R.id.stat_expiring).findViewById(R.id.tv_stat_value)
        lblStatExpiring = view.findViewById<View>(R.id.stat_expiring).findViewById(R.id.tv_stat_label)
        lblStatExpiring.setText(R.string.home_stat_watch)

        tvStatExpired = view.findViewById<View>(R.id.stat_expired).findViewById(R.id.tv_stat_value)
        lblStatExpired = view.findViewById<View>(R.id.stat_expired).findViewById(R.id.tv_stat_label)
        lblStatExpired.setText(R.string.home_stat_asleep)

        tvStatCareMonth = view.findViewById<View>(R.id.stat_care_month).findViewById(R.id.tv_stat_value)
        lblStatCareMonth = view.findViewById<View>(R.id.stat_care_month).findViewById(R.id.tv_stat_label)
        lblStatCareMonth.setText(R.string.home_stat_care_month)

        healthRing = view.findViewById(R.id.health_ring)
        tvHealthCompleteness = view.findViewById(R.id.tv_health_completeness)
        tvHealthHint = view.findViewById(R.id.tv_health_hint)

        llExpiringTimeline = view.findViewById(R.id.ll_expiring_timeline)
        cardExpiringEmpty = view.findViewById(R.id.card_expiring_empty)
        btnGoArchive = view.findViewById(R.id.btn_go_archive)
        btnViewCare = view.findViewById(R.id.btn_view_care)

        llRecentDevices = view.findViewById(R.id.ll_recent_devices)
        tvRecentDevicesEmpty = view.findViewById(R.id.tv_recent_devices_empty)
        llRecentRepairs = view.findViewById(R.id.ll_recent_repairs)
        tvRecentRepairsEmpty = view.findViewById(R.id.tv_recent_repairs_empty)

        insightTotalVal = view.findViewById<View>(R.id.insight_total).findViewById(R.id.tv_insight_value)
        insightTotalLbl = view.findViewById<View>(R.id.insight_total).findViewById(R.id.tv_insight_label)
        insightTotalLbl.setText(R.string.home_insight_total)

        insightWarrantyVal = view.findViewById<View>(R.id.insight_warranty_ok).findViewById(R.id.tv_insight_value)
        insightWarrantyLbl = view.findViewById<View>(R.id.insight_warranty_ok).findViewById(R.id.tv_insight_label)
        insightWarrantyLbl.setText(R.string.home_insight_warranty_ok)

        insightSpendVal = view.findViewById<View>(R.id.insight_spend).findViewById(R.id.tv_insight_value)
        insightSpendLbl = view.findViewById<View>(R.id.insight_spend).findViewById(R.id.tv_insight_label)
        insightSpendLbl.setText(R.string.home_insight_spend)

        insightExpiringVal = view.findViewById<View>(R.id.insight_expiring).findViewById(R.id.tv_insight_value)
        insightExpiringLbl = view.findViewById<View>(R.id.insight_expiring).findViewById(R.id.tv_insight_label)
        insightExpiringLbl.setText(R.string.home_insight_expiring)

        llCategoryBar = view.findViewById(R.id.ll_category_bar)
        tvCategorySummary = view.findViewById(R.id.tv_category_summary)
        llRoomChips = view.findViewById(R.id.ll_room_chips)
        tvRoomsEmpty = view.findViewById(R.id.tv_rooms_empty)
    }

    /**
     * Each entry pairs a label resource with its navigation action, and one chip is inflated per
     * pair in list order.
     */
    private fun setupQuickActions() {
        val actions = listOf(
            R.string.home_quick_add_device to {
                (activity as? MainActivity)?.navigateToCompanionNew()
            },
            R.string.home_quick_add_repair to {
                (activity as? MainActivity)?.navigateToCareTab()
            },
            R.string.home_quick_expiring to {
                (activity as? MainActivity)?.navigateToCompanionExpiring()
            }
        )
        // Clearing first means a repeat call never stacks duplicate chips.
        llQuickActions.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        actions.forEach { (labelRes, onClick) ->
            val chip = inflater.inflate(R.layout.widget_home_quick_action, llQuickActions, false) as TextView
            chip.setText(labelRes)
            chip.setOnClickListener { onClick() }
            // Replaces the inflated layout params so each chip spans the full width of the
            // container.
            chip.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            llQuickActions.addView(chip)
        }
    }

    /**
     * Each count covers only one status, so a device whose status is none of these three adds to
     * no count and appears in no tile.
     */
    private fun refresh() {
        val all = DeviceRepository.getAll()
        val repairs = RepairRepository.getAll()
        val expiringSoon = all.count { it.warrantyStatus() == WarrantyStatus.EXPIRING_SOON }
        val expired = all.count { it.warrantyStatus() == WarrantyStatus.EXPIRED }
        val active = all.count { it.warrantyStatus() == WarrantyStatus.ACTIVE }

        renderHero(all, expiringSoon, repairs)
        tvThermometerValue.text = expiringSoon.toString()
        tvThermometerDesc.text = if (expiringSoon > 0) {
            getString(R.string.home_thermometer_desc_fmt, expiringSoon)
        } else {
            getString(R.string.home_thermometer_desc_empty)
        }

        tvStatInUse.text = active.toString()
        tvStatExpiring.text = expiringSoon.toString()
        tvStatExpired.text = expired.toString()
        tvStatCareMonth.text = countRepairsThisMonth(repairs).toString()

        renderHealth(all, expiringSoon, expired)
        renderExpiringTimeline(all)
        renderRecentDevices(all)
        renderRecentRepairs(repairs, all)
        renderInsights(all, active, expiringSoon)
        renderCategoryBar(all)
        renderRoomChips(all)
    }

    /**
     * Greeting by hour of day: 0–11 morning, 12–17 afternoon, 18–23 evening; hour 12 gives
     * afternoon.
     */
    private fun renderHero(all: List<Device>, expiringSoon: Int, repairs: List<Repair>) {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val greetingRes = when {
            hour < 12 -> R.string.home_greeting_morning
            hour < 18 -> R.string.home_greeting_afternoon
            else -> R.string.home_greeting_evening
        }
        tvHeroGreeting.text = getString(R.string.home_greeting_fmt, getString(greetingRes))
        tvHeroDate.text = heroDateFmt.format(Calendar.getInstance().time)
        // With no devices the empty summary is shown even if repairs exist.
        tvHeroSummary.text = if (all.isEmpty()) {
            getString(R.string.home_hero_summary_empty)
        } else {
            getString(
                R.string.home_hero_summary_fmt,
                expiringSoon,
                countRepairsThisMonth(repairs)
            )
        }
    }

    /**
     * Counts repairs whose date falls in the current calendar month and year of the default time
     * zone; a repair from the same month of last year fails the year check and is not counted.
     */
    private fun countRepairsThisMonth(repairs: List<Repair>): Int {
        val cal = Calendar.getInstance()
        val month = cal.get(Calendar.MONTH)
        val year = cal.get(Calendar.YEAR)
        return repairs.count { r ->
            try {
                // A null parse result or a thrown parse error both make that repair count as not
                // this month instead of failing the whole count.
                val d = dateFmt.parse(r.repairDate) ?: return@count false
                val c = Calendar.getInstance().apply { time = d }
                c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == month
            } catch (_: Exception) {
                false
            }
        }
    }

    /**
     * Health starts at 100 and loses 4 per expiring device and 8 per expired one, with the penalty
     * capped at 50. For example, 2 expiring and 3 expired give 8 + 24 = 32, so health is 68; 7
     * expired give 56, capped to 50, so health is 50. It therefore stays within 50–100, and an
     * empty list scores 100.
     */
    private fun renderHealth(all: List<Device>, expiringSoon: Int, expired: Int) {
        val total = all.size
        // A device counts as documented only with a non-blank purchase date and a positive
        // warranty length.
        val withWarranty = all.count { it.purchaseDate.isNotBlank() && it.warrantyMonths > 0 }
        val completenessDenom = total.coerceAtLeast(1)
        val completeness = if (all.isEmpty()) 0f else withWarranty.toFloat() / completenessDenom
        val health = if (all.isEmpty()) {
            100
        } else {
            val penalty = (expiringSoon * 4 + expired * 8).coerceAtMost(50)
            (100 - penalty).coerceAtLeast(50)
        }
        healthRing.setMetrics(health, completeness)
        // toInt truncates: 2 documented of 3 gives 0.666… and shows 66, not 67.
        val pct = (completeness * 100).toInt()
        tvHealthCompleteness.text = getString(
            R.string.home_health_completeness_fmt, pct, withWarranty, all.size
        )
        // The low hint shows only below 60 percent with at least one device; an empty list gets
        // the good hint.
        tvHealthHint.setText(
            if (pct < 60 && all.isNotEmpty()) {
                R.string.home_health_hint_low
            } else {
                R.string.home_health_hint_good
            }
        )
    }

    /**
     * endDate is kept as the raw string for display, and daysLeft drives both the sort and the
     * label.
     */
    private data class TimelineItem(
        val device: Device,
        val endDate: String,
        val daysLeft: Int
    )

    /**
     * Only an upper bound of 30 days applies, so already-expired warranties (negative days) are
     * kept too; the ascending sort puts the most overdue first, and at most 12 rows are shown.
     */
    private fun renderExpiringTimeline(all: List<Device>) {
        val items = all.mapNotNull { d ->
            val end = d.warrantyEndDate()
            if (end.isBlank()) return@mapNotNull null
            // Whole days from today: an end date of tomorrow gives 1 and today 0. An unparseable
            // end date gives null and is dropped rather than shown.
            val days = d.daysUntilExpiry()?.toInt() ?: return@mapNotNull null
            if (days <= 30) TimelineItem(d, end, days) else null
        }.sortedBy { it.daysLeft }.take(12)

        llExpiringTimeline.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        /**
         * With no items the list is hidden and the empty card shown; otherwise the reverse, so
         * exactly one of the two is visible.
         */
        if (items.isEmpty()) {
            llExpiringTimeline.visibility = View.GONE
            cardExpiringEmpty.visibility = View.VISIBLE
            return
        }
        cardExpiringEmpty.visibility = View.GONE
        llExpiringTimeline.visibility = View.VISIBLE

        items.forEach { item ->
            val row = inflater.inflate(R.layout.widget_home_timeline_item, llExpiringTimeline, false)
            row.findViewById<TextView>(R.id.tv_timeline_date).text = formatDate(item.endDate)
            row.findViewById<TextView>(R.id.tv_timeline_name).text = item.device.name
            row.findViewById<TextView>(R.id.tv_timeline_days).text = daysLabel(item.daysLeft)
            row.setOnClickListener {
                (activity as? MainActivity)?.navigateToCompanionAndEdit(item.device.id)
            }
            llExpiringTimeline.addView(row)
        }
    }

    /**
     * Shows the six most recently created devices, newest first, by createdAt.
     */
    private fun renderRecentDevices(all: List<Device>) {
        val recent = all.sortedByDescending { it.createdAt }.take(6)
        llRecentDevices.removeAllViews()
        if (recent.isEmpty()) {
            tvRecentDevicesEmpty.visibility = View.VISIBLE
            return
        }
        tvRecentDevicesEmpty.visibility = View.GONE
        val inflater = LayoutInflater.from(requireContext())
        recent.forEach { d ->
            val row = inflater.inflate(R.layout.widget_home_recent_device, llRecentDevices, false)
            row.findViewById<TextView>(R.id.tv_recent_name).text = d.name
            // Any status outside the three mapped ones gives an empty string, which leaves the
            // status out of the meta line.
            val status = when (d.warrantyStatus()) {
                WarrantyStatus.ACTIVE -> getString(R.string.companion_card_status_active)
                WarrantyStatus.EXPIRING_SOON -> getString(R.string.companion_card_status_warn)
                WarrantyStatus.EXPIRED -> getString(R.string.companion_card_status_asleep)
                else -> ""
            }
            // The separator is added only when both parts are present: room only, status only,
            // both joined, or an empty line.
            val meta = buildString {
                if (d.room.isNotBlank()) append(d.room)
                if (status.isNotBlank()) {
                    if (isNotEmpty()) append(" · ")
                    append(status)
                }
            }
            row.findViewById<TextView>(R.id.tv_recent_meta).text = meta
            row.setOnClickListener {
                (activity as? MainActivity)?.navigateToCompanionAndEdit(d.id)
            }
            llRecentDevices.addView(row)
        }
    }

    /**
     * Devices are indexed by id so each repair's device name is a map lookup; a repair whose
     * device is no longer in the list shows the deleted-device text.
     */
    private fun renderRecentRepairs(repairs: List<Repair>, devices: List<Device>) {
        val deviceMap = devices.associateBy { it.id }
        // At most three repairs, newest created first; every row opens the care tab rather than a
        // specific repair.
        val recent = repairs.sortedByDescending { it.createdAt }.take(3)
        llRecentRepairs.removeAllViews()
        if (recent.isEmpty()) {
            tvRecentRepairsEmpty.visibility = View.VISIBLE
            return
        }
        tvRecentRepairsEmpty.visibility = View.GONE
        val inflater = LayoutInflater.from(requireContext())
        recent.forEach { r ->
            val row = inflater.inflate(R.layout.widget_home_recent_repair, llRecentRepairs, false)
            row.findViewById<TextView>(R.id.tv_repair_date).text = formatDate(r.repairDate)
            row.findViewById<TextView>(R.id.tv_repair_device).text =
                deviceMap[r.deviceId]?.name ?: getString(R.string.care_work_card_device_deleted)
            // Falls back to the repair result when the fault description is blank.
            row.findViewById<TextView>(R.id.tv_repair_fault).text =
                r.faultDesc.ifBlank { r.result }
            row.findViewById<TextView>(R.id.tv_repair_cost).text =
                getString(R.string.home_insight_spend_fmt, r.cost)
            row.setOnClickListener {
                (activity as? MainActivity)?.navigateToCareTab()
            }
            llRecentRepairs.addView(row)
        }
    }

    /**
     * warrantyOk receives the ACTIVE count from refresh, so it matches the in-use stat tile.
     */
    private fun renderInsights(
        all: List<Device>,
        warrantyOk: Int,
        expiringSoon: Int
    ) {
        insightTotalVal.text = all.size.toString()
        insightWarrantyVal.text = warrantyOk.toString()
        // Negative prices are left out of the total; prices 100, -1 and 50 sum to 150.
        val spend = all.filter { it.price >= 0 }.sumOf { it.price }
        insightSpendVal.text = getString(R.string.home_insight_spend_fmt, spend)
        insightExpiringVal.text = expiringSoon.toString()
    }

    /**
     * Counts devices per non-blank category, largest first; devices with a blank category do not
     * appear in the bar or the summary.
     */
    private fun renderCategoryBar(all: List<Device>) {
        val counts = all.filter { it.category.isNotBlank() }
            .groupingBy { it.category }
            .eachCount()
            .toList()
            .sortedByDescending { it.second }
        // The bar is cleared before the empty check, so with no categories it ends up empty and
        // only the summary text changes.
        llCategoryBar.removeAllViews()
        if (counts.isEmpty()) {
            tvCategorySummary.text = getString(R.string.home_category_summary_empty)
            return
        }
        val total = counts.sumOf { it.second }.coerceAtLeast(1)
        val colors = listOf(
            requireContext().getColor(R.color.primary),
            requireContext().getColor(R.color.secondary),
            requireContext().getColor(R.color.primary_light),
            requireContext().getColor(R.color.bubble_ok),
            requireContext().getColor(R.color.bubble_warn)
        )
        // Only the five largest categories get a segment, each weighted by its share of the total;
        // 3 phones and 1 laptop give weights 0.75 and 0.25. Taking five against five colors means
        // each segment gets its own color.
        counts.take(5).forEachIndexed { index, (_, count) ->
            val segment = View(requireContext())
            val weight = count.toFloat() / total
            segment.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight)
            segment.background = GradientDrawable().apply {
                setColor(colors[index % colors.size])
                // 4 dp corner radius converted to pixels with the screen density.
                cornerRadius = resources.displayMetrics.density * 4f
            }
            llCategoryBar.addView(segment)
        }
        // Summary gives the number of distinct categories and the top three as name plus count,
        // joined with the Chinese list comma.
        val topNames = counts.take(3).joinToString("、") { "${it.first} ${it.second}台" }
        tvCategorySummary.text = getString(R.string.home_category_summary_fmt, counts.size, topNames)
    }

    /**
     * Rooms are de-duplicated and sorted in natural string order, so the same room on several
     * devices gets one chip.
     */
    private fun renderRoomChips(all: List<Device>) {
        val rooms = all.map { it.room }.filter { it.isNotBlank() }.distinct().sorted()
        llRoomChips.removeAllViews()
        if (rooms.isEmpty()) {
            tvRoomsEmpty.visibility = View.VISIBLE
            return
        }
        tvRoomsEmpty.visibility = View.GONE
        val inflater = LayoutInflater.from(requireContext())
        rooms.forEach { room ->
            val chip = inflater.inflate(R.layout.widget_filter_chip, llRoomChips, false) as TextView
            chip.text = room
            chip.setBackgroundResource(R.drawable.bg_chip_brand)
            chip.setTextColor(resources.getColor(R.color.text_primary, null))
            // Each chip opens the device list filtered by that chip's room.
            chip.setOnClickListener {
                (activity as? MainActivity)?.navigateToCompanionWithRoom(room)
            }
            llRoomChips.addView(chip)
        }
    }

    /**
     * A blank string shows a dash; a string that cannot be parsed, including a null parse caught
     * through the !!, is shown unchanged.
     */
    private fun formatDate(dateStr: String): String {
        return try {
            if (dateStr.isBlank()) return "—"
            displayFmt.format(dateFmt.parse(dateStr)!!)
        } catch (_: Exception) {
            dateStr
        }
    }

    /**
     * Negative days are overdue and show as a positive number, so -3 shows 3; 0 is today; positive
     * values count days ahead.
     */
    private fun daysLabel(days: Int): String = when {
        days < 0 -> getString(R.string.home_event_overdue_fmt, -days)
        days == 0 -> getString(R.string.home_event_today)
        else -> getString(R.string.home_event_in_days_fmt, days)
    }
}
