/*
 * Exercises StarPrivacy and the push path through a running activity, reading results from
 * status() JSON and the last event dispatched into the page. ask() compares ShadowDialog's latest
 * dialog before and after configure, so null means no consent dialog appeared, and agree() clicks
 * its positive button. The tests cover analytics on and off, notices shown only while
 * notifications are on and allowed, requests that are dropped or refused, and choices saved before
 * the application starts.
 */
package com.tallevan.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PrivacyTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var app: MainActivity
    /**
     * A getter, so it always reads the bridge from the activity set in the current test.
     */
    private val privacy get() = app.bridge<PrivacyBridge>("StarPrivacy")
    private fun status() = JSONObject(privacy.status())

    /** Asks for the option through the bridge and returns the consent dialog it shows, or null. */
    private fun ask(option: String, enabled: Boolean, id: String): AlertDialog? {
        val before = ShadowDialog.getLatestDialog()
        privacy.configure(option, enabled, id)
        idle()
        // Identity comparison, since an earlier dialog can still be the latest one.
        return ShadowDialog.getLatestDialog().takeIf { it !== before } as AlertDialog?
    }

    private fun AlertDialog.agree() {
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test fun consentTurnsAnalyticsOnAndOff() {
        app = startApp().get()
        // Turning an option on needs the consent dialog; the answer carries the request id back.
        ask("analytics", true, "privacy-1-1")!!.agree()
        assertEquals("privacy-1-1", app.lastEvent().getString("requestId"))
        assertTrue(status().getBoolean("analytics"))
        assertEquals("설정을 저장했습니다.", status().getString("message"))
        // Turning it off shows no dialog but still answers with the new request id.
        assertNull(ask("analytics", false, "privacy-1-2"))
        assertEquals("privacy-1-2", app.lastEvent().getString("requestId"))
        assertFalse(status().getBoolean("analytics"))
    }

    @Test fun noticesShowOnlyWhileOnAndAllowed() {
        app = startApp().get()
        // Granted beforehand, so agreeing leaves notifications on; the refused case is in
        // requestsThatAreDroppedOrRefused.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ask("notifications", true, "privacy-1-1")!!.agree()
        assertTrue(status().getBoolean("notifications"))
        val service = Robolectric.setupService(ParentMessagingService::class.java)
        fun push(vararg data: Pair<String, String>) =
            service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java))
        push("title" to "보호자 안내", "body" to "새 학습이 열렸어요")
        // A message without a title shows nothing, so only the first push yields a notification.
        push("body" to "제목 없는 안내")
        val notice = shown.allNotifications.single()
        assertEquals("보호자 안내", notice.extras.getString(Notification.EXTRA_TITLE))
        // Tapping the notice opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notice.contentIntent).savedIntent.component!!.className)
        assertNull(ask("notifications", false, "privacy-1-2"))
        push("title" to "보호자 안내", "body" to "꺼진 뒤의 안내")
        // Once notifications are off, even a titled message shows nothing.
        assertEquals(0, shown.allNotifications.size)
    }

    @Test fun requestsThatAreDroppedOrRefused() {
        app = startApp().get()
        val script = app.lastScript()
        // An unknown option and an id not in the privacy-n-n form are both dropped without any
        // script reaching the page.
        assertNull(ask("location", true, "privacy-1-1"))
        assertNull(ask("analytics", true, "request-1"))
        assertEquals(script, app.lastScript())

        val pending = ask("notifications", true, "privacy-2-1")!!
        // While a consent dialog is open, another request gets no dialog of its own.
        assertNull(ask("crashes", true, "privacy-2-2"))
        pending.agree()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(app).lastRequestedPermission.requestedPermissions.single())
        // Feeds a denial back to the activity, as the system would after the permission prompt.
        app.onRequestPermissionsResult(shadowOf(app).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals("privacy-2-1", app.lastEvent().getString("requestId"))
        assertFalse(status().getBoolean("notifications"))
        assertTrue(status().getString("message").startsWith("알림을 켜지 않았습니다."))
    }

    @Test fun restoreAppliesAChoiceStoredBeforeStart() {
        // The saved choices are read again when Application.onCreate runs.
        context.getSharedPreferences("star_parent_privacy", 0).edit()
            .putBoolean("analytics", true).putBoolean("notifications", true).commit()
        context.onCreate()
        // Notices stored on without the permission are turned off.
        assertFalse(PrivacyServices.enabled(context, "notifications"))
        assertTrue(PrivacyServices.enabled(context, "analytics"))
    }
}
