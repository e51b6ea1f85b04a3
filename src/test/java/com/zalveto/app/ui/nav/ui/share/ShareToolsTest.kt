/*
 * Drives the share screen from the main screen. Its share button must start a system chooser that
 * wraps a plain-text send whose text begins with the fixed tagline. Its test button must show the
 * sending bar and store isSending as true. The tools page, opened from the same main screen, must
 * then show its fixed label.
 */
package com.zalveto.app.ui.nav.ui.share

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.zalveto.app.AppTestSupport
import com.zalveto.app.R
import com.zalveto.app.ui.nav.ui.open
import com.zalveto.app.ui.nav.ui.openMainScreen
import com.zalveto.app.util.SharedPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareToolsTest : AppTestSupport() {

    @Test
    fun shareOpensChooserAndKeepsSendingFlagToolsShowsText() {
        val main = openMainScreen(startServer())
        val share = main.open(R.id.nav_share).requireView()
        share.findViewById<Button>(R.id.shareButton).performClick()
        // nextStartedActivity takes the most recent started intent off the shadow's queue, so the
        // chooser is read right after the click.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real send intent in EXTRA_INTENT, and the !! fails the test if
        // it is absent.
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", sent.action to sent.type)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("The Easiest, Most Secure & Reliable Online Fax Service"))

        share.findViewById<Button>(R.id.testButton).performClick()
        assertEquals(View.VISIBLE, share.findViewById<View>(R.id.faxSendingBar).visibility)
        assertTrue(SharedPreference(app).getValueBoolean("isSending", false))

        val tools = main.open(R.id.nav_tools).requireView()
        assertEquals("This is tools Fragment", tools.findViewById<TextView>(R.id.text_tools).text.toString())
    }
}
