/*
 * Shows Device records as RecyclerView rows. submitList replaces the whole list and redraws every
 * row. Each row shows an icon, a badge chosen from the warranty status, a brand/model line, a room
 * and warranty line, and an optional note. Tapping a row passes its Device to onEdit.
 */
package com.zalraren.warrantydoc.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.data.model.Device
import com.zalraren.warrantydoc.data.model.WarrantyStatus
import com.zalraren.warrantydoc.util.ApplianceIconResolver

/**
 * 设备行卡片：左图标 + 名称/品牌型号 + 房间/保修截止 + 备注 + 右侧状态标签。
 * 卡片点击 → 传 Device 给 [onEdit]。
 */
class CompanionAdapter(
    private val onEdit: (Device) -> Unit,
    private val onCare: (Device) -> Unit,
    private val onDelete: (Device) -> Unit
) : RecyclerView.Adapter<CompanionAdapter.ViewHolder>() {

    private val list = mutableListOf<Device>()

    /**
     * Returns null instead of throwing for positions outside the list, such as -1 or list.size.
     */
    fun getDeviceAt(position: Int): Device? = list.getOrNull(position)

    /**
     * Copies the elements into the adapter's own list, so later changes to newList are not seen
     * until it is submitted again. notifyDataSetChanged rebinds every visible row, with no
     * per-item diff.
     */
    fun submitList(newList: List<Device>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.widget_companion_compact_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount(): Int = list.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val ctx = itemView.context

        /**
         * Every field is set on each bind, so a recycled row keeps nothing from the device it
         * showed before.
         */
        fun bind(device: Device) {
            val ivIcon = itemView.findViewById<ImageView>(R.id.iv_appliance_icon)
            val tvName = itemView.findViewById<TextView>(R.id.tv_row_name)
            val tvBrandModel = itemView.findViewById<TextView>(R.id.tv_row_brand_model)
            val tvMeta = itemView.findViewById<TextView>(R.id.tv_row_meta)
            val tvStatus = itemView.findViewById<TextView>(R.id.tv_row_status)
            val tvNote = itemView.findViewById<TextView>(R.id.tv_row_note)

            ApplianceIconResolver.bindIcon(ivIcon, device)

            // Only ACTIVE and EXPIRING_SOON get their own badge; every other status gets the
            // asleep background and label. All three badges use white text.
            val (badgeBg, badgeFg, statusLabelRes) = when (device.warrantyStatus()) {
                WarrantyStatus.ACTIVE -> Triple(
                    R.drawable.bg_bubble_status_active,
                    R.color.white,
                    R.string.companion_card_status_active
                )
                WarrantyStatus.EXPIRING_SOON -> Triple(
                    R.drawable.bg_bubble_status_warn,
                    R.color.white,
                    R.string.companion_card_status_warn
                )
                else -> Triple(
                    R.drawable.bg_bubble_status_asleep,
                    R.color.white,
                    R.string.companion_card_status_asleep
                )
            }
            tvStatus.setBackgroundResource(badgeBg)
            tvStatus.setTextColor(ctx.getColor(badgeFg))
            tvStatus.text = ctx.getString(statusLabelRes)

            tvName.text = device.name

            // A space is added only when both brand and model are present, so "Acme" and "X1" give
            // "Acme X1". If both are blank the category is shown, and if that is blank too, a
            // dash.
            val bm = buildString {
                if (device.brand.isNotBlank()) append(device.brand)
                if (device.model.isNotBlank()) {
                    if (isNotEmpty()) append(" ")
                    append(device.model)
                }
            }.ifBlank { device.category.ifBlank { "—" } }
            tvBrandModel.text = bm

            val end = device.warrantyEndDate()
            val meta = buildString {
                if (device.room.isNotBlank()) append(device.room)
                // With a room set, the formatted expiry text follows the room after " · ", with
                // leading dots and spaces trimmed. With a blank room, everything built so far is
                // cleared and the line becomes the fixed prefix plus the end date. With no end
                // date, only the room is shown.
                if (end.isNotBlank()) {
                    if (isNotEmpty()) append(" · ")
                    append(
                        ctx.getString(
                            R.string.care_companion_row_expiry_fmt,
                            device.room,
                            end
                        ).trimStart('·', ' ')
                    )
                    if (device.room.isBlank()) {
                        clear()
                        append("保修至 ").append(end)
                    }
                }
            }
            tvMeta.text = meta

            if (device.note.isNotBlank()) {
                tvNote.text = device.note
                tvNote.visibility = View.VISIBLE
            } else {
                tvNote.visibility = View.GONE
            }

            // The listener is set again on each bind, so it captures the device now shown rather
            // than the one a recycled view held.
            itemView.setOnClickListener { onEdit(device) }
        }
    }
}
