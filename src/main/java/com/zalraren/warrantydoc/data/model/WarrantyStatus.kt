/*
 * Lists four warranty states, with UNKNOWN alongside active, expiring-soon and expired.
 */
package com.zalraren.warrantydoc.data.model

enum class WarrantyStatus {
    ACTIVE,
    EXPIRING_SOON,
    EXPIRED,
    UNKNOWN
}
