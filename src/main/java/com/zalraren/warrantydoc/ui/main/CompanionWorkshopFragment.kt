/*
 * Shows a two-column grid of tool cards filtered by a category chip, hosts the chosen tool's
 * fragment in a child container below it, and shows a strip with counts of registered and
 * soon-expiring devices. The selected tool id and category are kept consistent: changing the chip
 * filters ALL_TOOLS, keeps or replaces the selected tool, updates the adapter and then calls
 * showTool, which swaps the child fragment and adjusts its view. Both selections are written to
 * the saved state and read back in onViewCreated before the adapter is built. The device observer
 * is registered in onViewCreated and removed in onDestroyView.
 */
package com.zalraren.warrantydoc.ui.main

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.ChipGroup
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.data.repo.DeviceRepository
import com.zalraren.warrantydoc.ui.tools.CalculatorFragment
import com.zalraren.warrantydoc.ui.tools.DepreciationFragment
import com.zalraren.warrantydoc.ui.tools.ElectricityFragment
import com.zalraren.warrantydoc.ui.tools.EnergyTipsFragment
import com.zalraren.warrantydoc.ui.tools.KnowledgeFragment
import com.zalraren.warrantydoc.ui.tools.PhotoEvidenceFragment
import com.zalraren.warrantydoc.ui.tools.SparePartFragment
import com.zalraren.warrantydoc.ui.tools.TroubleshootFragment
import com.zalraren.warrantydoc.ui.tools.WishlistFragment
import com.zalraren.warrantydoc.util.TabDecorBinding

class CompanionWorkshopFragment : Fragment() {

    /**
     * The id strings are what gets written to saved state; fromId returns null for an unknown id,
     * and the restore code then leaves the current category unchanged.
     */
    enum class WorkshopCategory(val id: String) {
        MEASURE("measure"),
        CARE("care"),
        RECORDS("records");

        companion object {
            fun fromId(id: String): WorkshopCategory? = entries.find { it.id == id }
        }
    }

    /**
     * The id is the key used by createToolFragment and by the embedded fragment's tag, so it must
     * match an entry there.
     */
    data class ToolItem(
        val id: String,
        val titleRes: Int,
        val descRes: Int,
        val iconRes: Int,
        val category: WorkshopCategory,
    )

    companion object {
        private const val KEY_SELECTED_TOOL = "workshop_selected_tool"
        private const val KEY_SELECTED_CATEGORY = "workshop_selected_category"

        /**
         * List order sets the card order within a category. Each category has three entries, so
         * the calls to tools.first() below always find an item.
         */
        private val ALL_TOOLS = listOf(
            ToolItem("calc", R.string.tool_calc_title, R.string.tool_calc_desc, R.drawable.ic_tool_calc, WorkshopCategory.MEASURE),
            ToolItem("elec", R.string.tool_elec_title, R.string.tool_elec_desc, R.drawable.ic_tool_elec, WorkshopCategory.MEASURE),
            ToolItem("dep", R.string.tool_dep_title, R.string.tool_dep_desc, R.drawable.ic_tool_dep, WorkshopCategory.MEASURE),
            ToolItem("trouble", R.string.tool_trouble_title, R.string.tool_trouble_desc, R.drawable.ic_tool_trouble, WorkshopCategory.CARE),
            ToolItem("know", R.string.tool_know_title, R.string.tool_know_desc, R.drawable.ic_tool_know, WorkshopCategory.CARE),
            ToolItem("energy", R.string.tool_energy_title, R.string.tool_energy_desc, R.drawable.ic_overview_check, WorkshopCategory.CARE),
            ToolItem("photo", R.string.tool_photo_title, R.string.tool_photo_desc, R.drawable.ic_tool_photo, WorkshopCategory.RECORDS),
            ToolItem("part", R.string.tool_part_title, R.string.tool_part_desc, R.drawable.ic_tool_part, WorkshopCategory.RECORDS),
            ToolItem("wish", R.string.tool_wish_title, R.string.tool_wish_desc, R.drawable.ic_tool_wish, WorkshopCategory.RECORDS),
        )
    }

    /**
     * With the list above, this starts as "calc", the first MEASURE tool.
     */
    private var selectedToolId: String = ALL_TOOLS.first { it.category == WorkshopCategory.MEASURE }.id
    private var selectedCategory: WorkshopCategory = WorkshopCategory.MEASURE

    /**
     * Held in a field so the same lambda instance is passed to both observe and unobserve.
     */
    private val deviceObserver = { refreshRegisterStrip() }

    private lateinit var toolContentHost: View
    private lateinit var rvTools: RecyclerView
    private lateinit var chipGroup: ChipGroup
    private lateinit var cardAdapter: WorkshopToolCardAdapter
    /**
     * Nullable so that refreshRegisterStrip can return early if it runs before this view is
     * assigned.
     */
    private var tvStripRegistered: TextView? = null
    private lateinit var tvStripExpiring: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_companion_workshop, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabDecorBinding.bindTabInset(
            this,
            view,
            R.drawable.bg_tab_companion,
            R.id.tab_promo_companion,
            R.drawable.img_tab_promo_companion,
            R.string.tab_promo_companion_title,
            R.string.tab_promo_companion_subtitle,
        )

        // Both values are restored before the adapter is built, so the first bind already
        // highlights the restored tool.
        if (savedInstanceState != null) {
            savedInstanceState.getString(KEY_SELECTED_TOOL)?.let { selectedToolId = it }
            savedInstanceState.getString(KEY_SELECTED_CATEGORY)
                ?.let { WorkshopCategory.fromId(it) }
                ?.let { selectedCategory = it }
        } else {
            // On a fresh start the category is derived from the tool; for the default "calc" this
            // gives MEASURE.
            ALL_TOOLS.find { it.id == selectedToolId }?.let { selectedCategory = it.category }
        }

        chipGroup = view.findViewById(R.id.chip_group_workshop_category)
        rvTools = view.findViewById(R.id.rv_workshop_tools)
        toolContentHost = view.findViewById(R.id.tool_content_host)

        val strip = view.findViewById<View>(R.id.workshop_register_strip)
        tvStripRegistered = strip.findViewById(R.id.tv_strip_registered_count)
        tvStripExpiring = strip.findViewById(R.id.tv_strip_expiring_count)
        strip.findViewById<TextView>(R.id.btn_strip_open_care).setOnClickListener {
            (activity as? MainActivity)?.navigateToCareTab()
        }

        rvTools.layoutManager = GridLayoutManager(requireContext(), 2)
        // A tap on the card that is already selected is ignored, so the hosted tool is not
        // replaced and keeps its state.
        cardAdapter = WorkshopToolCardAdapter(selectedToolId) { tool ->
            if (tool.id == selectedToolId) return@WorkshopToolCardAdapter
            selectedToolId = tool.id
            cardAdapter.setSelected(selectedToolId)
            showTool(tool, animate = true)
        }
        rvTools.adapter = cardAdapter

        // Runs before the listener is attached, so checking the chip from code does not trigger
        // the category-change path.
        syncChipSelection()
        chipGroup.setOnCheckedStateChangeListener { _, checkedIds ->
            if (checkedIds.isEmpty()) return@setOnCheckedStateChangeListener
            val category = chipIdToCategory(checkedIds.first()) ?: return@setOnCheckedStateChangeListener
            if (category == selectedCategory) return@setOnCheckedStateChangeListener
            selectedCategory = category
            val tools = toolsInCategory(category)
            // The current tool is kept if it belongs to the new category, otherwise the first tool
            // is used. For example, going from MEASURE with "dep" to CARE selects "trouble".
            if (tools.none { it.id == selectedToolId }) {
                selectedToolId = tools.first().id
            }
            cardAdapter.submit(tools, selectedToolId)
            val selected = tools.first { it.id == selectedToolId }
            cardAdapter.setSelected(selectedToolId)
            showTool(selected, animate = true)
            scrollToSelectedTool()
        }

        // Not animated, so after recreation showTool can keep the restored fragment whose tag
        // already matches.
        refreshToolList(animateContent = false)
        // Registers the observer first, then fills the strip once from the current data, since
        // observing alone may not deliver an initial value.
        DeviceRepository.observe(deviceObserver)
        refreshRegisterStrip()
    }

    override fun onDestroyView() {
        // Unregistered here so the observer does not outlive the views it writes to.
        DeviceRepository.unobserve(deviceObserver)
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys are read back in onViewCreated when the fragment is recreated.
        outState.putString(KEY_SELECTED_TOOL, selectedToolId)
        outState.putString(KEY_SELECTED_CATEGORY, selectedCategory.id)
    }

    /**
     * Any other chip id maps to null, and the listener then ignores the change.
     */
    private fun chipIdToCategory(chipId: Int): WorkshopCategory? = when (chipId) {
        R.id.chip_workshop_measure -> WorkshopCategory.MEASURE
        R.id.chip_workshop_care -> WorkshopCategory.CARE
        R.id.chip_workshop_records -> WorkshopCategory.RECORDS
        else -> null
    }

    private fun syncChipSelection() {
        val chipId = when (selectedCategory) {
            WorkshopCategory.MEASURE -> R.id.chip_workshop_measure
            WorkshopCategory.CARE -> R.id.chip_workshop_care
            WorkshopCategory.RECORDS -> R.id.chip_workshop_records
        }
        // Checking the chip fires the group's checked-state listener if one is attached.
        chipGroup.check(chipId)
    }

    private fun toolsInCategory(category: WorkshopCategory): List<ToolItem> =
        ALL_TOOLS.filter { it.category == category }

    private fun refreshToolList(animateContent: Boolean) {
        val tools = toolsInCategory(selectedCategory)
        // Uses the same fallback as the chip listener, so a saved tool id that does not fit the
        // restored category falls back to that category's first tool.
        if (tools.none { it.id == selectedToolId }) {
            selectedToolId = tools.first().id
        }
        cardAdapter.submit(tools, selectedToolId)
        val selected = tools.first { it.id == selectedToolId }
        showTool(selected, animateContent)
        scrollToSelectedTool()
    }

    private fun scrollToSelectedTool() {
        // indexOf returns -1 when the id is not in the current list, in which case no scroll
        // happens.
        val index = cardAdapter.indexOf(selectedToolId)
        if (index >= 0) rvTools.smoothScrollToPosition(index)
    }

    private fun refreshRegisterStrip() {
        val tvRegistered = tvStripRegistered ?: return
        val devices = DeviceRepository.getAll()
        val total = devices.size
        // A device counts only when it has an expiry and 1 to 30 days remain. For example, 30
        // counts, while 31, 0, a negative value or null do not.
        val expiring = devices.count { device ->
            val days = device.daysUntilExpiry() ?: return@count false
            days in 1..30
        }
        // Both counts use the same format string.
        tvRegistered.text = getString(R.string.workshop_strip_count_fmt, total)
        tvStripExpiring.text = getString(R.string.workshop_strip_count_fmt, expiring)
    }

    private fun showTool(tool: ToolItem, animate: Boolean) {
        // An id with no matching fragment leaves the current content and alpha untouched.
        val fragment = createToolFragment(tool.id) ?: return
        // The tag carries the tool id, and the non-animated branch compares it with the hosted
        // fragment's tag.
        val tag = "workshop_embed_${tool.id}"
        if (animate) {
            // The host fades out over 80 ms, the fragment is swapped in the end action, then the
            // host fades back in over 150 ms.
            toolContentHost.animate()
                .alpha(0f)
                .setDuration(80)
                .withEndAction {
                    childFragmentManager.beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        .replace(R.id.tool_content_host, fragment, tag)
                        .commit()
                    // Runs the replace at once so the new fragment is attached before the posted
                    // tuning looks it up.
                    childFragmentManager.executePendingTransactions()
                    toolContentHost.post { tuneEmbeddedToolView() }
                    // Alpha is reset to 0 so the fade-in always starts from fully transparent.
                    toolContentHost.alpha = 0f
                    toolContentHost.animate().alpha(1f).setDuration(150).start()
                }
                .start()
        } else {
            // After a recreation the host already holds this tool, restored with its state and
            // any pending result (a camera photo), so it is kept rather than replaced.
            if (childFragmentManager.findFragmentById(R.id.tool_content_host)?.tag != tag) {
                childFragmentManager.beginTransaction()
                    .replace(R.id.tool_content_host, fragment, tag)
                    .commit()
                childFragmentManager.executePendingTransactions()
            }
            // Posted so the tuning runs on a later pass of the main thread, after the fragment's
            // view is in place.
            toolContentHost.post { tuneEmbeddedToolView() }
            toolContentHost.alpha = 1f
        }
    }

    private fun tuneEmbeddedToolView() {
        // Does nothing if the host has no fragment, or if that fragment has no view.
        val toolView = childFragmentManager.findFragmentById(R.id.tool_content_host)?.view ?: return
        // Removes inner scrolling so the embedded tool lays out at its full content height inside
        // this page.
        flattenNestedScrollViews(toolView)
        // Both lookups are optional, so tools without a back button or header title are left
        // unchanged.
        toolView.findViewById<View>(R.id.btn_back)?.visibility = View.GONE
        // getDimension returns pixels, which is why the unit passed is COMPLEX_UNIT_PX.
        toolView.findViewById<TextView>(R.id.tv_header_title)?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.workshop_embed_tool_title_sp),
        )
    }

    /**
     * Walks the whole view tree depth-first, so scroll views nested inside other scroll views are
     * also changed.
     */
    private fun flattenNestedScrollViews(view: View) {
        if (view is NestedScrollView) {
            view.isNestedScrollingEnabled = false
            view.overScrollMode = View.OVER_SCROLL_NEVER
            view.isFillViewport = false
            // If the view has no layout params yet, they stay null.
            view.layoutParams = view.layoutParams?.apply {
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                flattenNestedScrollViews(view.getChildAt(i))
            }
        }
    }

    /**
     * The keys must match the ids in ALL_TOOLS; any other id gives null, and showTool then does
     * nothing.
     */
    private fun createToolFragment(id: String): Fragment? = when (id) {
        "calc" -> CalculatorFragment()
        "elec" -> ElectricityFragment()
        "dep" -> DepreciationFragment()
        "wish" -> WishlistFragment()
        "trouble" -> TroubleshootFragment()
        "know" -> KnowledgeFragment()
        "part" -> SparePartFragment()
        "photo" -> PhotoEvidenceFragment()
        "energy" -> EnergyTipsFragment()
        else -> null
    }

    private class WorkshopToolCardAdapter(
        private var selectedId: String,
        private val onClick: (ToolItem) -> Unit,
    ) : RecyclerView.Adapter<WorkshopToolCardAdapter.VH>() {

        private var items: List<ToolItem> = emptyList()

        /**
         * Selection rule: keep the given id if the list contains it, else use the list's first id,
         * and for an empty list keep the previous id. For example, passing "calc" with the CARE
         * list selects "trouble".
         */
        fun submit(list: List<ToolItem>, selected: String? = null) {
            items = list
            selectedId = when {
                selected != null && list.any { it.id == selected } -> selected
                list.isNotEmpty() -> list.first().id
                else -> selectedId
            }
            // Every card is rebound so the highlight moves along with the data.
            notifyDataSetChanged()
        }

        fun setSelected(id: String) {
            selectedId = id
            notifyDataSetChanged()
        }

        /**
         * Returns -1 when the id is absent.
         */
        fun indexOf(id: String): Int = items.indexOfFirst { it.id == id }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_workshop_tool_card, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            // A card is highlighted only when its id equals selectedId.
            holder.bind(items[position], items[position].id == selectedId, onClick)
        }

        override fun getItemCount(): Int = items.size

        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val root: LinearLayout = itemView.findViewById(R.id.root_tool_card)
            private val icon: ImageView = itemView.findViewById(R.id.iv_tool_icon)
            private val title: TextView = itemView.findViewById(R.id.tv_tool_title)
            private val desc: TextView = itemView.findViewById(R.id.tv_tool_desc)

            fun bind(tool: ToolItem, selected: Boolean, onClick: (ToolItem) -> Unit) {
                val context = itemView.context
                title.text = context.getString(tool.titleRes)
                desc.text = context.getString(tool.descRes)
                icon.setImageDrawable(ContextCompat.getDrawable(context, tool.iconRes))
                root.setBackgroundResource(
                    if (selected) R.drawable.bg_workshop_card_selected else R.drawable.bg_workshop_card,
                )
                // The listener is set again on each bind, so a recycled card always reports the
                // tool it currently shows.
                itemView.setOnClickListener { onClick(tool) }
            }
        }
    }
}
