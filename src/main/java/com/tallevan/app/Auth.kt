package com.tallevan.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import org.json.JSONObject

/**
 * 앱 로그인. 카카오/네이버/구글 소셜 로그인을 서버의 /api/oauth/start에서 시작하고,
 * 앱 스킴(starmath…://oauth#…)으로 돌아온 콜백을 웹뷰에 넘겨준다.
 */
class Auth(private val activity: Activity, private val web: WebView) {

    companion object {
        /**
         * The scheme follows the last segment of the application id. For example, an id ending in
         * ".dev" gives "starmath-dev", and any unlisted ending gives "starmath".
         */
        private val SCHEME = when (BuildConfig.APPLICATION_ID.substringAfterLast('.')) {
            "preview" -> "starmath-preview"
            "dev" -> "starmath-dev"
            "bundle" -> "starmath-bundle"
            else -> "starmath"
        }
        val SERVER: String
            get() = BuildConfig.LOGIN_URL.takeIf { it.isNotEmpty() }?.let { u ->
                Uri.parse(u).run { "$scheme://$host" }
            } ?: "https://login.example"

        /** 이 앱 스킴의 oauth 콜백이면 fragment를, 아니면 null을 돌려준다. */
        fun readFragment(intent: Intent?): String? {
            val data = intent?.data ?: return null
            // Only this build's scheme with host "oauth" matches, so a callback for another
            // package variant returns null.
            return if (data.scheme == SCHEME && data.host == "oauth") data.fragment else null
        }

        /** fragment를 현재 페이지 hash에 넣고 새로고침한다. 신뢰하는 출처의 페이지일 때만. */
        fun applyFragment(web: WebView, fragment: String) {
            // JSONObject.quote turns the fragment into a JS string literal, so quotes or
            // backslashes in it cannot end the statement.
            val js = "location.hash = ${JSONObject.quote(fragment)}; location.reload();"
            web.post { if (TrustedWebOrigin.allows(web.url, BuildConfig.LOGIN_URL, false)) web.evaluateJavascript(js, null) }
        }
    }

    private val providers = setOf("kakao", "naver", "google")

    @JavascriptInterface
    fun isNative(): Boolean = true

    @JavascriptInterface
    fun login(provider: String) {
        // Unknown provider names are ignored, and the page gets no reply.
        if (provider !in providers) return
        val startUrl = Uri.parse("$SERVER/api/oauth/start").buildUpon()
            .appendQueryParameter("provider", provider)
            .appendQueryParameter("switch", "1")
            // 패키지 변형(preview/dev/bundle)마다 콜백 스킴이 달라서 return 값도 그에 맞춰 보낸다.
            .appendQueryParameter("return", if (SCHEME == "starmath") "app" else "app-${SCHEME.removePrefix("starmath-")}")
            .build()
        // 로그인은 앱 안의 WebView가 아니라 Custom Tab(외부 브라우저)에서 띄운다.
        activity.runOnUiThread {
            CustomTabsIntent.Builder().setShowTitle(false).build().launchUrl(activity, startUrl)
        }
    }
}
