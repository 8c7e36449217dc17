/*
 * Runs the OTA path against a local OtaServer whose address reaches the app through the
 * ota.baselines property, which startApp leaves alone when set. An index.html written to a temp
 * folder is served as overlay 1001 to check a download confirmed after a finished page, one
 * rejected after a main-frame error, and broken downloads that must fall back leaving no v*,
 * staging* or .zip files. The last two tests drive OtaStore directly on hand-made v<t> folders.
 */
package com.tallevan.app

import android.webkit.WebResourceError
import android.webkit.WebViewClient.ERROR_UNKNOWN
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ota.OtaServer

@RunWith(RobolectricTestRunner::class)
class OtaTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val web = Files.createTempDirectory("web").also { Files.writeString(it.resolve("index.html"), "<h1>새 학습</h1>") }
    private lateinit var server: OtaServer

    @Before fun startServer() {
        server = OtaServer(1000, 1001, 0)
        System.setProperty("ota.baselines", server.baselines())
    }

    @After fun stopServer() {
        server.stop()
        // Cleared so that later tests in the same JVM fall back to the closed port startApp sets.
        System.clearProperty("ota.baselines")
    }

    @Test fun startFetchesTheNewerOverlayAndConfirmsItOncePageLoads() {
        server.serve(OtaServer.overlay(web, 1001))
        val activity = startApp().get()
        assertTrue(activity.status.text.startsWith("업데이트 완료!"))
        val ready = File(activity.filesDir, "v1001")
        assertTrue(File(ready, "index.html").isFile && File(ready, ".ok").isFile)
        assertEquals("<h1>새 학습</h1>", activity.served(MainActivity.START_URL))
        // The overlay stays unconfirmed until a page reports it has finished.
        assertFalse(Ota.store(activity).entries().single().healthy)
        activity.pageFinished()
        assertTrue(Ota.store(activity).entries().single().healthy)
    }

    @Test fun anOverlayWhosePageFailsIsRejectedAndTheBundledAppOpens() {
        server.serve(OtaServer.overlay(web, 1001))
        val activity = startApp().get()
        val failed = object : WebResourceError() {
            override fun getErrorCode() = ERROR_UNKNOWN
            override fun getDescription() = "net::ERR_FAILED"
        }
        // A main-frame error on the unconfirmed overlay rejects it and reopens, so the bundled
        // page is served.
        shadowOf(activity.web).webViewClient.onReceivedError(activity.web, request(MainActivity.START_URL), failed)
        assertTrue(Ota.store(activity).rejected(1001))
        assertTrue(activity.served(MainActivity.START_URL)!!.contains("<h1>별까지 수학</h1>"))
    }

    @Test fun aBrokenDownloadFallsBackAndKeepsNothing() {
        val overlay = OtaServer.overlay(web, 1001)
        val broken = listOf(
            { server.serve(overlay); server.version = server.version.replace(Regex("\"sha256\":\"\\w+\""), "\"sha256\":\"${"0".repeat(64)}\"") },
            { server.serve(overlay + ("../escape.html" to byteArrayOf(1))) },
            { server.serve(overlay + ("unlisted.js" to byteArrayOf(1))) },
        )
        for (serve in broken) {
            serve()
            var outcome: Ota.Outcome? = null
            // Called directly so the outcome itself can be awaited and checked.
            Ota.prepareAsync(app, {}) { outcome = it }
            idleUntil { outcome != null }
            assertEquals(Ota.Outcome.FALLBACK, outcome)
            assertEquals(listOf<String>(), app.filesDir.list()!!.filter { it.startsWith("v") || it.startsWith("staging") })
            assertEquals(listOf<String>(), app.cacheDir.list()!!.filter { it.endsWith(".zip") })
        }
    }

    /**
     * Makes folder v<t> with a .ok marker, and also a .healthy marker when healthy is true.
     */
    private fun ready(root: File, t: Long, healthy: Boolean = false) = File(root, "v$t").run {
        mkdirs()
        File(this, ".ok").writeText("""{"t":$t,"baked":1000}""")
        if (healthy) File(this, ".healthy").writeText("1000:$t")
    }

    @Test fun storeRejectsAnOverlayOnItsThirdUnconfirmedStart() {
        val root = Files.createTempDirectory("ota").toFile()
        val store = OtaStore(root, 1000, 1000)
        ready(root, 1001, healthy = true)
        ready(root, 1002)
        // Three begin() calls give 1002, 1002, then 1001: the unconfirmed 1002 is picked twice,
        // then rejected on the third start in favour of the healthy 1001.
        assertEquals(listOf(1002L, 1002L, 1001L), List(3) { store.begin()!!.t })
        assertTrue(store.rejected(1002))
    }

    @Test fun confirmKeepsNewerOnesAndTheNewestHealthyOlderOne() {
        val root = Files.createTempDirectory("ota").toFile()
        for (t in 1001L..1004L) ready(root, t, healthy = t < 1003)
        assertTrue(OtaStore(root, 1000, 1000).confirm(1003))
        // Confirming 1003 keeps the newer 1004 and the newest healthy older one, 1002, and deletes
        // 1001.
        assertEquals(listOf("v1002", "v1003", "v1004"), root.list()!!.sorted())
    }
}
