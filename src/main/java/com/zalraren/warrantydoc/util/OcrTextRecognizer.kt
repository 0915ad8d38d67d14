/*
 * Prepares images and reads text from them. loadScaledBitmap decodes a picture from a Uri at
 * reduced size. recognizeText passes a bitmap to an ML Kit client that is created on first use,
 * then reports the text or the error through callbacks.
 */
package com.zalraren.warrantydoc.util

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.IOException

/**
 * 发票 / 保修卡图片的文字识别（ML Kit 中文文字识别，同时识别拉丁字母和数字）。
 *
 * 识别客户端创建一次、反复使用，直到 [close]；之后再识别会重新创建。
 * ML Kit 的 Task 默认在主线程回调，所以 [recognizeText] 的回调都在主线程。
 */
object OcrTextRecognizer {

    /** 送去识别的图片长边上限（像素）：足够看清发票上的小字，又不会占满内存。 */
    private const val MAX_SIDE = 2048

    /**
     * Null until the first recognition, and null again after close.
     */
    private var recognizer: TextRecognizer? = null

    /**
     * 从 Uri 解码图片：先只读尺寸，再按 2 的幂缩小到长边不超过 [MAX_SIDE]。
     * 图片无法解码时抛出 IOException。
     */
    fun loadScaledBitmap(resolver: ContentResolver, uri: Uri): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode fills outWidth and outHeight without building a bitmap.
        resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }

        var sampleSize = 1
        // Doubles until the long side fits: for 6000×4000 the long side steps 6000, 3000, then
        // 1500, so sampleSize ends at 4. If the size could not be read, the sides are -1 and
        // sampleSize stays 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_SIDE) sampleSize *= 2

        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        // The stream is opened a second time because the first decode has already consumed it.
        val bitmap = resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
        return bitmap ?: throw IOException("无法解码图片：$uri")
    }

    /**
     * 识别图片中的文字；成功回调得到全部文字（可能为空串），失败回调得到异常。
     */
    fun recognizeText(bitmap: Bitmap, onSuccess: (String) -> Unit, onFailure: (Exception) -> Unit) {
        // Rotation 0 means the bitmap is treated as already upright.
        client().process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { result -> onSuccess(result.text) }
            .addOnFailureListener { e -> onFailure(e) }
    }

    /** 释放识别客户端。 */
    fun close() {
        recognizer?.close()
        recognizer = null
    }

    private fun client(): TextRecognizer =
        recognizer ?: TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
            .also { recognizer = it }
}
