/*
 * Records a part for a device, linked by deviceId. A new part defaults to quantity 1 and not
 * purchased.
 */
package com.zalraren.warrantydoc.data.model

import java.util.UUID

data class SparePart(
    val id: String = UUID.randomUUID().toString(),
    var deviceId: String = "",
    var name: String = "",
    var quantity: Int = 1,
    var note: String = "",
    var purchased: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
