/*
 * Checks in one flow how CocoAppService handles push messages. Two faxes sent by Ann first show as
 * "Sending..." in the Outbox, with the in-progress marker and the isSending flag set. Outbox
 * pushes for SendingFailed and Sent then update the rows and clear both the marker and the flag.
 * An Inbox push posts a notification whose intent opens the received fax's detail. A new token is
 * saved in preferences.
 */
package com.zalveto.app

import android.app.NotificationManager
import android.content.Context
import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.zalveto.app.ui.faxlog.FaxLogDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CocoAppServiceTest : FaxTestSupport() {

    /**
     * The getter builds and creates a fresh service on every access, so each push goes to a new
     * instance.
     */
    private val service get() = Robolectric.buildService(CocoAppService::class.java).create().get()

    /**
     * This is the same file that SharedPreference writes, so the test can inspect the app's flags
     * directly.
     */
    private fun prefs() = app.getSharedPreferences("fax_prefs", Context.MODE_PRIVATE)

    @Test
    fun pushUpdatesOutboxNotifiesWithFaxDetailAndSavesToken() {
        loginAnn()
        val received = faxFromBob()
        server.sendFax(ann, annPhone, bobPhone, pdf, null)
        server.sendFax(ann, annPhone, bobPhone, pdf, null)
        // The ids are destructured as newest then older; the row check after the pushes expects
        // the newest fax first.
        val (newest, older) = server.sentFaxes(ann).map { it.id }
        val outbox = openMain().tabs().second.requireView()
        val list = outbox.findViewById<RecyclerView>(R.id.fax_log_out_rc_view)
        assertEquals(listOf("Sending...", "Sending..."), rows(list, 2).map { it.text(R.id.pageCount) })
        assertTrue(outbox.visible(R.id.fax_sending_in_progress_outBox))
        assertTrue(prefs().getBoolean("isSending", false))

        // Sending is completed on the server before the pushes, so the list each push refreshes
        // already has final statuses.
        server.completeSending()
        service.onMessageReceived(RemoteMessage(bundleOf("faxType" to "Outbox", "faxStatus" to "SendingFailed", "faxLogId" to older)))
        service.onMessageReceived(RemoteMessage(bundleOf("faxType" to "Outbox", "faxStatus" to "Sent", "faxLogId" to newest)))
        // The newest row, marked Sent, shows its page count; the older row shows Failed.
        assertEquals(listOf("1 Page", "Failed"), rows(list, 2).map { it.text(R.id.pageCount) })
        assertFalse(outbox.visible(R.id.fax_sending_in_progress_outBox))
        assertFalse(prefs().contains("isSending"))

        service.onMessageReceived(RemoteMessage(bundleOf("faxType" to "Inbox", "faxLogId" to received,
            "gcm.notification.title" to "New fax", "gcm.notification.body" to "From Bob")))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("New fax", shadowOf(notification).contentTitle)
        // The notification's saved intent is launched directly to check that it leads to the
        // received fax.
        val intent = shadowOf(notification.contentIntent).savedIntent
        val detail = Robolectric.buildActivity(FaxLogDetailActivity::class.java, intent).setup().get()
        waitFor { detail.window.decorView.text(R.id.fld_act_status_text) == "Received" }
        assertEquals("+1 415-555-0102 (Bobby)", detail.window.decorView.text(R.id.fld_act_from_text))
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.faxlogdetail_available_mode).visibility)

        service.onNewToken("token-2")
        assertEquals("token-2", prefs().getString("fcm_token", null))
    }
}
