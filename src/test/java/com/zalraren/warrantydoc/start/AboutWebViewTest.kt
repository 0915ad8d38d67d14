/*
 * Checks the about screen's name and version texts, and WebViewActivity. The page started through
 * WebViewActivity.start shows the given title and loads the given address. The back key walks the
 * web history instead of closing the page, and an intent with no address closes the page at once.
 */
package com.zalraren.warrantydoc.start

import android.content.Intent
import android.view.KeyEvent
import android.webkit.WebView
import android.widget.TextView
import com.zalraren.warrantydoc.R
import com.zalraren.warrantydoc.ui.about.AboutAppActivity
import com.zalraren.warrantydoc.ui.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutWebViewTest {

    @Test
    fun aboutShowsNameAndVersion() {
        val about = Robolectric.buildActivity(AboutAppActivity::class.java).setup().get()
        assertEquals("家电保修册", about.findViewById<TextView>(R.id.tv_about_page_app_name).text.toString())
        assertEquals("版本 1.0.0", about.findViewById<TextView>(R.id.tv_about_version_line).text.toString())
        assertEquals("版本号 1", about.findViewById<TextView>(R.id.tv_about_version_code).text.toString())
    }

    @Test
    fun webPageLoadsWithTitleWalksBackAndClosesOnBlankUrl() {
        val about = Robolectric.buildActivity(AboutAppActivity::class.java).setup().get()
        WebViewActivity.start(about, "https://legal.example/agreement/user", "用户协议")
        // The page is built from the intent that start() launched, taken from the about activity's
        // queue of started activities.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(about).nextStartedActivity).setup().get()
        assertEquals("用户协议", page.findViewById<TextView>(R.id.tv_title).text.toString())
        val web = shadowOf(page.findViewById<WebView>(R.id.web_view))
        assertEquals("https://legal.example/agreement/user", web.lastLoadedUrl)
        // Two history entries give the web view a page to go back to, so back calls goBack once
        // and the page stays open.
        web.pushEntryToHistory("https://legal.example/agreement/user")
        web.pushEntryToHistory("https://legal.example/agreement/user#terms")
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, web.goBackInvocations)
        assertFalse(page.isFinishing)

        // An intent without the address extra makes the activity finish during setup.
        val blank = Robolectric.buildActivity(WebViewActivity::class.java, Intent(about, WebViewActivity::class.java)).setup().get()
        assertTrue(blank.isFinishing)
    }
}
