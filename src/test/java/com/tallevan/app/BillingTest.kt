/*
 * Drives the StarBilling bridge and reads each result as the detail of the last event dispatched
 * into the page, after idling the main looper. The first test runs a product query, a canceled
 * buy, a paid buy, a restore and an acknowledgement; the second covers a buy before products were
 * loaded, malformed JSON and calls after the activity is destroyed.
 */
package com.tallevan.app

import com.android.billingclient.api.StandInBillingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    @Test fun productsBuyRestoreAndAcknowledge() {
        val app = startApp().get()
        val billing = app.bridge<Billing>("StarBilling")
        // Runs one bridge call, idles the main looper, then returns the event it produced.
        fun event(call: Billing.() -> Unit) = billing.call().let { idle(); app.lastEvent() }

        val products = event { queryProducts("""["star_math_monthly","no_such_plan"]""") }
        assertEquals("products", products.getString("type"))
        val items = products.getJSONArray("items")
        assertEquals(1, items.length())
        assertEquals("₩4,900", items.getJSONObject(0).getString("label"))
        // 4_900_000_000 is 4,900 × 1,000,000, the micros behind the label ₩4,900.
        assertEquals(4_900_000_000L, items.getJSONObject(0).getLong("micros"))
        // Before markPaid, buying the same product ends as canceled.
        assertEquals("canceled", event { buy("star_math_monthly") }.getString("type"))

        StandInBillingClient.markPaid("star_math_monthly")
        val bought = event { buy("star_math_monthly") }
        assertEquals("purchased", bought.getString("type"))
        assertFalse(bought.getBoolean("acknowledged"))
        val token = bought.getString("purchaseToken")
        assertTrue(event { restore() }.getJSONArray("items").toString().contains(token))
        val acknowledged = event { acknowledge(token) }
        assertEquals("acknowledged", acknowledged.getString("type"))
        assertTrue(acknowledged.getBoolean("ok"))
    }

    @Test fun failuresAndRelease() {
        val start = startApp()
        val app = start.get()
        val billing = app.bridge<Billing>("StarBilling")
        billing.buy("star_math_monthly")
        idle()
        assertEquals("failed", app.lastEvent().getString("type"))
        assertEquals("상품 정보를 못 받았어요", app.lastEvent().getString("message"))

        val before = app.lastScript()
        // runCatching lets the malformed JSON fail either way; an unchanged script shows no event
        // was sent.
        runCatching { billing.queryProducts("[\"star_math_monthly\"") }
        idle()
        assertEquals(before, app.lastScript())

        // After destroy, a query must dispatch nothing.
        start.pause().stop().destroy()
        billing.queryProducts("""["star_math_monthly"]""")
        idle()
        assertEquals(before, app.lastScript())
    }
}
