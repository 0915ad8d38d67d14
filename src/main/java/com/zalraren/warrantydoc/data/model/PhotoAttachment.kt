/*
 * Photo record that ties an image uri to a device. Its type is meant to hold one of the four
 * companion constants, and a new record defaults to TYPE_OTHER.
 */
package com.zalraren.warrantydoc.data.model

import java.util.UUID

data class PhotoAttachment(
    val id:        String = UUID.randomUUID().toString(),
    var deviceId:  String = "",
    var type:      String = TYPE_OTHER,   // TYPE_NAMEPLATE/INVOICE/WARRANTY/OTHER
    var uri:       String = "",
    val createdAt: Long   = System.currentTimeMillis()
) {
    companion object {
        const val TYPE_NAMEPLATE = "nameplate"
        const val TYPE_INVOICE   = "invoice"
        const val TYPE_WARRANTY  = "warranty"
        const val TYPE_OTHER     = "other"
    }
}
