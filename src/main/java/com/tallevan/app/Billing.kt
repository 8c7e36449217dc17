/*
 * Bridges the web page in a WebView to Google Play subscription billing: page scripts call the
 * annotated methods, and every outcome comes back as a `star:billing` event whose detail carries a
 * `type` field. Every billing call goes through ensureClient, which moves to the main thread,
 * reuses a ready client or queues the request while one shared connection attempt runs.
 * queryProducts must run before buy, because buy reads only the product details that queryProducts
 * cached. release ends the connection and silences all later events.
 */
package com.tallevan.app

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import org.json.JSONArray
import org.json.JSONObject

/**
 * 구글 결제(Play Billing Library)를 감싸는 JS 브리지.
 *
 * 모든 결제 이벤트는 'star:billing' 커스텀 이벤트로 웹에 되돌려 보낸다.
 */
class Billing(private val activity: Activity, private val web: WebView) {

    /**
     * Fields are read and written only on the main thread, because ensureClient moves there first.
     * `connecting` makes sure concurrent requests share one connection attempt.
     */
    private var client: BillingClient? = null
    private var closed = false
    private var connecting = false
    /**
     * Filled by queryProducts and read by buy, keyed by product id.
     */
    private val details = mutableMapOf<String, ProductDetails>()
    private val waiting = mutableListOf<(BillingClient) -> Unit>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs 12 seconds after a connection attempt starts if setup has not finished. It drops every
     * queued request and clears `client`, so a late setup callback fails the `client !== built`
     * check and is ignored.
     */
    private val connectionTimeout = Runnable {
        connecting = false
        waiting.clear()
        client?.endConnection()
        client = null
        emit("failed", JSONObject().put("message", "Google Play 연결 시간이 초과됐어요. 다시 시도해 주세요."))
    }

    /** 결제 이벤트를 웹으로 — `star:billing` 커스텀 이벤트로 보낸다. */
    private fun emit(type: String, payload: JSONObject) {
        // `type` is written into the caller's payload. The JSON text is inserted directly as an
        // object literal.
        payload.put("type", type)
        val js = "window.dispatchEvent(new CustomEvent('star:billing',{detail:${payload}}))"
        // `closed` is checked when the posted script runs, not when emit is called.
        web.post { if (!closed) web.evaluateJavascript(js, null) }
    }

    /** BillingClient를 (필요 시 연결해서) 준비되면 콜백. 메인 스레드로 옮겨 실행한다. */
    private fun ensureClient(then: (BillingClient) -> Unit) {
        // Calls from JavaScript arrive on a background thread, so the call is posted to the UI
        // thread and retried there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread { ensureClient(then) }
            return
        }
        if (closed) return

        val ready = client
        // A connected client runs the callback at once, with no queueing.
        if (ready?.isReady == true) { then(ready); return }

        // Only the first caller while disconnected builds a client. Later callers just wait in
        // `waiting`.
        waiting += then
        if (connecting) return
        connecting = true
        // Ends any previous client that is no longer ready before a new one replaces it.
        client?.endConnection()

        val built = BillingClient.newBuilder(activity)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .setListener { result, purchases ->
                // Play 구매 완료/취소 콜백 → 웹으로.
                if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    // Each purchase in the update is sent as its own event.
                    purchases.forEach { p ->
                        // PURCHASED가 아닌 구매는 pending으로 보낸다.
                        val type = if (p.purchaseState == Purchase.PurchaseState.PURCHASED) "purchased" else "pending"
                        emit(type, p.toJson())
                    }
                } else if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    emit("canceled", JSONObject())
                } else {
                    emit("failed", JSONObject().put("code", result.responseCode).put("message", result.debugMessage))
                }
            }
            .build()

        client = built
        // The timeout is armed before startConnection, so a setup that never reports back still
        // ends the attempt.
        handler.postDelayed(connectionTimeout, 12_000)
        built.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // Ignores results after release, or from a client that was replaced or dropped by
                // the timeout.
                if (closed || client !== built) return
                handler.removeCallbacks(connectionTimeout)
                connecting = false
                // The list is copied before clearing, so a callback that calls ensureClient again
                // is queued for a new attempt and not lost.
                val callbacks = waiting.toList()
                waiting.clear()
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    callbacks.forEach { it(built) }
                } else {
                    // On setup failure the queued requests are dropped, not retried. Only one
                    // failed event is sent for all of them.
                    emit("failed", JSONObject().put("code", result.responseCode).put("message", "Google Play에 연결하지 못했어요."))
                }
            }
            // Nothing is reset here. The next ensureClient sees isReady false and builds a new
            // client.
            override fun onBillingServiceDisconnected() {  /* next ensureClient reconnects */ }
        })
    }

    /**
     * Only the first product id is sent, or "" when the list is empty.
     */
    private fun Purchase.toJson(): JSONObject = JSONObject()
        .put("purchaseToken", purchaseToken)
        .put("productId", products.firstOrNull() ?: "")
        .put("acknowledged", isAcknowledged)
        .put("state", purchaseState)

    // ---- JS에서 부르는 브리지 (@JavascriptInterface는 백그라운드 스레드로 들어옴) ----

    /** 앱(브릿지)이 떠 있으면 true — 별도 준비 비동기 없이 즉시 판단. */
    @JavascriptInterface
    fun isAvailable(): Boolean = true

    /**
     * The JSON array is parsed on the calling thread, so malformed input throws before any
     * connection is made. For example, `["a","b"]` gives a list of two ids, both queried as
     * subscriptions.
     */
    @JavascriptInterface
    fun queryProducts(idsJson: String) {
        val ids = JSONArray(idsJson).let { arr -> List(arr.length()) { arr.getString(it) } }
        ensureClient { c ->
            val params = QueryProductDetailsParams.newBuilder().setProductList(
                ids.map {
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it).setProductType(BillingClient.ProductType.SUBS).build()
                }
            ).build()
            c.queryProductDetailsAsync(params) { result, queryResult ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    emit("products", JSONObject().put("ok", false)); return@queryProductDetailsAsync
                }
                val out = JSONArray()
                // Caches each returned product for buy. A product with no offer is still listed,
                // with label "" and micros 0.
                queryResult.productDetailsList.forEach { d ->
                    details[d.productId] = d
                    // 첫 offer의 첫 가격 단계: 스토어 표시가격(label)과 마이크로 단위 금액.
                    val price = d.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()
                    out.put(JSONObject()
                        .put("productId", d.productId)
                        .put("label", price?.formattedPrice ?: "")
                        .put("micros", price?.priceAmountMicros ?: 0L))
                }
                emit("products", JSONObject().put("ok", true).put("items", out))
            }
        }
    }

    @JavascriptInterface
    fun buy(productId: String) {
        // Fails with a message when the id was not returned by an earlier queryProducts.
        ensureClient { c ->
            val d = details[productId] ?: run {
                emit("failed", JSONObject().put("message", "상품 정보를 못 받았어요")); return@ensureClient
            }
            // 첫 번째 offer를 쓴다.
            val offerToken = d.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: run {
                emit("failed", JSONObject().put("message", "요금제를 못 찾았어요")); return@ensureClient
            }
            val flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(d).setOfferToken(offerToken).build())
            ).build()
            // A result code of OK only means the purchase screen opened. The purchase outcome
            // arrives later through the listener set in ensureClient.
            activity.runOnUiThread {
                val r = c.launchBillingFlow(activity, flow)
                if (r.responseCode != BillingClient.BillingResponseCode.OK) {
                    emit("failed", JSONObject().put("code", r.responseCode)
                        .put("message", "결제창을 열지 못했어요. Google Play 연결을 확인해 주세요."))
                }
            }
        }
    }

    /** 이미 결제한 구독을 다시 불러온다. */
    @JavascriptInterface
    fun restore() {
        // Only PURCHASED subscriptions are returned, so pending ones are left out.
        ensureClient { c ->
            c.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
            ) { result, purchases ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    emit("restored", JSONObject().put("ok", false)
                        .put("message", "구매 내역을 확인하지 못했어요. 인터넷 연결 후 다시 시도해 주세요."))
                    return@queryPurchasesAsync
                }
                val out = JSONArray()
                purchases.forEach { p ->
                    // 복원은 실제 PURCHASED만 반환한다.
                    if (p.purchaseState == Purchase.PurchaseState.PURCHASED) out.put(p.toJson())
                }
                emit("restored", JSONObject().put("ok", true).put("items", out))
            }
        }
    }

    /**
     * The page decides when to acknowledge, passing a token from a purchased event. Only an ok
     * flag is reported back, with no token.
     */
    @JavascriptInterface
    fun acknowledge(purchaseToken: String) {
        ensureClient { c ->
            c.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
            ) { r -> emit("acknowledged", JSONObject().put("ok", r.responseCode == BillingClient.BillingResponseCode.OK)) }
        }
    }

    /**
     * Sets `closed` first so that queued emits and later ensureClient calls do nothing. The
     * pending timeout is also cancelled.
     */
    fun release() {
        closed = true
        handler.removeCallbacksAndMessages(null)
        waiting.clear()
        client?.endConnection(); client = null; details.clear()
    }
}
