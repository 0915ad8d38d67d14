package com.zalraren.warrantydoc.util

// PLACEHOLDER so the module compiles; the OCR helper replaces this file.
object InvoiceTextParser {
    data class ParseResult(
        val note: String = "", val serial: String = "", val purchaseDate: String = "",
        val brand: String = "", val model: String = "", val warrantyMonths: Int = 0
    )
    fun parse(text: String): ParseResult = TODO()
}
