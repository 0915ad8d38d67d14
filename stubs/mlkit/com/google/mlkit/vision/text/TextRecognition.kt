// Stand-in for ML Kit's text recognition API (com.google.mlkit.vision.text), whose on-device engine
// cannot run on the JVM host. Only the classes and members the app calls. process() writes the bitmap
// to a temporary PNG and runs Debian's `tesseract` on it (packages tesseract-ocr, tesseract-ocr-chi-sim)
// on a worker thread; the text it prints is the result, and any failure (no tesseract, a non-zero
// exit, an image that cannot be written) is delivered to the task's failure listeners.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

interface TextRecognizerOptionsInterface {
    /** The stand-in's own member: the `-l` argument given to tesseract. */
    val tesseractLanguages: String
}

class Text internal constructor(val text: String)

interface TextRecognizer : java.io.Closeable {
    fun process(image: InputImage): Task<Text>
    override fun close()
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TesseractTextRecognizer(options)
}

private class TesseractTextRecognizer(private val options: TextRecognizerOptionsInterface) : TextRecognizer {

    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "mlkit-text-stand-in").apply { isDaemon = true } }

    override fun process(image: InputImage): Task<Text> {
        val task = Task<Text>()
        worker.execute {
            try {
                task.finish(Text(runTesseract(image.bitmap)), null)
            } catch (e: Exception) {
                task.finish(null, e)
            }
        }
        return task
    }

    private fun runTesseract(bitmap: Bitmap): String {
        val png = File.createTempFile("mlkit-text", ".png")
        val log = File(png.path + ".log")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "stdout", "-l", options.tesseractLanguages)
                .redirectError(log)
                .start()
            val out = process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val code = process.waitFor()
            if (code != 0) throw IOException("tesseract exited with $code: ${log.readText().trim()}")
            return out
        } finally {
            png.delete()
            log.delete()
        }
    }

    override fun close() {
        worker.shutdown()
    }
}
