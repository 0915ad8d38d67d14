/*
 * Shows one web page inside the app. start puts a URL and an optional title into the launching
 * Intent. onCreate reads them back, sets the toolbar title and loads the URL into a configured
 * WebView. The chrome client drives a progress bar, the back key steps through page history before
 * leaving, and onDestroy tears the WebView down.
 */
package com.zalraren.warrantydoc.ui.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.zalraren.warrantydoc.R

/**
 * 通用 WebView 内嵌浏览页
 */
class WebViewActivity : AppCompatActivity() {

    /**
     * Both views are assigned in onCreate before the blank-URL exit, so onKeyDown and onDestroy
     * find them set even when the page closes at once.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        progressBar = findViewById(R.id.progress_bar)
        webView = findViewById(R.id.web_view)

        toolbar.setNavigationOnClickListener { finish() }

        // orEmpty turns a missing extra into an empty string, so a missing title shows the default
        // text and a missing URL closes the page.
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()

        tvTitle.text = title.ifEmpty { getString(R.string.webview_default_title) }

        if (url.isBlank()) {
            finish()
            return
        }

        setupWebView()
        webView.loadUrl(url)
    }

    private fun setupWebView() {
        webView.settings.apply {
            @Suppress("SetJavaScriptEnabled")
            javaScriptEnabled = true

            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            allowFileAccess = false
        }

        // A plain WebViewClient keeps clicked links loading inside this WebView instead of handing
        // them to another app.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.progress = newProgress
                // Progress runs from 0 to 100. The bar hides at 100 and shows again once the next
                // load reports a lower value.
                progressBar.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back walks the page history first. It falls through to the default handling, which
        // closes the screen, only when there is no page to return to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // Loading stops and scripts are switched off before the blank page loads, and the view
        // leaves its parent before destroy is called.
        webView.apply {
            stopLoading()
            settings.javaScriptEnabled = false
            loadUrl("about:blank")
            (parent as? ViewGroup)?.removeView(this)
            destroy()
        }
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_TITLE = "extra_title"

        fun start(context: Context, url: String, title: String = "") {
            context.startActivity(
                Intent(context, WebViewActivity::class.java).apply {
                    putExtra(EXTRA_URL, url)
                    putExtra(EXTRA_TITLE, title)
                }
            )
        }
    }
}
