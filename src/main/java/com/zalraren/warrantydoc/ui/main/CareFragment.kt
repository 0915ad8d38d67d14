/*
 * Drives a care screen with four parts: summary tiles, a warranty-expiry timeline grouped by days
 * left, a repair worklog with its total cost, and a fixed five-step manual guide. onViewCreated
 * binds the views, wires the form listeners and registers one observer with both DeviceRepository
 * and RepairRepository, and onResume triggers the same redraw. renderAll reads both repositories
 * from scratch and rebuilds the summary, timeline and worklog. The inline form keeps its state in
 * editingRepair, formDeviceId and formStatus: a null editingRepair makes submitForm add a new
 * record, and a non-null one makes it update a copy. Saves and deletes only call the repositories
 * and never touch the drawn lists, which are rebuilt by renderAll.
 */
package com.zalraren.warrantydoc.ui.main

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.data.model.Device
import com.zalraren.warrantydoc.data.model.Repair
import com.zalraren.warrantydoc.data.model.WarrantyStatus
import com.zalraren.warrantydoc.data.repo.DeviceRepository
import com.zalraren.warrantydoc.data.repo.RepairRepository
import com.zalraren.warrantydoc.util.ApplianceIconResolver
import com.zalraren.warrantydoc.util.TabDecorBinding
import java.util.Calendar
import java.util.Locale

/**
 * Every lateinit view field is assigned in bindViews, so any method that touches them must run
 * after onViewCreated has called it.
 */
class CareFragment : Fragment() {

    private lateinit var scrollView: NestedScrollView

    private lateinit var tvSummaryExpiringVal: TextView
    private lateinit var tvSummaryExpiringLbl: TextView
    private lateinit var tvSummaryCostVal: TextView
    private lateinit var tvSummaryCostLbl: TextView
    private lateinit var anchorTimeline: View
    private lateinit var anchorWorklog: View

    /**
     * viewTimeline and viewWorklog are the section containers, and renderAll sets both visible on
     * every pass.
     */
    private lateinit var viewTimeline: View

    private lateinit var llTimelineContainer: LinearLayout

    private lateinit var cardTimelineEmpty: View
    private lateinit var viewWorklog: View
    private lateinit var tvTotalCost: TextView
    private lateinit var llWorklogContainer: LinearLayout
    private lateinit var cardWorklogEmpty: View

    private lateinit var cardWorklogForm: View
    private lateinit var tvWorklogFormTitle: TextView
    private lateinit var btnWorklogFormCollapse: TextView
    private lateinit var tvDevicePicker: TextView
    private lateinit var tvRepairDate: TextView
    private lateinit var etCost: EditText
    private lateinit var etFaultDesc: EditText
    private lateinit var etResult: EditText
    private lateinit var etServiceProvider: EditText
    private lateinit var tvStatusPicker: TextView
    private lateinit var btnCancel: TextView
    private lateinit var btnSave: TextView

    private lateinit var llManualGuide: LinearLayout

    /**
     * Null means the form creates a new Repair; otherwise this is the record that submitForm
     * copies and passes to update. collapseForm and resetFormToCreate clear it.
     */
    private var editingRepair: Repair? = null
    /**
     * An empty string means no device is chosen, and submitForm refuses to save while this is
     * blank.
     */
    private var formDeviceId: String = ""
    /**
     * Kept apart from tvStatusPicker's text: clearForm blanks the label but leaves this value at
     * STATUS_DONE.
     */
    private var formStatus: String = Repair.STATUS_DONE

    /**
     * Kept in a field so the same object registered in onViewCreated is the one handed to
     * unobserve in onDestroyView.
     */
    private val renderObserver: () -> Unit = { renderAll() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_care, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyStatusBarInset(view)
        TabDecorBinding.bindTabInset(
            this,
            view,
            R.drawable.bg_tab_care,
            R.id.tab_promo_care,
            R.drawable.img_tab_promo_care,
            R.string.tab_promo_care_title,
            R.string.tab_promo_care_subtitle,
        )
        // bindViews must come before setupFormListeners, because the listeners are attached to the
        // fields it assigns; the form then starts out hidden.
        bindViews(view)
        setupFormListeners()
        cardWorklogForm.visibility = View.GONE

        // The observers are registered only after the views are bound, because renderAll writes
        // into them.
        DeviceRepository.observe(renderObserver)
        RepairRepository.observe(renderObserver)
        // The guide does not depend on repository data, so it is built once per view here rather
        // than in renderAll.
        renderManualGuide()
    }

    override fun onResume() {
        super.onResume()
        // Redrawing on resume recomputes counts and day offsets when the tab returns, even if no
        // repository changed in between.
        renderAll()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the observers added in onViewCreated so a destroyed view is no longer redrawn.
        DeviceRepository.unobserve(renderObserver)
        RepairRepository.unobserve(renderObserver)
    }

    private fun applyStatusBarInset(root: View) {
        // Replaces only the top padding with the system-bar inset and keeps the other three
        // paddings. The insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            v.setPadding(v.paddingLeft, top, v.paddingRight, v.paddingBottom)
            insets
        }
        // Asks for a fresh inset dispatch so the listener runs even if insets were already
        // delivered before it was set.
        ViewCompat.requestApplyInsets(root)
    }

    private fun bindViews(view: View) {
        scrollView = view.findViewById(R.id.scroll_view)
        // summary_expiring and summary_repair_cost contain the same inner ids, so each value and
        // label view is looked up inside its own container to tell them apart.
        tvSummaryExpiringVal = view.findViewById<View>(R.id.summary_expiring)
            .findViewById<TextView>(R.id.tv_summary_value)
        tvSummaryExpiringLbl = view.findViewById<View>(R.id.summary_expiring)
            .findViewById<TextView>(R.id.tv_summary_label)
        tvSummaryCostVal = view.findViewById<View>(R.id.summary_repair_cost)
            .findViewById<TextView>(R.id.tv_summary_value)
        tvSummaryCostLbl = view.findViewById<View>(R.id.summary_repair_cost)
            .findViewById<TextView>(R.id.tv_summary_label)
        tvSummaryExpiringLbl.setText(R.string.care_summary_expiring_label)
        tvSummaryCostLbl.setText(R.string.care_summary_repair_cost_label)
        anchorTimeline = view.findViewById(R.id.anchor_section_timeline)
        anchorWorklog = view.findViewById(R.id.anchor_section_worklog)

        // Tapping a summary tile scrolls to the top offset of that section's anchor view.
        view.findViewById<View>(R.id.summary_expiring).setOnClickListener {
            scrollView.smoothScrollTo(0, anchorTimeline.top)
        }
        view.findViewById<View>(R.id.summary_repair_cost).setOnClickListener {
            scrollView.smoothScrollTo(0, anchorWorklog.top)
        }

        viewTimeline = view.findViewById(R.id.view_timeline)
        llTimelineContainer = view.findViewById(R.id.ll_timeline_container)
        cardTimelineEmpty = view.findViewById(R.id.card_timeline_empty)

        viewWorklog = view.findViewById(R.id.view_worklog)
        tvTotalCost = view.findViewById(R.id.tv_total_cost)
        llWorklogContainer = view.findViewById(R.id.ll_worklog_container)
        cardWorklogEmpty = view.findViewById(R.id.card_worklog_empty)

        cardWorklogForm = view.findViewById(R.id.card_worklog_form)
        tvWorklogFormTitle = view.findViewById(R.id.tv_worklog_form_title)
        btnWorklogFormCollapse = view.findViewById(R.id.btn_worklog_form_collapse)
        tvDevicePicker = view.findViewById(R.id.tv_device_picker)
        tvRepairDate = view.findViewById(R.id.tv_repair_date)
        etCost = view.findViewById(R.id.et_cost)
        etFaultDesc = view.findViewById(R.id.et_fault_desc)
        etResult = view.findViewById(R.id.et_result)
        etServiceProvider = view.findViewById(R.id.et_service_provider)
        tvStatusPicker = view.findViewById(R.id.tv_status_picker)
        btnCancel = view.findViewById(R.id.btn_cancel)
        btnSave = view.findViewById(R.id.btn_save)

        // The add button always opens a fresh create form and discards any edit in progress.
        view.findViewById<TextView>(R.id.btn_add_worklog).setOnClickListener {
            resetFormToCreate()
        }

        llManualGuide = view.findViewById(R.id.ll_manual_guide)
    }

    private fun renderManualGuide() {
        // Each pair is one step's title and body string resource, in display order.
        val steps = listOf(
            R.string.care_manual_step_1_title to R.string.care_manual_step_1_body,
            R.string.care_manual_step_2_title to R.string.care_manual_step_2_body,
            R.string.care_manual_step_3_title to R.string.care_manual_step_3_body,
            R.string.care_manual_step_4_title to R.string.care_manual_step_4_body,
            R.string.care_manual_step_5_title to R.string.care_manual_step_5_body,
        )
        // Clears existing rows first, so a repeated call does not stack a second copy of the
        // guide.
        llManualGuide.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        steps.forEachIndexed { index, (titleRes, bodyRes) ->
            val row = inflater.inflate(R.layout.widget_care_manual_item, llManualGuide, false)
            row.findViewById<TextView>(R.id.tv_manual_step_title).setText(titleRes)
            row.findViewById<TextView>(R.id.tv_manual_step_body).setText(bodyRes)
            val line = row.findViewById<View>(R.id.view_timeline_line)
            // Only the last step hides its connector line: with five steps lastIndex is 4, so
            // indices 0 to 3 show the line and index 4 hides it.
            line.visibility = if (index < steps.lastIndex) View.VISIBLE else View.GONE
            llManualGuide.addView(row)
        }
    }

    private fun setupFormListeners() {
        btnWorklogFormCollapse.setOnClickListener { collapseForm() }
        tvDevicePicker.setOnClickListener { showDevicePicker() }
        tvRepairDate.setOnClickListener { showDatePicker() }
        tvStatusPicker.setOnClickListener { showStatusPicker() }
        // Cancel behaves like collapse: it hides the card and drops the edit target but leaves the
        // field contents, which the next open overwrites.
        btnCancel.setOnClickListener { collapseForm() }
        btnSave.setOnClickListener { submitForm() }
    }

    private fun collapseForm() {
        cardWorklogForm.visibility = View.GONE
        editingRepair = null
    }

    /**
     * Clears the form and then prefills it. If there are no devices, firstOrNull skips the device
     * step, so formDeviceId stays empty and the field keeps its hint colour until a device is
     * picked.
     */
    private fun resetFormToCreate() {
        editingRepair = null
        tvWorklogFormTitle.text = getString(R.string.care_form_title_new)
        clearForm()
        cardWorklogForm.visibility = View.VISIBLE
        DeviceRepository.getAll().firstOrNull()?.let {
            formDeviceId = it.id
            tvDevicePicker.text = it.name
            tvDevicePicker.setTextColor(resources.getColor(R.color.text_primary, null))
        }
        // A new entry's date defaults to today in the same yyyy-MM-dd form the picker writes.
        setDateField(today())
        formStatus = Repair.STATUS_DONE
        tvStatusPicker.text = Repair.STATUS_DONE
        tvStatusPicker.setTextColor(resources.getColor(R.color.text_primary, null))
    }

    private fun clearForm() {
        formDeviceId = ""
        formStatus = Repair.STATUS_DONE
        tvDevicePicker.text = ""
        tvDevicePicker.setTextColor(resources.getColor(R.color.text_hint, null))
        tvRepairDate.text = ""
        tvRepairDate.setTextColor(resources.getColor(R.color.text_hint, null))
        etCost.setText("")
        etFaultDesc.setText("")
        etResult.setText("")
        etServiceProvider.setText("")
        tvStatusPicker.text = ""
        tvStatusPicker.setTextColor(resources.getColor(R.color.text_hint, null))
    }

    private fun showDevicePicker() {
        // If the device list is empty, a toast replaces the dialog and the form state is left
        // unchanged.
        val devices = DeviceRepository.getAll()
        if (devices.isEmpty()) {
            Toast.makeText(requireContext(), R.string.care_form_toast_device_required, Toast.LENGTH_SHORT).show()
            return
        }
        // The names keep the repository's order, so the tapped index `which` maps straight back
        // into devices.
        val names = devices.map { it.name }.toTypedArray()
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.care_form_picker_device_title)
            .setItems(names) { _, which ->
                formDeviceId = devices[which].id
                tvDevicePicker.text = devices[which].name
                tvDevicePicker.setTextColor(resources.getColor(R.color.text_primary, null))
            }
            .show()
    }

    private fun showDatePicker() {
        val cal = Calendar.getInstance()
        // The dialog opens on the current date, not on the field's value. Its month is zero-based,
        // so a picked month index of 2 with day 5 is written as "-03-05".
        DatePickerDialog(requireContext(), { _, y, m, d ->
            setDateField(String.format(Locale.getDefault(), "%04d-%02d-%02d", y, m + 1, d))
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun setDateField(date: String) {
        tvRepairDate.text = date
        tvRepairDate.setTextColor(resources.getColor(R.color.text_primary, null))
    }

    private fun showStatusPicker() {
        // The picker lists the raw strings from Repair.STATUSES, and the chosen string is stored
        // as-is in formStatus.
        val statuses = Repair.STATUSES.toTypedArray()
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.care_form_picker_status_title)
            .setItems(statuses) { _, which ->
                formStatus = statuses[which]
                tvStatusPicker.text = statuses[which]
                tvStatusPicker.setTextColor(resources.getColor(R.color.text_primary, null))
            }
            .show()
    }

    /**
     * Checks run in this order: a chosen device, a non-blank date, then the device still existing.
     * Any failure shows a toast and returns with the form still open.
     */
    private fun submitForm() {
        if (formDeviceId.isBlank()) {
            Toast.makeText(requireContext(), R.string.care_form_toast_device_pick, Toast.LENGTH_SHORT).show()
            return
        }
        val date = tvRepairDate.text.toString().trim()
        if (date.isBlank()) {
            Toast.makeText(requireContext(), R.string.care_form_toast_date_pick, Toast.LENGTH_SHORT).show()
            return
        }
        // Blank or non-numeric cost text becomes 0.0, so "abc" saves as 0.0 and "120.5" as 120.5.
        val cost = etCost.text.toString().trim().toDoubleOrNull() ?: 0.0

        // The chosen id can point to a device that is gone, for example when editing a repair
        // whose device was deleted; the save is then refused.
        val device = DeviceRepository.findById(formDeviceId)
        if (device == null) {
            Toast.makeText(requireContext(), R.string.care_form_toast_device_required, Toast.LENGTH_SHORT).show()
            return
        }

        val faultDesc = etFaultDesc.text.toString().trim()
        val result = etResult.text.toString().trim()
        val serviceProvider = etServiceProvider.text.toString().trim()

        // copy keeps every field of the edited record that is not listed here, including its id,
        // so update targets the same record. A new Repair takes its constructor defaults for the
        // rest.
        val repair = editingRepair?.copy(
            deviceId = formDeviceId,
            repairDate = date,
            cost = cost,
            faultDesc = faultDesc,
            result = result,
            serviceProvider = serviceProvider,
            status = formStatus,
        ) ?: Repair(
            deviceId = formDeviceId,
            repairDate = date,
            cost = cost,
            faultDesc = faultDesc,
            result = result,
            serviceProvider = serviceProvider,
            status = formStatus,
        )

        // The branch tests editingRepair rather than the built repair, because that field alone
        // records create versus edit mode.
        if (editingRepair != null) {
            RepairRepository.update(repair)
        } else {
            RepairRepository.add(repair)
        }
        Toast.makeText(requireContext(), R.string.care_form_toast_saved, Toast.LENGTH_SHORT).show()
        // After a save the form is hidden and editingRepair is cleared; the lists are left for
        // renderAll to rebuild.
        collapseForm()
    }

    private fun renderAll() {
        val devices = DeviceRepository.getAll()
        // This count uses the device's warrantyStatus, not the day buckets the timeline uses
        // below.
        val expiringCount = devices.count { it.warrantyStatus() == WarrantyStatus.EXPIRING_SOON }
        tvSummaryExpiringVal.text = getString(R.string.care_summary_expiring_fmt, expiringCount)
        val allRepairs = RepairRepository.getAll()
        val totalRepairCost = allRepairs.sumOf { it.cost }
        // A positive total is rounded to whole units, so 1234.6 shows as "¥1235"; a zero or
        // negative sum shows the zero string resource instead.
        tvSummaryCostVal.text = if (totalRepairCost > 0) {
            String.format(Locale.getDefault(), "¥%.0f", totalRepairCost)
        } else {
            getString(R.string.care_total_value_zero)
        }
        // Both sections are forced visible on each pass, and their empty states are handled inside
        // the two render methods.
        viewTimeline.visibility = View.VISIBLE
        viewWorklog.visibility = View.VISIBLE
        renderTimeline()
        renderWorklog()
    }

    private fun renderTimeline() {
        val devices = DeviceRepository.getAll()

        // A device is dropped if it has no warranty end date or daysUntilExpiry returns null.
        // Sorting ascending puts the most overdue first.
        val allEvents = devices.mapNotNull { device ->
            val end = device.warrantyEndDate()
            if (end.isBlank()) return@mapNotNull null
            // Whole days from today: an end date of tomorrow gives 1, today 0 and yesterday -1.
            val daysLeft = device.daysUntilExpiry()?.toInt() ?: return@mapNotNull null
            TimelineItem(device = device, endDate = end, daysLeft = daysLeft)
        }.sortedBy { it.daysLeft }

        // Bucket examples: -3 is overdue, 0 is today, 5 and 7 are week, 8 and 30 are month, and 31
        // is future. groupBy keeps the sorted order inside each bucket.
        val grouped = allEvents.groupBy {
            when {
                it.daysLeft < 0  -> "overdue"
                it.daysLeft == 0 -> "today"
                it.daysLeft <= 7 -> "week"
                it.daysLeft <= 30 -> "month"
                else             -> "future"
            }
        }

        // With no dated devices the container is hidden and the empty card shown; old rows are not
        // cleared because the container is not visible.
        if (allEvents.isEmpty()) {
            llTimelineContainer.visibility = View.GONE
            cardTimelineEmpty.visibility = View.VISIBLE
            return
        }

        llTimelineContainer.visibility = View.VISIBLE
        cardTimelineEmpty.visibility = View.GONE
        // Removes the previous rows before rebuilding, since this runs on every repository change.
        llTimelineContainer.removeAllViews()

        val inflater = LayoutInflater.from(requireContext())
        // Fixes the header order. Buckets with no items are skipped by the continue below, so no
        // empty header is drawn.
        val groupOrder = listOf("overdue", "today", "week", "month", "future")
        val groupLabels = mapOf(
            "overdue" to getString(R.string.care_group_overdue),
            "today" to getString(R.string.care_group_today),
            "week"  to getString(R.string.care_group_week),
            "month" to getString(R.string.care_group_month),
            "future" to getString(R.string.care_group_future),
        )

        for (key in groupOrder) {
            val items = grouped[key] ?: continue
            val header = inflater.inflate(R.layout.widget_care_group_header, llTimelineContainer, false)
            header.findViewById<TextView>(R.id.tv_group_label).text = groupLabels[key]
            llTimelineContainer.addView(header)

            for (item in items) {
                val card = inflater.inflate(R.layout.widget_care_event_timeline, llTimelineContainer, false)

                // The icon is bound only when the card layout contains that view.
                card.findViewById<ImageView>(R.id.iv_event_icon)?.let {
                    ApplianceIconResolver.bindIcon(it, item.device)
                }
                card.findViewById<TextView>(R.id.tv_event_device).text = item.device.name
                card.findViewById<TextView>(R.id.tv_event_date).text = item.endDate

                val daysText = when {
                    // Overdue items show a positive count: a daysLeft of -3 is formatted with 3.
                    item.daysLeft < 0 -> getString(R.string.home_event_overdue_fmt, -item.daysLeft)
                    item.daysLeft == 0 -> getString(R.string.home_event_today)
                    else -> getString(R.string.home_event_in_days_fmt, item.daysLeft)
                }
                card.findViewById<TextView>(R.id.tv_event_days).text = daysText

                card.findViewById<TextView>(R.id.tv_event_type).text = getString(R.string.care_event_warranty_end)

                // Done leads to confirmDone, which deletes the whole device once confirmed.
                card.findViewById<TextView>(R.id.btn_event_done).setOnClickListener {
                    confirmDone(item.device)
                }
                // Opens the device for editing only when the host activity is MainActivity; under
                // any other host the tap does nothing.
                card.findViewById<TextView>(R.id.btn_event_view).setOnClickListener {
                    (activity as? MainActivity)?.navigateToCompanionAndEdit(item.device.id)
                }

                llTimelineContainer.addView(card)
            }
        }
    }

    private fun renderWorklog() {
        val repairs = RepairRepository.getAll()
        val totalCost = repairs.sumOf { it.cost }
        // This total is a bare rounded number without the currency sign, unlike the summary tile,
        // and any non-positive sum shows as "0".
        tvTotalCost.text = if (totalCost > 0) {
            String.format(Locale.getDefault(), "%.0f", totalCost)
        } else {
            "0"
        }

        if (repairs.isEmpty()) {
            llWorklogContainer.visibility = View.GONE
            cardWorklogEmpty.visibility = View.VISIBLE
            return
        }

        llWorklogContainer.visibility = View.VISIBLE
        cardWorklogEmpty.visibility = View.GONE
        llWorklogContainer.removeAllViews()

        val inflater = LayoutInflater.from(requireContext())
        for (repair in repairs) {
            val card = inflater.inflate(R.layout.widget_care_work_log, llWorklogContainer, false)
            // The device may no longer exist: the icon resolver then receives null, and the name
            // falls back to the deleted-device string.
            val device = DeviceRepository.findById(repair.deviceId)

            card.findViewById<ImageView>(R.id.iv_work_icon)?.let {
                ApplianceIconResolver.bindIcon(it, device)
            }
            card.findViewById<TextView>(R.id.tv_work_device).text =
                getString(R.string.care_work_card_device_fmt, device?.name ?: getString(R.string.care_work_card_device_deleted))
            card.findViewById<TextView>(R.id.tv_work_date).text = repair.repairDate
            card.findViewById<TextView>(R.id.tv_work_cost).text =
                String.format(Locale.getDefault(), "¥%.0f", repair.cost)
            // A blank fault description is replaced by the no-result string.
            card.findViewById<TextView>(R.id.tv_work_fault).text =
                repair.faultDesc.ifBlank { getString(R.string.care_work_card_no_result) }
            card.findViewById<TextView>(R.id.tv_work_provider).text =
                if (repair.serviceProvider.isNotBlank()) {
                    getString(R.string.care_work_card_provider_fmt, repair.serviceProvider)
                } else {
                    getString(R.string.care_work_card_no_provider)
                }

            val statusLabel = card.findViewById<TextView>(R.id.tv_work_status)
            statusLabel.text = repair.statusDisplay()
            // The colour is chosen from the stored status, while the text comes from
            // statusDisplay(). Any status other than these two gets the third bubble.
            val statusBg = when (repair.status) {
                Repair.STATUS_DONE -> R.drawable.bg_bubble_status_active
                Repair.STATUS_REPAIRING -> R.drawable.bg_bubble_status_warn
                else -> R.drawable.bg_bubble_status_asleep
            }
            statusLabel.setBackgroundResource(statusBg)

            // Each button captures the repair drawn on its own card, so edit and delete act on
            // that exact record.
            card.findViewById<TextView>(R.id.btn_work_edit).setOnClickListener {
                openEditForm(repair)
            }
            card.findViewById<TextView>(R.id.btn_work_delete).setOnClickListener {
                confirmDelete(repair)
            }

            llWorklogContainer.addView(card)
        }
    }

    /**
     * Fills every field from the repair without calling clearForm. If the device is gone, the
     * picker shows the deleted label but formDeviceId keeps the old id, so submitForm refuses the
     * save until another device is picked.
     */
    private fun openEditForm(repair: Repair) {
        editingRepair = repair
        tvWorklogFormTitle.text = getString(R.string.care_form_title_edit)

        formDeviceId = repair.deviceId
        val device = DeviceRepository.findById(repair.deviceId)
        tvDevicePicker.text = device?.name ?: getString(R.string.care_work_card_device_deleted)
        tvDevicePicker.setTextColor(resources.getColor(R.color.text_primary, null))

        setDateField(repair.repairDate)
        // A zero cost leaves the field empty so the hint shows; 150.0 is shown as "150".
        etCost.setText(if (repair.cost > 0) String.format(Locale.getDefault(), "%.0f", repair.cost) else "")
        etFaultDesc.setText(repair.faultDesc)
        etResult.setText(repair.result)
        etServiceProvider.setText(repair.serviceProvider)
        formStatus = repair.status
        // The picker shows the raw stored status, while the worklog card shows statusDisplay() for
        // the same value.
        tvStatusPicker.text = repair.status
        tvStatusPicker.setTextColor(resources.getColor(R.color.text_primary, null))

        cardWorklogForm.visibility = View.VISIBLE
    }

    /**
     * Holds a device together with its end date and one precomputed daysLeft, so sorting, grouping
     * and the day text all use the same number.
     */
    private data class TimelineItem(
        val device: Device,
        val endDate: String,
        val daysLeft: Int,
    )

    /**
     * Confirming removes the whole device from DeviceRepository, not just the timeline entry; the
     * negative button only closes the dialog.
     */
    private fun confirmDone(device: Device) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.care_done_confirm_title)
            .setMessage(getString(R.string.care_done_confirm_message_fmt, device.name))
            .setPositiveButton(R.string.care_done_confirm_action) { _, _ ->
                DeviceRepository.delete(device.id)
                Toast.makeText(requireContext(), R.string.companion_done_toast, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.companion_dialog_delete_cancel, null)
            .show()
    }

    /**
     * Confirming deletes the repair by its id, and cancelling only closes the dialog.
     */
    private fun confirmDelete(repair: Repair) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.care_dialog_delete_title)
            .setMessage(R.string.care_dialog_delete_message)
            .setPositiveButton(R.string.care_dialog_delete_confirm) { _, _ ->
                RepairRepository.delete(repair.id)
                Toast.makeText(requireContext(), R.string.care_deleted_toast, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.care_dialog_delete_cancel, null)
            .show()
    }

    /**
     * This uses the same yyyy-MM-dd shape as the picker output, so stored dates parse
     * the same way wherever they were entered.
     */
    private fun today(): String {
        // Calendar.MONTH is zero-based, so one is added to give months 01 to 12.
        val cal = Calendar.getInstance()
        return String.format(Locale.getDefault(), "%04d-%02d-%02d",
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
    }

    /** 滚到即将到保区 */
    fun scrollToExpiringSummary() {
        // The host may call this before the view is created or after it is gone; in both cases it
        // returns quietly.
        if (!::scrollView.isInitialized) return
        val target = view?.findViewById<View>(R.id.summary_expiring) ?: return
        // Posting defers the scroll until pending layout has run, so target.top holds a measured
        // position.
        scrollView.post {
            scrollView.smoothScrollTo(0, target.top)
        }
    }
}
