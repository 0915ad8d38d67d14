/*
 * Builds a plain-text report of every device and repair record, reading both repositories afresh
 * on each call and stamping the current time. The report has three sections. The device archive
 * lists devices in repository order, with a placeholder for each blank field. The expiry section
 * lists only devices that have both an end date and a day count, ordered by end date. The repair
 * ledger shows a total cost, then each record with its device name looked up by id.
 */
package com.zalraren.warrantydoc.util

import com.zalraren.warrantydoc.data.repo.DeviceRepository
import com.zalraren.warrantydoc.data.repo.RepairRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TextExporter {

    /**
     * The formatter is created once, when TextExporter is first used, so it keeps the default
     * locale of that moment.
     */
    private val exportDateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    fun export(): String {
        val devices = DeviceRepository.getAll()
        val repairs = RepairRepository.getAll()
        val sb = StringBuilder()

        sb.append("家电购入本").append("\n")
        sb.append("导出时间：${exportDateFmt.format(Date())}").append("\n")
        sb.append("设备共 ").append(devices.size).append(" 位，")
        sb.append("维修记录 ").append(repairs.size).append(" 笔。").append("\n")
        sb.append("\n")

        // —— 设备档案 ——
        sb.append("=================== 设备档案 ===================").append("\n")
        if (devices.isEmpty()) {
            sb.append("（档案本还是空的，去'老伙计'里添一位吧）").append("\n")
        } else {
            devices.forEachIndexed { index, device ->
                sb.append("【${index + 1}】${device.name.ifBlank { "（未起名）" }}").append("\n")
                sb.append("  品牌：${device.brand.ifBlank { "— " }}").append("\n")
                sb.append("  型号：${device.model.ifBlank { "—" }}").append("\n")
                sb.append("  序列号：${device.serial.ifBlank { "—" }}").append("\n")
                sb.append("  购买日期：${device.purchaseDate.ifBlank { "—" }}").append("\n")
                // A warranty of zero or negative months prints a dash.
                sb.append("  保修期：${if (device.warrantyMonths > 0) "${device.warrantyMonths} 个月" else "—"}").append("\n")
                sb.append("  保修到期：${device.warrantyEndDate().ifBlank { "—" }}").append("\n")
                sb.append("  房间：${device.room.ifBlank { "—" }}").append("\n")
                sb.append("  品类：${device.category.ifBlank { "—" }}").append("\n")
                // Only a negative price prints a dash; zero prints ¥0.00, and 1299.5 prints
                // ¥1299.50.
                sb.append("  购买价：${if (device.price >= 0) String.format(Locale.getDefault(), "¥%.2f", device.price) else "—"}").append("\n")
                sb.append("  上次保养：${device.lastCareDate.ifBlank { "暂无保养记录" }}").append("\n")
                if (device.moodNote.isNotBlank()) {
                    sb.append("  附言：${device.moodNote}").append("\n")
                }
                if (device.note.isNotBlank()) {
                    sb.append("  备注：${device.note}").append("\n")
                }
                sb.append("\n")
            }
        }

        // —— 到期提醒 ——
        sb.append("=================== 到期提醒 ===================").append("\n")
        // Devices with a blank end date or a null daysUntilExpiry are dropped. The sort compares
        // end-date strings lexicographically, not as parsed dates.
        val expirings = devices
            .mapNotNull {
                val endDate = it.warrantyEndDate()
                if (endDate.isBlank()) return@mapNotNull null
                val days = it.daysUntilExpiry() ?: return@mapNotNull null
                Triple(it.name.ifBlank { "未命名" }, endDate, days)
            }
            .sortedBy { it.second }
        if (expirings.isEmpty()) {
            sb.append("（还没有需要操心的事）").append("\n")
        } else {
            expirings.forEachIndexed { index, (name, endDate, days) ->
                val tag = when {
                    // days is a Long: -3 gives "已逾期 3 天", 0 gives "今天到期", and 5 gives "5 天后".
                    days < 0 -> "已逾期 ${-days} 天"
                    days == 0L -> "今天到期"
                    else -> "${days} 天后"
                }
                sb.append("[${index + 1}] $endDate  $name  守护期到（$tag）").append("\n")
            }
        }
        sb.append("\n")

        // —— 维修记录 ——
        sb.append("=================== 维修记录 ===================").append("\n")
        if (repairs.isEmpty()) {
            sb.append("（账本是干净的，还没记过一笔）").append("\n")
        } else {
            // 总花销
            val totalCost = repairs.sumOf { it.cost }
            sb.append("累计花销：¥${String.format(Locale.getDefault(), "%.0f", totalCost)}").append("\n")

            repairs.forEachIndexed { index, repair ->
                val device = DeviceRepository.findById(repair.deviceId)
                val deviceName = device?.name ?: "已删除的设备"
                sb.append("【${index + 1}】为 $deviceName 维修").append("\n")
                sb.append("  那天：${repair.repairDate}").append("\n")
                sb.append("  花了：¥${String.format(Locale.getDefault(), "%.0f", repair.cost)}").append("\n")
                sb.append("  故障：${repair.faultDesc.ifBlank { "—" }}").append("\n")
                sb.append("  结果：${repair.result.ifBlank { "—" }}").append("\n")
                sb.append("  服务商：${repair.serviceProvider.ifBlank { "自己上的手" }}").append("\n")
                sb.append("  状态：${repair.statusDisplay()}").append("\n")
                sb.append("\n")
            }
        }

        return sb.toString()
    }
}
