package com.zalraren.warrantydoc

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.zalraren.warrantydoc.stubs.backend.BackendStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start command (`-Dtest=StartApp`), not one of the tests: starts App, then the
 * manifest's launcher activity, on the Robolectric host and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<App>()
        println("== account backend stand-in at ${BackendStandIn.connect(app)}")
        // The launch intent comes from the package manager, so the activity the manifest marks as
        // launcher is the one started.
        val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        // Runs the main-looper work queued during start-up, so the printed screen is the settled
        // one.
        shadowOf(Looper.getMainLooper()).idle()

        println("== ${launcher.simpleName}")
        printTexts(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== dialog")
            printTexts(it.window!!.decorView)
        }
    }

    private fun printTexts(view: View) {
        // An invisible or gone view ends the walk for its whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) {
            // CompoundButton is tested before Button because it is a Button subclass; checkable
            // buttons print as [x] or [ ].
            val kind = when (view) {
                is CompoundButton -> "[${if (view.isChecked) "x" else " "}] "
                is Button -> "[${if (view.isEnabled) "button" else "button, disabled"}] "
                else -> ""
            }
            println(kind + view.text)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
