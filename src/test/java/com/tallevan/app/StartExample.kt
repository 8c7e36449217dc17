/*
 * Starts the app with startApp and prints the progress text on one line, the loaded address, the
 * served index.html and the class behind each of the three bridges.
 */
package com.tallevan.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Example, not a test (the test command leaves it out): starts the app as Android does, with
 * Robolectric as its host, and prints what it shows. The README names the command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test fun start() {
        val app = startApp().get()
        val web = shadowOf(app.web)
        // Line breaks become " / " so the progress stays on one printed line.
        println("progress: " + app.status.text.toString().replace("\n", " / "))
        println("page: " + web.lastLoadedUrl)
        println("index.html: " + app.served(MainActivity.START_URL))
        for (name in listOf("StarAuth", "StarBilling", "StarPrivacy")) println("bridge $name: " + web.getJavascriptInterface(name).javaClass.name)
    }
}
