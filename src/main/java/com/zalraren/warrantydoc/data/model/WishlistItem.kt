/*
 * Holds a named wish-list entry with a budget, priority and note. The budget defaults to -1.0 and
 * the priority to 2.
 */
package com.zalraren.warrantydoc.data.model

import java.util.UUID

data class WishlistItem(
    val id: String = UUID.randomUUID().toString(),
    var name: String = "",
    var budget: Double = -1.0,
    var priority: Int = 2,
    var note: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
