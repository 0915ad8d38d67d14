/*
 * Shows the spare-part list from SparePartRepository in a RecyclerView and lets the user add, edit
 * and delete parts. onViewCreated wires the views, registers refresh as a repository observer and
 * draws the list once. The observer is removed again in onDestroyView. Row taps and the add button
 * open one dialog, built in code, which writes through SparePartRepository.add or update. The
 * delete button calls SparePartRepository.delete. None of these edits call refresh directly; the
 * list redraws only through the registered observer.
 */
package com.zalraren.warrantydoc.ui.tools

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.data.model.SparePart
import com.zalraren.warrantydoc.data.repo.DeviceRepository
import com.zalraren.warrantydoc.data.repo.SparePartRepository

class SparePartFragment : Fragment() {

    private lateinit var rvParts: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var fabAdd: FloatingActionButton
    private lateinit var adapter: PartsAdapter

    /**
     * Held in a field so that observe and unobserve receive the same lambda instance; a fresh
     * lambda at each call would be a different object.
     */
    private val dataObserver: () -> Unit = { refresh() }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_tool_sparepart, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.btn_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // 设置统一头部
        view.findViewById<TextView>(R.id.tv_header_title)?.text = getString(R.string.part_title)
        view.findViewById<TextView>(R.id.tv_header_subtitle)?.text = getString(R.string.part_subtitle)

        rvParts = view.findViewById(R.id.rv_parts)
        tvEmpty = view.findViewById(R.id.tv_empty)
        fabAdd = view.findViewById(R.id.fab_add)

        // Neither callback touches the adapter. After a delete, the row changes only when the
        // repository calls dataObserver.
        adapter = PartsAdapter(
            onClick = { showEditDialog(it) },
            onDelete = { p ->
                SparePartRepository.delete(p.id)
                Toast.makeText(requireContext(), R.string.part_toast_deleted, Toast.LENGTH_SHORT).show()
            }
        )
        rvParts.layoutManager = LinearLayoutManager(requireContext())
        rvParts.adapter = adapter

        fabAdd.setOnClickListener { showEditDialog(null) }

        // The observer is registered before the first refresh. The direct call then draws data
        // that already exists without waiting for a change.
        SparePartRepository.observe(dataObserver)
        refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removed here because refresh writes to tvEmpty, rvParts and adapter, which belong to the
        // view being torn down.
        SparePartRepository.unobserve(dataObserver)
    }

    /**
     * Swaps between the empty label and the list depending on whether the repository returns any
     * items.
     */
    private fun refresh() {
        val list = SparePartRepository.getAll()
        if (list.isEmpty()) {
            tvEmpty.visibility = View.VISIBLE
            rvParts.visibility = View.GONE
        } else {
            tvEmpty.visibility = View.GONE
            rvParts.visibility = View.VISIBLE
            adapter.submitList(list)
        }
    }

    private fun showEditDialog(existing: SparePart?) {
        val ctx = requireContext()
        val devices = DeviceRepository.getAll()
        // Converts 16 dp to pixels. For example, a density of 2.0 gives 32 px, used for the
        // container padding and the spacing above each label.
        val pad = (16 * resources.displayMetrics.density).toInt()

        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
        }

        // 设备选择（"--" 占位表示无设备）
        val deviceNames = mutableListOf("--").apply { addAll(devices.map { it.name }) }
        val deviceSpinner = Spinner(ctx).apply {
            adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, deviceNames)
        }
        if (existing != null) {
            val idx = devices.indexOfFirst { it.id == existing.deviceId }
            // If the part's deviceId matches no current device, the spinner stays on "--". Saving
            // then stores an empty deviceId.
            if (idx >= 0) deviceSpinner.setSelection(idx + 1)
        }
        val etName = EditText(ctx).apply {
            hint = context.getString(R.string.part_field_name)
            setText(existing?.name ?: "")
        }
        val etQty = EditText(ctx).apply {
            hint = context.getString(R.string.part_field_qty)
            inputType = InputType.TYPE_CLASS_NUMBER
            // A new part starts with quantity 1.
            setText((existing?.quantity ?: 1).toString())
        }
        val etNote = EditText(ctx).apply {
            hint = context.getString(R.string.part_field_note)
            setText(existing?.note ?: "")
        }
        val cbPurchased = CheckBox(ctx).apply {
            text = context.getString(R.string.part_field_purchased)
            isChecked = existing?.purchased ?: false
        }

        container.addView(TextView(ctx).apply { text = context.getString(R.string.part_field_device) })
        container.addView(deviceSpinner)
        container.addView(TextView(ctx).apply { text = context.getString(R.string.part_field_name); setPadding(0, pad, 0, 0) })
        container.addView(etName)
        container.addView(TextView(ctx).apply { text = context.getString(R.string.part_field_qty); setPadding(0, pad, 0, 0) })
        container.addView(etQty)
        container.addView(TextView(ctx).apply { text = context.getString(R.string.part_field_note); setPadding(0, pad, 0, 0) })
        container.addView(etNote)
        container.addView(cbPurchased)

        AlertDialog.Builder(ctx)
            .setTitle(if (existing == null) R.string.part_dialog_title_add else R.string.part_dialog_title_edit)
            .setView(container)
            .setPositiveButton(R.string.common_save) { _, _ ->
                val name = etName.text.toString().trim()
                // Returning skips only the save. The standard AlertDialog button still closes the
                // dialog, so the typed values are lost.
                if (name.isBlank()) {
                    Toast.makeText(ctx, R.string.part_toast_name_required, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                val selIdx = deviceSpinner.selectedItemPosition
                // Undoes the one-position shift. For example, selIdx 3 maps to devices[2], and
                // selIdx 0 maps to "".
                val deviceId = if (selIdx > 0) devices[selIdx - 1].id else ""
                // Empty text or text that does not fit in an Int, such as "99999999999", makes
                // toIntOrNull return null, so quantity falls back to 1.
                val qty = etQty.text.toString().toIntOrNull() ?: 1
                // copy keeps the existing part's id and every field not listed here. Only the
                // values edited in the dialog change.
                if (existing != null) {
                    SparePartRepository.update(
                        existing.copy(
                            deviceId = deviceId,
                            name = name,
                            quantity = qty,
                            note = etNote.text.toString().trim(),
                            purchased = cbPurchased.isChecked
                        )
                    )
                } else {
                    SparePartRepository.add(
                        SparePart(
                            deviceId = deviceId,
                            name = name,
                            quantity = qty,
                            note = etNote.text.toString().trim(),
                            purchased = cbPurchased.isChecked
                        )
                    )
                }
                Toast.makeText(ctx, R.string.part_toast_saved, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * Holds a whole list and replaces it on each submitList; there is no per-item diffing.
     */
    private class PartsAdapter(
        private val onClick: (SparePart) -> Unit,
        private val onDelete: (SparePart) -> Unit
    ) : RecyclerView.Adapter<PartsAdapter.VH>() {
        private var items: List<SparePart> = emptyList()

        fun submitList(list: List<SparePart>) {
            items = list
            // Redraws every row, because the adapter does not track which items changed.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_part, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])
        override fun getItemCount(): Int = items.size

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(p: SparePart) {
                itemView.findViewById<TextView>(R.id.tv_name).text = p.name
                // The device is looked up on every bind, so a renamed device shows its current
                // name. An empty or unknown deviceId yields null, and that segment is left out.
                val devName = DeviceRepository.findById(p.deviceId)?.name
                val sub = buildString {
                    // For example, quantity 3, device "Router" and note "spare" give "×3  ·
                    // Router  ·  spare". A blank note adds nothing.
                    append("×${p.quantity}")
                    if (devName != null) append("  ·  $devName")
                    if (p.note.isNotBlank()) append("  ·  ${p.note}")
                }
                itemView.findViewById<TextView>(R.id.tv_sub).text = sub
                itemView.findViewById<TextView>(R.id.tv_status).text =
                    if (p.purchased) itemView.context.getString(R.string.part_status_purchased) else itemView.context.getString(R.string.part_status_pending)
                // Listeners are set again on every bind and capture the current item. A recycled
                // row therefore edits or deletes the part it now shows.
                itemView.setOnClickListener { onClick(p) }
                itemView.findViewById<TextView>(R.id.btn_delete).setOnClickListener { onDelete(p) }
            }
        }
    }
}
