/*
 * Counts devices per risk bucket through WarrantyRiskBucket.matches. The three ranges don't
 * overlap, so no device is counted twice, and devices without a day count are in none.
 */
package com.zalraren.warrantydoc.data.model

object WarrantyRiskStats {
    fun countWithin30(devices: List<Device>): Int =
        devices.count { WarrantyRiskBucket.WITHIN_30.matches(it) }

    fun countWithin90(devices: List<Device>): Int =
        devices.count { WarrantyRiskBucket.WITHIN_90.matches(it) }

    fun countExpired(devices: List<Device>): Int =
        devices.count { WarrantyRiskBucket.EXPIRED.matches(it) }
}
