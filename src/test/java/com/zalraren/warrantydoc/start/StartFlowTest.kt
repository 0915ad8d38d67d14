/*
 * Walks the start of the app through SplashActivity, the consent dialog, OnboardingActivity's
 * pages and the hand-off to MainActivity. Each test reads navigation with startedBy and stored
 * progress from PrivacyPrefs and OnboardingPrefs. The first two tests run with nothing stored, so
 * the splash asks for consent. The last test marks consent and onboarding done before launching,
 * which sends the splash down its countdown path instead.
 */
package com.zalraren.warrantydoc.start

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.ui.main.MainActivity
import com.zalraren.warrantydoc.ui.onboarding.OnboardingActivity
import com.zalraren.warrantydoc.ui.splash.SplashActivity
import com.zalraren.warrantydoc.ui.webview.WebViewActivity
import com.zalraren.warrantydoc.util.OnboardingPrefs
import com.zalraren.warrantydoc.util.PrivacyPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {

    /**
     * Runs the work due on the paused main looper without moving its clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each call takes the next started intent off the queue, so repeated calls move through starts
     * in order; it returns null when there are none.
     */
    private fun startedBy(activity: android.app.Activity) = shadowOf(activity).nextStartedActivity

    @Test
    fun firstLaunchAsksConsentThenOnboarding() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        // The skip label stays hidden while consent is still being asked.
        assertEquals(View.GONE, splash.findViewById<View>(R.id.tv_skip).visibility)

        dialog.findViewById<View>(R.id.tv_user_agreement).performClick()
        // The link opens a page titled by extra_title, while the splash and the dialog stay in
        // place.
        assertEquals("用户协议", startedBy(splash).getStringExtra("extra_title"))
        dialog.findViewById<View>(R.id.tv_privacy_policy).performClick()
        val link = startedBy(splash)
        assertEquals(WebViewActivity::class.java.name, link.component?.className)
        assertEquals("隐私政策", link.getStringExtra("extra_title"))

        val agree = dialog.findViewById<Button>(R.id.btn_agree)
        // Agree stays disabled until the checkbox is ticked.
        assertFalse(agree.isEnabled)
        dialog.findViewById<View>(R.id.cb_agree).performClick()
        assertTrue(agree.isEnabled)
        agree.performClick()
        idle()
        assertTrue(PrivacyPrefs.isAgreed())
        // Onboarding has not been completed, so agreeing leads to it rather than to MainActivity.
        assertEquals(OnboardingActivity::class.java.name, startedBy(splash).component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun disagreeClosesTheApp() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_disagree).performClick()
        idle()
        assertTrue(splash.isFinishing)
        // Disagreeing finishes the splash without storing consent.
        assertFalse(PrivacyPrefs.isAgreed())
    }

    @Test
    fun onboardingPagesNextAndStart() {
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager2>(R.id.onboard_pager)
        val next = activity.findViewById<Button>(R.id.btn_onboard_next)
        @Suppress("UNCHECKED_CAST")
        val adapter = pager.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        assertEquals(3, adapter.itemCount)
        // Builds a page with the pager's inner RecyclerView, child 0, as its parent. Binding
        // position 1, which is zero-based, shows the one-based step label "2 / 3".
        val page = adapter.createViewHolder(pager.getChildAt(0) as RecyclerView, 0)
        adapter.bindViewHolder(page, 1)
        assertEquals("2 / 3", page.itemView.findViewById<TextView>(R.id.tv_onboard_step).text.toString())
        assertEquals("保修到期，提前知道", page.itemView.findViewById<TextView>(R.id.tv_onboard_title).text.toString())

        assertEquals("下一步", next.text.toString())
        next.performClick()
        idle()
        assertEquals(1, pager.currentItem)
        next.performClick()
        idle()
        assertEquals(2, pager.currentItem)
        assertEquals("开始使用", next.text.toString())
        // Reaching the last page is not enough; completion is stored only by the click on the
        // start label.
        assertFalse(OnboardingPrefs.isCompleted())
        next.performClick()
        assertTrue(OnboardingPrefs.isCompleted())
        assertEquals(MainActivity::class.java.name, startedBy(activity).component?.className)
        assertTrue(activity.isFinishing)

        // Skip, from the first page, goes straight to MainActivity.
        val skipped = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        skipped.findViewById<View>(R.id.btn_onboard_skip).performClick()
        assertEquals(MainActivity::class.java.name, startedBy(skipped).component?.className)
    }

    @Test
    fun laterLaunchCountsDownOrSkipsToMain() {
        // With both flags set, the splash shows the countdown instead of the dialog.
        PrivacyPrefs.markAgreed()
        OnboardingPrefs.markCompleted()
        val waited = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val skip = waited.findViewById<TextView>(R.id.tv_skip)
        idle()
        assertEquals(View.VISIBLE, skip.visibility)
        assertTrue(skip.text.startsWith("跳过 "))
        // Nothing starts before the countdown runs out.
        assertEquals(null, startedBy(waited))
        // Moving the main looper's clock 3 seconds ahead lets the countdown run out and start
        // MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(MainActivity::class.java.name, startedBy(waited).component?.className)

        val skipped = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Tapping skip starts MainActivity at once, with no clock movement.
        skipped.findViewById<View>(R.id.tv_skip).performClick()
        assertEquals(MainActivity::class.java.name, startedBy(skipped).component?.className)
        assertTrue(skipped.isFinishing)
    }
}
