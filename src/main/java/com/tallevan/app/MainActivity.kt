/*
 * Shows OTA progress in a TextView while Ota.prepareAsync runs, then open() swaps in a WebView
 * that loads START_URL and serves /assets/ through Ota.BundleOverlayHandler for the entry
 * Ota.beginLaunch returned. The field launched links open() to its client callbacks: the first
 * finished page confirms an unconfirmed entry, and a main-frame error on one rejects it and runs
 * open() again. A login fragment from the starting or a later intent waits until a page has
 * loaded, then handOver passes it on once.
 */
package com.tallevan.app

import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewAssetLoader

/**
 * 런처. OTA 확인 진행 상황을 보여 준 뒤 번들 웹앱(또는 검증된 오버레이)을 열고,
 * 로그인·결제·개인정보 브리지를 웹에 붙인다.
 */
class MainActivity : AppCompatActivity() {

    lateinit var status: TextView
    lateinit var web: WebView
    private lateinit var billing: Billing
    /**
     * Null when no overlay entry was returned; after confirm it becomes a copy with healthy =
     * true, so later page loads and errors leave the store alone.
     */
    private var launched: OtaStore.Entry? = null
    /** 아직 페이지에 넘기지 못한 로그인 콜백 fragment. */
    private var fragment: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this)
        setContentView(status)
        WebView.setWebContentsDebuggingEnabled(BuildConfig.ENABLE_WEB_DEBUG)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        billing = Billing(this, web)
        // Bridges take effect on the next page load, so all three are added before open() calls
        // loadUrl.
        web.addJavascriptInterface(Auth(this, web), "StarAuth")
        web.addJavascriptInterface(billing, "StarBilling")
        // PrivacyBridge registers its permission launcher, so it is made before the activity starts.
        web.addJavascriptInterface(PrivacyBridge(this, web), "StarPrivacy")
        fragment = Auth.readFragment(intent)
        // open() runs whatever the check's outcome, and only then does the WebView replace the
        // progress text.
        Ota.prepareAsync(this, { p -> status.text = "${p.title}\n${p.detail}\n${p.percent}%" }) { open() }
    }

    /** 가장 새 오버레이를 번들 assets 앞에 두고 웹앱을 연다. */
    private fun open() {
        launched = Ota.beginLaunch(this)
        // Only /assets/ on the loader's default domain is handled; any other request yields null
        // and the WebView fetches it as usual.
        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", Ota.BundleOverlayHandler(this, launched?.dir))
            .build()
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) =
                loader.shouldInterceptRequest(request.url)

            override fun onPageFinished(view: WebView, url: String) {
                launched?.takeIf { !it.healthy }?.let {
                    Ota.confirm(this@MainActivity, it.t)
                    launched = it.copy(healthy = true)
                }
                if (BuildConfig.SHOW_DIAGNOSTICS) DebugConsole.inject(view)
                handOver()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // A main page that never loads from an unconfirmed overlay is rejected, and the
                // app opens again without it.
                val entry = launched ?: return
                // Errors on subresources, or on an entry already confirmed, change nothing.
                if (request.isForMainFrame && !entry.healthy) {
                    Ota.reject(this@MainActivity, entry.t)
                    open()
                }
            }
        }
        setContentView(web)
        web.loadUrl(START_URL)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        fragment = Auth.readFragment(intent) ?: return
        // Before loadUrl the URL is null, so the fragment stays pending for onPageFinished.
        if (web.url != null) handOver()
    }

    private fun handOver() {
        fragment?.let { Auth.applyFragment(web, it) }
        // Cleared after use, so a later page finish does not apply the same fragment again.
        fragment = null
    }

    override fun onDestroy() {
        billing.release()
        super.onDestroy()
    }

    companion object {
        const val START_URL = "https://appassets.androidplatform.net/assets/index.html"
    }
}
