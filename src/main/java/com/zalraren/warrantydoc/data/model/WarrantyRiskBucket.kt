/*
 * Sorts devices into ranges of days left until warranty expiry.
 */
package com.zalraren.warrantydoc.data.model

/** 保修风险分桶：按 [Device.daysUntilExpiry] 的剩余天数划分 */
enum class WarrantyRiskBucket {
    WITHIN_30,
    WITHIN_90,
    EXPIRED,
    ALL;

    fun matches(device: Device): Boolean {
        // A device without a day count matches no bucket, not even ALL.
        val d = device.daysUntilExpiry() ?: return false
        return when (this) {
            WITHIN_30 -> d in 1..30
            WITHIN_90 -> d in 31..90
            // Zero days counts as expired, which is why WITHIN_30 starts at 1.
            EXPIRED -> d <= 0
            ALL -> true
        }
    }
}
