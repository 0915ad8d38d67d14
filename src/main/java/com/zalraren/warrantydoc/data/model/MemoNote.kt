/*
 * Memo record that can link to a device through deviceId and carries a numeric color tag.
 */
package com.zalraren.warrantydoc.data.model

import java.util.UUID

data class MemoNote(
    val id:        String = UUID.randomUUID().toString(),
    var content:   String = "",
    var colorTag:  Int    = 0,   // 色标
    var deviceId:  String = "",
    val createdAt: Long   = System.currentTimeMillis()
)
