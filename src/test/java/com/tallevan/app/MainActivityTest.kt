/*
 * Checks that a started activity loads START_URL with all three bridges, serves the bundled
 * index.html, and injects the diagnostics console after a page finishes exactly when
 * BuildConfig.SHOW_DIAGNOSTICS is set.
 */
package com.tallevan.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startOpensTheBundledAppWithItsBridges() {
        val app = startApp().get()
        val web = shadowOf(app.web)
        assertEquals(MainActivity.START_URL, web.lastLoadedUrl)
        for (name in listOf("StarAuth", "StarBilling", "StarPrivacy")) assertNotNull(name, web.getJavascriptInterface(name))
        assertTrue(app.served(MainActivity.START_URL)!!.contains("<h1>별까지 수학</h1>"))
        // The diagnostics console goes into each finished page only when the build shows diagnostics.
        app.pageFinished()
        // == true turns a null script into false.
        assertEquals(BuildConfig.SHOW_DIAGNOSTICS, app.lastScript()?.contains("__starDebug") == true)
    }
}
