/*
 * Runs the OCR fill of the device form end to end: an invoice image is drawn, handed to the
 * companion form as a gallery or camera result, recognised, and the parsed fields applied. The
 * recognise helper walks the click path and then polls until the progress bar hides, because
 * recognition finishes off the main thread and its result reaches the UI only when the looper is
 * drained. The test checks that a field the user already typed is kept, that the empty fields are
 * filled, that a toast lists the recognised fields, and that a blank photo leaves the apply button
 * disabled.
 */
package com.zalraren.warrantydoc.ocr

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.TestData
import com.zalraren.warrantydoc.ui.main.CompanionFragment
import com.zalraren.warrantydoc.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Job 9: OCR fill of the device form; the image goes through tesseract (the ML Kit stand-in). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcrFillTest {

    @Before
    fun setUp() = TestData.reset()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first search that checks each fragment and then its child fragments, since the form
     * need not be a top-level fragment. Returns null if no CompanionFragment is found.
     */
    private fun companion(fm: FragmentManager): CompanionFragment? =
        fm.fragments.firstNotNullOfOrNull { it as? CompanionFragment ?: companion(it.childFragmentManager) }

    @Test
    fun invoiceFromGalleryFillsEmptyFieldsAndBlankPhotoCannotBeApplied() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.tab_care).performClick()
        idle()
        val view = companion(activity.supportFragmentManager)!!.requireView()
        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        view.findViewById<View>(R.id.btn_add_device).performClick()
        idle()
        // A brand typed before recognition; the expected values below keep it while the empty
        // fields take the parsed values.
        view.findViewById<EditText>(R.id.et_brand).setText("格力")

        val lines = listOf("销售发票", "品牌：美的", "型号：KFR-35GW", "序列号：SN20230815A7", "购买日期：2023-08-15", "保修期 2 年")
        // The bitmap is 900 by 520 pixels (80 per line for six lines, plus 40). Each baseline sits
        // at x 40 and y 80, 160 … 480 with 48-pixel text, so the lines do not overlap. Native
        // graphics mode is what makes drawText paint real pixels here.
        val invoice = Bitmap.createBitmap(900, 80 * lines.size + 40, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 48f }
        Canvas(invoice).apply { drawColor(Color.WHITE) }.let { c ->
            lines.forEachIndexed { i, s -> c.drawText(s, 40f, 80f * (i + 1), paint) }
        }
        val file = File(activity.cacheDir, "invoice.png")
        file.outputStream().use { invoice.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val dialog = recognise(activity, view, 0, Intent().setData(Uri.fromFile(file)))
        assertTrue(dialog.findViewById<EditText>(R.id.et_ocr_result).text.contains("保修期 2 年"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        // The 2-year warranty shows as 24 months, and the brand field keeps the typed value even
        // though the image names another brand.
        assertEquals(
            listOf("SN20230815A7", "2023-08-15", "格力", "KFR-35GW", "24"),
            listOf(R.id.et_serial, R.id.tv_purchase_date, R.id.et_brand, R.id.et_model, R.id.et_warranty).map(::text)
        )
        assertTrue(text(R.id.et_note).contains("保修期 2 年"))
        // The toast still names the brand among the recognised fields, in the order serial,
        // purchase date, brand, model, warranty, joined with the Chinese enumeration comma.
        val found = listOf(
            R.string.companion_form_field_serial, R.string.companion_form_field_purchase_date,
            R.string.companion_form_field_brand, R.string.companion_form_field_model,
            R.string.companion_form_field_warranty
        ).joinToString("、") { activity.getString(it) }
        assertEquals(activity.getString(R.string.companion_ocr_parsed_fmt, found), ShadowToast.getTextOfLatestToast())

        // 拍照预览：一张空白照片识别不出文字，「应用」保持不可用
        val blank = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // Item 1 takes the camera path, whose result carries the bitmap itself in the data extra
        // instead of a file address.
        val empty = recognise(activity, view, 1, Intent().putExtra("data", blank))
        assertEquals(activity.getString(R.string.companion_ocr_empty), empty.findViewById<TextView>(R.id.tv_ocr_status).text)
        assertFalse(empty.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
    }

    /** OCR button -> source item -> the picker's or camera's result -> wait for the recognition. */
    private fun recognise(activity: Activity, view: View, item: Int, result: Intent): AlertDialog {
        view.findViewById<View>(R.id.btn_ocr_note).performClick()
        idle()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val progress = dialog.findViewById<View>(R.id.pb_ocr)
        // Polls every 50 ms for at most 60 seconds while the progress bar is visible; on timeout
        // the dialog is returned anyway.
        val deadline = System.currentTimeMillis() + 60_000
        while (progress.visibility == View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idle()
        }
        return dialog
    }
}
