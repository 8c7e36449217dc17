/*
 * Checks the login bridge and the origin rules. The first test calls StarAuth.login and reads the
 * browser intent it starts, then feeds callback intents through onNewIntent and checks the script
 * the page receives. The second checks TrustedWebOrigin.allows on addresses that differ from the
 * server in scheme, host, user info or port.
 */
package com.tallevan.app

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @Test fun loginOpensTheServerAndTheCallbackReachesThePage() {
        val start = startApp()
        val app = start.get()
        val auth = app.bridge<Auth>("StarAuth")
        auth.login("kakao")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://mathapp.example/api/oauth/start?provider=kakao&switch=1&return=app-preview", opened.dataString)
        auth.login("facebook")
        // The provider facebook must start no activity at all.
        assertNull(shadowOf(app).nextStartedActivity)

        val callback = Intent(Intent.ACTION_VIEW, Uri.parse("starmath-preview://oauth#code=a1\"b"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(callback, 0)!!.activityInfo.name)
        // The page is marked finished first, so web.url is set and onNewIntent hands the fragment
        // over at once.
        app.pageFinished()
        start.newIntent(callback)
        idle()
        // The quote in the fragment arrives escaped inside the JavaScript string literal.
        assertEquals("location.hash = \"code=a1\\\"b\"; location.reload();", app.lastScript())
        start.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("starmath-dev://oauth#code=zz")))
        idle()
        // A callback on the starmath-dev scheme must run no new script, so the last one is
        // unchanged.
        assertEquals("location.hash = \"code=a1\\\"b\"; location.reload();", app.lastScript())
    }

    @Test fun trustedOriginRules() {
        val server = "https://mathapp.example/math/"
        assertTrue(TrustedWebOrigin.allows("https://mathapp.example/math/play", server, false))
        // The text before @ is user info, so the host here is not mathapp.example.
        assertFalse(TrustedWebOrigin.allows("https://mathapp.example@attacker.example/math/", server, false))
        assertFalse(TrustedWebOrigin.allows("http://mathapp.example/math/", "http://mathapp.example/math/", false))
        // Plain http passes only when the third argument is true.
        assertTrue(TrustedWebOrigin.allows("http://mathapp.example/math/", "http://mathapp.example/math/", true))
        assertFalse(TrustedWebOrigin.allows("https://mathapp.example:8443/math/", server, false))
        assertFalse(TrustedWebOrigin.allows("https://attacker.example/math/", server, false))
        // START_URL passes even when the server address is empty.
        assertTrue(TrustedWebOrigin.allows(MainActivity.START_URL, "", false))
    }
}
