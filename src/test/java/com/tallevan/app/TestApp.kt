/*
 * Helpers shared by the Robolectric tests. startApp sets up MainActivity and idles the main looper
 * until the WebView has loaded an address, which happens only once the OTA check calls open(). The
 * rest play the renderer against the client open() installed, fetch bridges by name and read the
 * last evaluated script.
 */
package com.tallevan.app

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as Android does and idles the main looper until the OTA check has opened the page. */
fun startApp(): ActivityController<MainActivity> {
    // With no -Dota.baselines given, the update check asks a closed port on this machine.
    if (System.getProperty("ota.baselines") == null) System.setProperty("ota.baselines", "http://127.0.0.1:9/")
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // The OTA check runs off the main thread, so setup alone returns before any page is loaded.
    idleUntil { shadowOf(controller.get().web).lastLoadedUrl != null }
    return controller
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleUntil(done: () -> Boolean) {
    // The 10 ms sleep between idles lets background work progress; after 20 s check throws
    // IllegalStateException with "timed out".
    val deadline = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        idle()
        Thread.sleep(10)
    }
}

/** A request as the renderer makes it. */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** The body that the app's WebViewClient serves for this address, or null. */
fun MainActivity.served(url: String): String? =
    shadowOf(web).webViewClient.shouldInterceptRequest(web, request(url))?.data?.readBytes()?.toString(Charsets.UTF_8)

/** Plays the renderer: the main page has finished loading. */
fun MainActivity.pageFinished() = shadowOf(web).webViewClient.onPageFinished(web, MainActivity.START_URL)

@Suppress("UNCHECKED_CAST")
fun <T> MainActivity.bridge(name: String) = shadowOf(web).getJavascriptInterface(name) as T

fun MainActivity.lastScript(): String? = shadowOf(web).lastEvaluatedJavascript

/** The detail of the last event that the app dispatched into the page. */
fun MainActivity.lastEvent() = JSONObject(lastScript()!!.substringAfter("{detail:").removeSuffix("}))"))
