/*
 * Checks the pricing web screen, which is reached from the number page's no-number message. It
 * must load pricing.html and, after a short delay on the main looper, call setUserInfoFromMobile
 * with the quote-escaped email and the auth token. It keeps calling while the page answers "null"
 * and stops once it gets a real answer. Its WebViewClient must send newtab: links to another
 * activity and load ordinary ones in place.
 */
package com.zalveto.app.ui.price

import android.net.Uri
import android.os.Looper
import android.view.View
import com.zalveto.app.AppTestSupport
import com.zalveto.app.R
import com.zalveto.app.ui.nav.ui.open
import com.zalveto.app.ui.nav.ui.openMainScreen
import com.zalveto.app.util.AppConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PriceTest : AppTestSupport() {

    /**
     * idleFor runs the main-looper tasks due within ms, so timed calls fire without real waiting.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun pricingPageGetsEscapedEmailAndTokenUntilItsScriptAnswers() {
        // The apostrophe tests escaping: o'neil becomes o\'neil inside the single-quoted
        // JavaScript argument.
        val main = openMainScreen(startServer(), email = "o'neil@example.com")
        main.open(R.id.nav_number).requireView().findViewById<View>(R.id.no_number_message).performClick()
        val price = Robolectric.buildActivity(Price::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val web = shadowOf(price.android_web)
        assertEquals("/pricing.html", Uri.parse(web.lastLoadedUrl).path)

        idle(60)
        val token = AppConstants.loggedInUser!!.authToken
        assertEquals("javascript: setUserInfoFromMobile('o\\'neil@example.com', '$token')", web.lastEvaluatedJavascript)

        // The page's script not ready yet ("null"): asked again; an answer ends the calls.
        val first = web.lastEvaluatedJavascriptCallback
        first.onReceiveValue("null")
        idle(60)
        assertNotSame(first, web.lastEvaluatedJavascriptCallback)
        val answered = web.lastEvaluatedJavascriptCallback
        answered.onReceiveValue("\"ok\"")
        idle(200)
        // After a non-null answer, 200 ms pass with no new evaluation, so the callback stays the
        // same object.
        assertSame(answered, web.lastEvaluatedJavascriptCallback)

        // A link marked for a new tab goes to a viewer and an ordinary one loads once, here.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(price.android_web, "newtab:https://example.com/terms"))
        // The newtab: prefix is stripped, and the rest becomes the started activity's data.
        assertEquals("https://example.com/terms", shadowOf(price).nextStartedActivity.dataString)
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(price.android_web, "https://example.com/faq"))
        assertEquals("https://example.com/faq", web.lastLoadedUrl)
    }
}
