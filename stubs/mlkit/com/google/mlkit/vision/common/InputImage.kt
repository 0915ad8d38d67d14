// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage, which the JVM host does not have.
// Only the member the app calls (fromBitmap); it keeps the bitmap for the text recognition stand-in.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(internal val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
