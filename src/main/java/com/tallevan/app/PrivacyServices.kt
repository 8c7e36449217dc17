/*
 * Keeps the user's opt-ins for analytics, crash reports and push notifications in one private
 * preference file and applies them to Firebase. restore reapplies the stored choices at startup,
 * set changes one choice and passes a user-facing message to its callback, and status reports the
 * state as JSON. Turning push off, or turning every option off, stores "push_cleanup" and
 * "cleanup_pending" flags that cleanup works through asynchronously: unsubscribe from the topic,
 * delete the token, then delete the Firebase installation when nothing is enabled. The flags
 * persist, so restore resumes cleanup left unfinished in an earlier run.
 */
package com.tallevan.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

object PrivacyServices {
  private const val PREFS = "star_parent_privacy"
  const val CHANNEL = "star_parent_updates"
  /**
   * set accepts only these keys, and restore and cleanup test whether none or any of them is on.
   */
  private val options = setOf("analytics", "crashes", "notifications")
  private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
  /**
   * A missing key reads as false, so every option starts off.
   */
  fun enabled(context: Context, option: String) = prefs(context).getBoolean(option, false)
  /**
   * Without the Firebase options resource, restore returns early and set refuses to turn an option
   * on.
   */
  fun configured(context: Context) = FirebaseOptions.fromResource(context) != null
  fun allowedNotifications(context: Context): Boolean {
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
    if (Build.VERSION.SDK_INT < 26) return true
    // A channel not yet created gives null, which differs from IMPORTANCE_NONE, so this returns
    // true before createChannel has run.
    return context.getSystemService(NotificationManager::class.java).getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE
  }
  fun topic() = "star_math_parents_preview"
  fun status(context: Context, message: String = ""): String = JSONObject()
    .put("configured", configured(context))
    .put("analytics", enabled(context, "analytics"))
    .put("crashes", enabled(context, "crashes"))
    .put("notifications", enabled(context, "notifications") && allowedNotifications(context))
    .put("notificationPermission", allowedNotifications(context))
    .put("message", message).toString()
  /**
   * An app that is already initialized is reused; initializeApp returns null when it cannot be
   * configured, which gives false.
   */
  private fun initialize(context: Context) = FirebaseApp.getApps(context).isNotEmpty() || FirebaseApp.initializeApp(context) != null
  fun restore(context: Context) {
    // Because && binds tighter than ||, this returns when nothing is enabled and no cleanup is
    // pending, or when Firebase cannot be set up.
    if (options.none { enabled(context, it) } && !prefs(context).getBoolean("cleanup_pending", false) || !configured(context) || !initialize(context)) return
    applyAnalytics(context)
    val crashlytics = FirebaseCrashlytics.getInstance()
    // Automatic collection stays off, so reports go out only through the explicit send below.
    crashlytics.setCrashlyticsCollectionEnabled(false)
    if (enabled(context, "crashes")) {
      // The opt-in is read again because it may be switched off before the asynchronous check
      // completes.
      crashlytics.checkForUnsentReports().addOnSuccessListener { hasUnsent ->
        if (hasUnsent && enabled(context, "crashes")) crashlytics.sendUnsentReports()
      }
    } else {
      crashlytics.deleteUnsentReports()
    }
    // Push counts as on only with both the opt-in and the device permission. If the permission was
    // lost, the else branch clears the opt-in through set, which also starts push cleanup.
    val pushEnabled = enabled(context, "notifications") && allowedNotifications(context)
    FirebaseMessaging.getInstance().setAutoInitEnabled(pushEnabled)
    FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(false)
    if (pushEnabled) {
      createChannel(context)
      FirebaseMessaging.getInstance().subscribeToTopic(topic())
    } else if (enabled(context, "notifications")) {
      set(context, "notifications", false) {}
    }
    // Resumes cleanup whose asynchronous steps did not finish in an earlier run.
    if (prefs(context).getBoolean("cleanup_pending", false)) cleanup(context)
  }
  private fun applyAnalytics(context: Context) {
    FirebaseAnalytics.getInstance(context).apply {
      // The three ad consent types are always denied; only analytics storage follows the opt-in.
      setConsent(mapOf(
        FirebaseAnalytics.ConsentType.AD_STORAGE to FirebaseAnalytics.ConsentStatus.DENIED,
        FirebaseAnalytics.ConsentType.AD_USER_DATA to FirebaseAnalytics.ConsentStatus.DENIED,
        FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to FirebaseAnalytics.ConsentStatus.DENIED,
        FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to if (enabled(context, "analytics")) FirebaseAnalytics.ConsentStatus.GRANTED else FirebaseAnalytics.ConsentStatus.DENIED,
      ))
      setUserProperty("allow_personalized_ads", "false")
      if (enabled(context, "analytics")) setUserProperty("distribution", "preview")
      setAnalyticsCollectionEnabled(enabled(context, "analytics"))
    }
  }
  /**
   * The checks run in this order: unknown option, Firebase unavailable when turning on, missing
   * permission when turning notifications on. Each check fails with a message and stores nothing,
   * and turning an option off passes all three.
   */
  fun set(context: Context, option: String, value: Boolean, done: (String) -> Unit) {
    if (option !in options) { done("알 수 없는 설정입니다."); return }
    if (value && (!configured(context) || !initialize(context))) { done("서비스 연결을 준비하지 못했습니다."); return }
    if (option == "notifications" && value && !allowedNotifications(context)) { done("기기 알림 권한이 꺼져 있습니다."); return }
    if (option == "crashes" && value && !enabled(context, "crashes")) {
      // Reports from before opting in are dropped; only later failures are sent.
      FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
      FirebaseCrashlytics.getInstance().deleteUnsentReports()
      prefs(context).edit().putBoolean(option, true).putLong("${option}_changed_at", System.currentTimeMillis()).apply()
      done("오류 보고를 켰습니다. 이후 생긴 오류는 다음 앱 실행 때 보냅니다.")
      return
    }
    // cleanup compares the "<option>_changed_at" timestamp to notice a later change to the
    // notification choice.
    prefs(context).edit().putBoolean(option, value).putLong("${option}_changed_at", System.currentTimeMillis()).apply()
    // With no Firebase app in this process, only the preference is saved, and restore applies it
    // on a later start.
    if (FirebaseApp.getApps(context).isEmpty()) { done("설정을 저장했습니다."); return }
    when (option) {
      "analytics" -> {
        applyAnalytics(context)
        if (!value) FirebaseAnalytics.getInstance(context).resetAnalyticsData()
      }
      "crashes" -> {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
        if (!value) FirebaseCrashlytics.getInstance().deleteUnsentReports()
      }
      "notifications" -> {
        val messaging = FirebaseMessaging.getInstance()
        messaging.setAutoInitEnabled(value)
        messaging.setDeliveryMetricsExportToBigQuery(false)
        if (value) {
          // Clearing push_cleanup keeps later cleanup calls off the unsubscribe path.
          prefs(context).edit().putBoolean("push_cleanup", false).apply()
          createChannel(context)
          messaging.subscribeToTopic(topic())
          done("보호자 알림을 켰습니다. 인터넷에 연결되면 안내를 받을 수 있습니다.")
        } else {
          NotificationManagerCompat.from(context).cancelAll()
          // The flags are saved before cleanup starts, so if its callbacks never succeed, restore
          // retries on the next start.
          prefs(context).edit().putBoolean("push_cleanup", true).putBoolean("cleanup_pending", true).apply()
          cleanup(context)
          done("알림을 껐습니다. 인터넷 연결 시 서버 구독도 해제합니다.")
        }
        // Skips the all-off check below, because the off branch has already called cleanup.
        return
      }
    }
    // Only analytics and crash changes reach this check; once the last option is off, the
    // installation is queued for deletion.
    if (options.none { enabled(context, it) }) {
      prefs(context).edit().putBoolean("cleanup_pending", true).apply()
      cleanup(context)
    }
    done("설정을 저장했습니다.")
  }
  private fun finishInstallation(context: Context) {
    fun clearCleanup() = prefs(context).edit().putBoolean("cleanup_pending", false).apply()
    // If an option is back on, the flag is simply cleared. Otherwise it is cleared only after the
    // installation is deleted, so a failed delete stays pending.
    if (options.any { enabled(context, it) }) clearCleanup() else FirebaseInstallations.getInstance().delete().addOnSuccessListener { clearCleanup() }
  }
  private fun cleanup(context: Context) {
    if (prefs(context).getBoolean("push_cleanup", false) && !enabled(context, "notifications")) {
      val messaging = FirebaseMessaging.getInstance()
      // Example: turning push off at t1, on at t2 and off at t3 makes the chain started at t1 read
      // t3 and stop, while the chain started at t3 runs to the end.
      val started = prefs(context).getLong("notifications_changed_at", 0L)
      messaging.setAutoInitEnabled(false)
      messaging.unsubscribeFromTopic(topic()).addOnSuccessListener {
        if (enabled(context, "notifications") || prefs(context).getLong("notifications_changed_at", 0L) != started) return@addOnSuccessListener
        messaging.deleteToken().addOnSuccessListener {
          if (enabled(context, "notifications") || prefs(context).getLong("notifications_changed_at", 0L) != started) return@addOnSuccessListener
          // push_cleanup is cleared only after the token is deleted.
          prefs(context).edit().putBoolean("push_cleanup", false).apply()
          finishInstallation(context)
        }
      }
    } else {
      finishInstallation(context)
    }
  }
  fun createChannel(context: Context) {
    if (Build.VERSION.SDK_INT >= 26) context.getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(CHANNEL, "보호자 서비스 안내", NotificationManager.IMPORTANCE_DEFAULT).apply { description = "별까지 수학의 업데이트와 서비스 안내" })
  }
}
