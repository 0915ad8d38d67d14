package com.zalraren.warrantydoc.util

import android.content.ContentResolver
import android.graphics.Bitmap
import android.net.Uri

// PLACEHOLDER so the module compiles; the OCR helper replaces this file.
object OcrTextRecognizer {
    fun loadScaledBitmap(resolver: ContentResolver, uri: Uri): Bitmap = TODO()
    fun recognizeText(bitmap: Bitmap, onSuccess: (String) -> Unit, onFailure: (Exception) -> Unit) { TODO() }
    fun close() {}
}
