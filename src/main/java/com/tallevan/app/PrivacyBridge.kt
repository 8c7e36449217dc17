/*
 * Lets a page in the WebView read privacy status and switch analytics, crash reporting or
 * notifications on or off from JavaScript. configure moves to the UI thread, checks the activity
 * and the page address, and records one pending request id. It then turns the option off directly,
 * reports a setup problem, or shows a consent dialog that may lead to the notification permission
 * prompt. Each of these branches ends in complete, which clears the id, stores the result text
 * that status returns, and fires a star:privacy DOM event carrying only the request id.
 */
package com.tallevan.app

import android.Manifest
import android.net.Uri
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class PrivacyBridge(
    private val activity: AppCompatActivity,
    private val web: WebView
) {
    /**
     * Id of the request in flight; while it is non-null, new configure calls are ignored, and the
     * permission callback uses it to know which request to answer. It is only read and written on
     * the UI thread.
     */
    private var pendingRequest: String? = null
    /**
     * Volatile because status runs on the WebView's JavaScript thread while complete writes this
     * value on the UI thread.
     */
    @Volatile private var message = ""

    /**
     * Registered while the bridge is constructed, because result launchers must be registered
     * before the activity is started.
     */
    private val permission: ActivityResultLauncher<String> = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val id = pendingRequest ?: return@registerForActivityResult

        if (granted) {
            change("notifications", true, id)
        } else {
            complete(id, "알림을 켜지 않았습니다. 원하실 때 기기 설정에서 권한을 허용해 주세요.")
        }
    }

    @JavascriptInterface
    fun status(): String = PrivacyServices.status(activity.applicationContext, message)

    @JavascriptInterface
    fun configure(option: String, enabled: Boolean, requestId: String) {
        // JavascriptInterface calls arrive off the main thread, but WebView.url and AlertDialog
        // need the UI thread.
        activity.runOnUiThread {
            if (activity.isDestroyed || activity.isFinishing || !trustedPage()) {
                return@runOnUiThread
            }

            // Only ids shaped like "privacy-12-3" are accepted; other ids are dropped without any
            // event being sent back.
            if (!requestId.matches(Regex("privacy-[0-9]+-[0-9]+"))) return@runOnUiThread

            // A second request is ignored, not queued, until complete clears the pending id.
            if (pendingRequest != null) {
                return@runOnUiThread
            }

            val disclosure = when (option) {
                "analytics" -> "앱 실행·이용 시간, 앱 버전, 기기·운영체제 정보와 앱 설치 식별자가 Google Analytics로 전송됩니다. " +
                    "앱 이용 현황과 품질 개선에 사용합니다."
                "crashes" -> "앱의 비정상 종료·멈춤 기록, 기기·운영체제 정보와 설치 식별자가 Google Crashlytics로 전송됩니다. " +
                    "오류 원인을 확인하고 품질을 개선하는 데 사용합니다."
                "notifications" -> "이 앱의 알림 토큰·설치 식별자, 앱·기기 정보가 Google Firebase Cloud Messaging으로 전송됩니다. " +
                    "업데이트와 서비스 안내를 받는 데 사용합니다."
                else -> return@runOnUiThread
            }

            pendingRequest = requestId
            // Turning an option off needs no consent dialog.
            if (!enabled) {
                change(option, false, requestId)
                return@runOnUiThread
            }

            if (!PrivacyServices.configured(activity)) {
                complete(requestId, "서비스 설정이 준비되지 않았습니다.")
                return@runOnUiThread
            }

            AlertDialog.Builder(activity)
                .setTitle("보호자 선택 동의")
                .setMessage(
                    "$disclosure\n\n정보는 HTTPS로 국외 Google 서버에 전송·처리됩니다. 광고 ID·아이 이름·답안은 보내지 않습니다. " +
                        "동의하지 않아도 학습할 수 있으며, 이 설정에서 언제든 철회할 수 있습니다. 수집 항목·기간·삭제 방법은 " +
                        "개인정보처리방침에서 확인해 주세요."
                )
                .setPositiveButton("동의하고 켜기") { _, _ ->
                    if (
                        option == "notifications" &&
                        Build.VERSION.SDK_INT >= 33 &&
                        !PrivacyServices.allowedNotifications(activity)
                    ) {
                        // On API 33 and above, notifications need the POST_NOTIFICATIONS runtime
                        // permission, and the launcher callback finishes this request.
                        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        change(option, true, requestId)
                    }
                }
                .setNegativeButton("취소") { _, _ ->
                    complete(requestId, "설정을 변경하지 않았습니다.")
                }
                .setOnCancelListener {
                    complete(requestId, "설정을 변경하지 않았습니다.")
                }
                .show()
        }
    }

    private fun trustedPage(): Boolean {
        val current = web.url?.let { Uri.parse(it) } ?: return false
        if (current.scheme != "https") return false

        val trustedAssets = current.host == "appassets.androidplatform.net" &&
            current.path?.startsWith("/assets/") == true

        val base = Uri.parse("https://mathapp.example/math/")
        val trustedWeb = base.scheme == "https" &&
            current.host == base.host &&
            current.port == base.port &&
            current.path?.startsWith("/math/") == true

        return trustedAssets || trustedWeb
    }

    private fun change(option: String, enabled: Boolean, id: String) {
        // The catch only covers exceptions thrown while set is being called; later failures must
        // be reported through the callback.
        try {
            PrivacyServices.set(activity.applicationContext, option, enabled) { result ->
                complete(id, result)
            }
        } catch (_: Exception) {
            complete(id, "설정을 적용하지 못했습니다. 잠시 후 다시 확인해 주세요.")
        }
    }

    private fun complete(id: String, result: String) {
        activity.runOnUiThread {
            // The id is cleared before the event fires, so the page can start a new request as
            // soon as it hears the event.
            pendingRequest = null
            message = result

            if (!activity.isDestroyed && !activity.isFinishing) {
                // The event holds only the request id, quoted as a JSON string, so the page must
                // call status to read the result text.
                web.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('star:privacy',{detail:{requestId:${JSONObject.quote(id)}}}))",
                    null
                )
            }
        }
    }
}
