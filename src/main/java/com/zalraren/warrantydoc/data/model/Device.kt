/*
 * Holds one appliance record and derives its warranty figures. warrantyEndDate adds warrantyMonths
 * to purchaseDate, daysUntilExpiry counts from today's midnight to that end date, and
 * warrantyStatus sorts the day count into buckets. Dates are yyyy-MM-dd strings. A blank or
 * unparsable date, or months not above zero, gives empty text, then null, then UNKNOWN down that
 * chain. A price of -1 means the price is not set.
 */
package com.zalraren.warrantydoc.data.model

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

data class Device(
    val id:               String  = UUID.randomUUID().toString(),
    var name:             String  = "",
    var brand:            String  = "",
    var model:            String  = "",
    var serial:           String  = "",
    var purchaseDate:     String  = "",    // yyyy-MM-dd
    var warrantyMonths:   Int     = 0,
    var room:             String  = "",
    var category:         String  = "",
    var price:            Double  = -1.0,
    var note:             String  = "",
    var moodNote:         String  = "",
    var lastCareDate:     String  = "",   // yyyy-MM-dd
    val createdAt:        Long    = System.currentTimeMillis()
) {
    fun warrantyEndDate(): String {
        if (purchaseDate.isBlank() || warrantyMonths <= 0) return ""
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val cal = Calendar.getInstance()
            cal.time = fmt.parse(purchaseDate)!!
            // Calendar clamps an overflowing month, so 2024-01-31 plus 1 month gives 2024-02-29.
            cal.add(Calendar.MONTH, warrantyMonths)
            fmt.format(cal.time)
        } catch (e: Exception) { "" }
    }

    fun daysUntilExpiry(): Long? {
        val endStr = warrantyEndDate()
        if (endStr.isBlank()) return null
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val endMs = fmt.parse(endStr)!!.time
            // Counted from the start of today, so the day before the end date gives 1; rounded, so
            // a daylight-saving shift of an hour does not lose a day.
            val todayMs = fmt.parse(fmt.format(Date()))!!.time
            Math.round((endMs - todayMs) / (1000.0 * 60 * 60 * 24))
        } catch (e: Exception) { null }
    }

    fun warrantyStatus(): WarrantyStatus {
        val days = daysUntilExpiry() ?: return WarrantyStatus.UNKNOWN
        return when {
            // Worked cases: an end date of today gives 0, which is EXPIRED. A count of 90 is
            // EXPIRING_SOON, and 91 is ACTIVE.
            days <= 0    -> WarrantyStatus.EXPIRED
            days <= 90   -> WarrantyStatus.EXPIRING_SOON
            else         -> WarrantyStatus.ACTIVE
        }
    }

    fun priceText(): String = when {
        price < 0 -> ""
        else      -> String.format(Locale.getDefault(), "%.2f", price)
    }

    /**
     * Unlike priceText's two decimals, this rounds to whole units, so 1299.5 shows as ¥1300. Any
     * negative price shows ¥--.
     */
    fun priceTagText(): String = when {
        price < 0 -> "¥--"
        else      -> String.format(Locale.getDefault(), "¥%.0f", price)
    }
}
