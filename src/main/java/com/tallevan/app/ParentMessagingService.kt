/*
 * Turns incoming Firebase data messages into local notifications that open MainActivity. Both the
 * token callback and the message callback first check the notifications toggle and permission
 * through PrivacyServices, so nothing is subscribed to or shown while either is off.
 */
package com.tallevan.app

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * 주제로 오는 알림을 받아 표시한다.
 * 알림 토글이 꺼졌거나 허용되지 않았으면 구독도 표시도 하지 않는다.
 */
class ParentMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // 토큰이 새로 나오면, 알림이 켜져 있고 허용된 경우에만 주제를 다시 구독한다.
        if (PrivacyServices.enabled(this, "notifications") &&
            PrivacyServices.allowedNotifications(this)) {
            FirebaseMessaging.getInstance().subscribeToTopic(PrivacyServices.topic())
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (!PrivacyServices.enabled(this, "notifications") ||
            !PrivacyServices.allowedNotifications(this)) return
        // A message missing either data field is dropped. The title is capped at 80 characters and
        // the body at 240, so an oversized payload cannot fill the notification.
        val title = message.data["title"]?.take(80) ?: return
        val body = message.data["body"]?.take(240) ?: return
        PrivacyServices.createChannel(this)
        val open = Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, updated in place. The intent always opens the same activity, so nothing
        // is lost by sharing it.
        val pending = PendingIntent.getActivity(
            this,
            0,
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notice = NotificationCompat.Builder(this, PrivacyServices.CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_star)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()
        try {
            // The id comes from the message id, falling back to title plus body. A repeated
            // delivery of the same message therefore replaces its notification instead of stacking
            // a second copy.
            NotificationManagerCompat.from(this)
                .notify((message.messageId ?: "$title$body").hashCode(), notice)
        } catch (_: SecurityException) {
            // 알림 권한이 없으면 조용히 넘어간다.
        }
    }
}
