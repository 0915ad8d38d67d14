/*
 * Shows the user's wishlist items from WishlistRepository in a list and lets them add, edit and
 * delete items. Writes never redraw the list directly: onViewCreated registers dataObserver with
 * the repository and removes it in onDestroyView, and refresh rereads getAll to either show the
 * empty label or hand the list to WishAdapter. The add and edit form is a dialog built in code
 * that reads name, budget, priority and note and then calls add or update. WishAdapter turns each
 * row tap into that dialog and each delete button tap into a repository delete.
 */
package com.zalraren.warrantydoc.ui.tools

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.data.model.WishlistItem
import com.zalraren.warrantydoc.data.repo.WishlistRepository

class WishlistFragment : Fragment() {

    private lateinit var rvItems: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var fabAdd: FloatingActionButton
    private lateinit var adapter: WishAdapter

    /**
     * Kept in a field so the same lambda object goes to both observe and unobserve; a new lambda
     * at each call would be a different object.
     */
    private val dataObserver: () -> Unit = { refresh() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tool_wishlist, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.btn_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        view.findViewById<TextView>(R.id.tv_header_title)?.text = getString(R.string.wish_title)
        view.findViewById<TextView>(R.id.tv_header_subtitle)?.text = getString(R.string.wish_subtitle)

        rvItems = view.findViewById(R.id.rv_items)
        tvEmpty = view.findViewById(R.id.tv_empty)
        fabAdd = view.findViewById(R.id.fab_add)

        // Delete only removes by id and shows a toast; the visible list changes only when the
        // repository calls dataObserver.
        adapter = WishAdapter(
            onClick = { item -> showEditDialog(item) },
            onDelete = { item ->
                WishlistRepository.delete(item.id)
                Toast.makeText(requireContext(), R.string.wish_toast_deleted, Toast.LENGTH_SHORT).show()
            }
        )
        rvItems.layoutManager = LinearLayoutManager(requireContext())
        rvItems.adapter = adapter

        fabAdd.setOnClickListener { showEditDialog(null) }

        // Registering before the first refresh means no repository change is missed between the
        // initial load and later updates.
        WishlistRepository.observe(dataObserver)
        refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // refresh uses the view fields of this view instance, so the callback is removed before
        // those views are discarded.
        WishlistRepository.unobserve(dataObserver)
    }

    private fun refresh() {
        val list = WishlistRepository.getAll()
        // The empty branch does not call submitList, so the adapter keeps its old rows while
        // hidden; the next non-empty list replaces them all.
        if (list.isEmpty()) {
            tvEmpty.visibility = View.VISIBLE
            rvItems.visibility = View.GONE
        } else {
            tvEmpty.visibility = View.GONE
            rvItems.visibility = View.VISIBLE
            adapter.submitList(list)
        }
    }

    private fun showEditDialog(existing: WishlistItem?) {
        val ctx = requireContext()
        // Converts 16dp to pixels, e.g. a density of 2.75 gives 44.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
        }

        val etName = EditText(ctx).apply {
            hint = ctx.getString(R.string.wish_field_name)
            setText(existing?.name ?: "")
        }

        val etBudget = EditText(ctx).apply {
            hint = ctx.getString(R.string.wish_field_budget)
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            // A negative budget means none and shows as an empty field, so a stored -1.0 opens
            // blank rather than as "-1.0".
            setText(if (existing != null && existing.budget >= 0) existing.budget.toString() else "")
        }

        // Priority codes: 1 = high, 2 = mid (default), 3 = low
        val rgPriority = RadioGroup(ctx).apply {
            orientation = RadioGroup.HORIZONTAL
            val rbHigh = RadioButton(ctx).apply {
                id = View.generateViewId()
                text = ctx.getString(R.string.wish_priority_high)
                // With no existing item, or a stored priority of 2, only mid is checked; a stored
                // value outside 1 to 3 leaves all three unchecked.
                isChecked = (existing?.priority ?: 2) == 1
            }
            val rbMid = RadioButton(ctx).apply {
                id = View.generateViewId()
                text = ctx.getString(R.string.wish_priority_mid)
                isChecked = (existing?.priority ?: 2) == 2
            }
            val rbLow = RadioButton(ctx).apply {
                id = View.generateViewId()
                text = ctx.getString(R.string.wish_priority_low)
                isChecked = (existing?.priority ?: 2) == 3
            }
            addView(rbHigh)
            addView(rbMid)
            addView(rbLow)
        }

        val etNote = EditText(ctx).apply {
            hint = ctx.getString(R.string.wish_field_note)
            setText(existing?.note ?: "")
        }

        layout.addView(TextView(ctx).apply { text = ctx.getString(R.string.wish_field_name) })
        layout.addView(etName)
        layout.addView(TextView(ctx).apply { text = ctx.getString(R.string.wish_field_budget); setPadding(0, pad, 0, 0) })
        layout.addView(etBudget)
        layout.addView(TextView(ctx).apply { text = ctx.getString(R.string.wish_field_priority); setPadding(0, pad, 0, 0) })
        layout.addView(rgPriority)
        layout.addView(TextView(ctx).apply { text = ctx.getString(R.string.wish_field_note); setPadding(0, pad, 0, 0) })
        layout.addView(etNote)

        AlertDialog.Builder(ctx)
            .setTitle(if (existing == null) R.string.wish_dialog_title_add else R.string.wish_dialog_title_edit)
            .setView(layout)
            .setPositiveButton(R.string.common_save) { _, _ ->
                val name = etName.text.toString().trim()
                // AlertDialog dismisses after this listener returns, so a blank name closes the
                // dialog with only the toast and saves nothing.
                if (name.isBlank()) {
                    Toast.makeText(ctx, R.string.wish_toast_name_required, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // -1 marks an item without a budget
                val budget = etBudget.text.toString().toDoubleOrNull() ?: -1.0
                // Buttons are matched by child position, 0 for high and 2 for low; no selection
                // (id -1) or mid falls to 2. An empty or non-numeric budget such as "abc" became
                // -1.0 above, while "12.5" stays 12.5.
                val priority = when (rgPriority.checkedRadioButtonId) {
                    rgPriority.getChildAt(0).id -> 1
                    rgPriority.getChildAt(2).id -> 3
                    else -> 2
                }
                val note = etNote.text.toString().trim()

                if (existing != null) {
                    // copy keeps the existing id and any other fields, so update targets the same
                    // stored item.
                    WishlistRepository.update(existing.copy(name = name, budget = budget, priority = priority, note = note))
                } else {
                    WishlistRepository.add(WishlistItem(name = name, budget = budget, priority = priority, note = note))
                }
                Toast.makeText(ctx, R.string.wish_toast_saved, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * Holds a plain list that submitList replaces whole; the two callbacks are passed to every
     * row.
     */
    private class WishAdapter(
        private val onClick: (WishlistItem) -> Unit,
        private val onDelete: (WishlistItem) -> Unit
    ) : RecyclerView.Adapter<WishAdapter.VH>() {

        private var items = listOf<WishlistItem>()

        fun submitList(list: List<WishlistItem>) {
            items = list
            // Rebinds every row, because the new list is not compared with the old one.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_wish, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])

        override fun getItemCount() = items.size

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(item: WishlistItem) {
                itemView.findViewById<TextView>(R.id.tv_name).text = item.name
                // Unknown priority values display as mid, matching the value the dialog saves when
                // nothing is selected.
                val priorityText = when (item.priority) {
                    1 -> itemView.context.getString(R.string.wish_priority_high)
                    2 -> itemView.context.getString(R.string.wish_priority_mid)
                    3 -> itemView.context.getString(R.string.wish_priority_low)
                    else -> itemView.context.getString(R.string.wish_priority_mid)
                }
                // toInt truncates, so 129.99 shows as "¥129  ·  ", and a budget of 0 still shows
                // "¥0" because the check is >= 0.
                val budgetStr = if (item.budget >= 0) "¥${item.budget.toInt()}  ·  " else ""
                val noteStr = if (!item.note.isNullOrBlank()) "  ·  ${item.note}" else ""
                itemView.findViewById<TextView>(R.id.tv_sub).text = "$budgetStr$priorityText$noteStr"
                // Listeners are set again on every bind, so a recycled row reports the item it
                // currently shows.
                itemView.setOnClickListener { onClick(item) }
                itemView.findViewById<TextView>(R.id.btn_delete).setOnClickListener { onDelete(item) }
            }
        }
    }
}
