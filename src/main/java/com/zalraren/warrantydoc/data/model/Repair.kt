/*
 * Holds one repair record linked to a device by deviceId. A new record gets a random UUID and the
 * current time, and its status defaults to STATUS_DONE.
 */
package com.zalraren.warrantydoc.data.model

import java.util.UUID

data class Repair(
    val id: String = UUID.randomUUID().toString(),
    var deviceId: String = "",
    var repairDate: String = "",
    var cost: Double = 0.0,
    var faultDesc: String = "",
    var result: String = "",
    var serviceProvider: String = "",
    var status: String = STATUS_DONE,
    val createdAt: Long = System.currentTimeMillis()
) {
    companion object {
        const val STATUS_PENDING = "待处理"
        const val STATUS_REPAIRING = "维修中"
        const val STATUS_DONE = "已完成"
        const val STATUS_CANCELLED = "已取消"

        /**
         * Lists the four statuses in the order pending, repairing, done, cancelled.
         */
        val STATUSES = listOf(STATUS_PENDING, STATUS_REPAIRING, STATUS_DONE, STATUS_CANCELLED)
    }

    /**
     * Maps each stored status constant to a separate display label. Any other string is returned
     * unchanged.
     */
    fun statusDisplay(): String = when (status) {
        STATUS_PENDING -> "排队中"
        STATUS_REPAIRING -> "还在续"
        STATUS_DONE -> "已了结"
        STATUS_CANCELLED -> "算了"
        else -> status
    }
}
