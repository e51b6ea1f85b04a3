/*
 * Tests the send screen of the main activity against a local FaxServer in which Ann owns one
 * number. It covers sending a text and a picked file, the checks that stop an incomplete send, and
 * drafts saved, reopened and deleted once sent. It also covers forward and reply prefills, and
 * logout when the token is refused. openSend opens the main screen once per test and then
 * navigates to nav_send. Helpers then add items, read the adapter's item list and fill in the
 * destination number, and outcomes are checked on the server's list of sent faxes.
 */
package com.zalveto.app.ui.nav.ui.send

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.AndroidNetworking
import com.google.gson.Gson
import com.zalveto.app.AppTestSupport
import com.zalveto.app.R
import com.zalveto.app.data.vo.FaxLogVO
import com.zalveto.app.ui.login.LoginActivity
import com.zalveto.app.ui.nav.AppMainActivity
import com.zalveto.app.ui.nav.ui.open
import com.zalveto.app.ui.nav.ui.openMainScreen
import com.zalveto.app.ui.nav.ui.shown
import com.zalveto.app.ui.nav.ui.tab.draft.DraftFragment
import com.zalveto.app.ui.preview.FilePreviewActivity
import com.zalveto.app.util.AppConstants
import faxserver.FaxServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SendFragmentTest : AppTestSupport() {
    private val email = "ann@example.com"
    /**
     * own is the only number added to Ann's account and so the From number; other is the usual
     * destination.
     */
    private val own = "+14155550101"
    private val other = "+12125550103"
    /**
     * Set by openMain. openSend calls it only when main is not yet set, so a test can open the
     * send screen several times on the same server and activity, as replyAddressesTheOtherParty
     * does.
     */
    private lateinit var server: FaxServer
    private lateinit var main: AppMainActivity

    /** Logs in through the splash (details and phones) and opens the main screen. */
    private fun openMain() {
        server = startServer()
        main = openMainScreen(server) { addPhone(email, own) }
    }

    private fun openSend(args: Bundle? = null): SendFragment {
        if (!::main.isInitialized) openMain()
        return main.open(R.id.nav_send, args) as SendFragment
    }

    private fun <T : View> Fragment.view(id: Int): T = requireView().findViewById(id)

    /**
     * The adapter's item list; each item is read by key, such as "type", "fullContent" or
     * "fullPath".
     */
    private fun SendFragment.items() = (view<RecyclerView>(R.id.send_items_rc_view).adapter as SendItemListAdapter).getItemList()

    /** Lays the list out and returns its row [pos]. */
    private fun Fragment.row(list: Int, pos: Int): View {
        // Idling the main looper for 100 ms lets the list lay out its rows before a view holder is
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return view<RecyclerView>(list).findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** Adds a text item through AddTextActivity, handing its result back as the platform would. */
    private fun SendFragment.addText(text: String) {
        // AddTextActivity is started through the main activity, so its result is delivered to main
        // with the request that started it.
        view<Button>(R.id.send_add_text).performClick()
        val started = shadowOf(main).nextStartedActivityForResult.intent
        val addText = Robolectric.buildActivity(AddTextActivity::class.java, started).setup().get()
        addText.findViewById<EditText>(R.id.addTextEditText).setText(text)
        addText.findViewById<Button>(R.id.addTextBtn).performClick()
        shadowOf(main).receiveResult(started, shadowOf(addText).resultCode, shadowOf(addText).resultIntent)
    }

    private fun SendFragment.sendTo(number: String) {
        // Waits until the From spinner holds exactly Ann's one number, so the send has a From
        // number.
        waitFor { view<Spinner>(R.id.send_from_spinner).count == 1 }
        view<EditText>(R.id.send_to_number).setText(number)
        view<Button>(R.id.send_fax_btn).performClick()
    }

    /** HTTP calls still running on the networking stand-in's client (a refused form starts none). */
    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    private fun requestsInFlight() = AndroidNetworking.client.dispatcher.runningCallsCount()

    @Test
    fun sendsTextAndPickedFileFromOwnNumber() {
        val send = openSend()
        // The text has surrounding spaces and a newline, and the server must receive "Hello fax",
        // so items are trimmed before sending.
        send.addText("  Hello fax \n")
        val pdf = File(app.cacheDir, "scan.pdf").apply { writeBytes(byteArrayOf(37, 80, 68, 70, 1, 2, 3)) }
        send.view<Button>(R.id.send_add_file).performClick()
        val picker = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
        assertEquals(listOf("text", "file"), send.items().map { it.getString("type") })

        // The file row opens its local copy in the preview.
        send.row(R.id.send_items_rc_view, 1).performClick()
        val preview = shadowOf(main).nextStartedActivity
        assertEquals(FilePreviewActivity::class.java.name, preview.component?.className)
        assertEquals("singleFileDisk", preview.getStringExtra("mode"))
        assertEquals("pdf", preview.getStringExtra("fileType"))
        // The preview gets a file path whose bytes equal the picked file, whether it is a copy or
        // the same file.
        assertArrayEquals(pdf.readBytes(), File(preview.getStringExtra("filePath")!!).readBytes())

        send.sendTo(other)
        // A successful send leaves the send screen and shows a toast. Exactly one fax is recorded,
        // with own as From, other as To, the trimmed text and the file.
        waitFor { main.shown() !is SendFragment }
        assertEquals("Fax Sending", ShadowToast.getTextOfLatestToast())
        val fax = server.sentFaxes(email).single()
        assertEquals(own, fax.phoneFrom)
        assertEquals(other, fax.phoneTo)
        assertEquals(listOf("Hello fax"), fax.texts)
        assertArrayEquals(pdf.readBytes(), fax.files.single())
    }

    @Test
    fun requiredFieldsSendNothing() {
        val send = openSend()
        // Waits for start-up calls to end, so the zero counts below measure only what the send
        // button starts.
        waitFor { requestsInFlight() == 0 }
        val to = send.view<EditText>(R.id.send_to_number)

        send.addText("Hello")
        // With To empty, the field gets an error and no request is started.
        send.view<Button>(R.id.send_fax_btn).performClick()
        assertNotNull(to.error)
        assertEquals(0, requestsInFlight())

        // A removed item leaves nothing to send.
        send.row(R.id.send_items_rc_view, 0).findViewById<View>(R.id.send_item_remove).performClick()
        assertEquals(0, send.items().size)
        // Clears earlier toasts so the toast checked below comes from this send.
        ShadowToast.reset()
        send.sendTo(other)
        assertEquals("Add a text or a file", ShadowToast.getTextOfLatestToast())
        assertEquals(0, requestsInFlight())
        assertTrue(main.shown() is SendFragment)
    }

    @Test
    fun savedDraftIsListedReopenedAndDeletedOnceSent() {
        var send = openSend()
        send.view<EditText>(R.id.send_to_number).setText(other)
        send.addText("Draft text")
        // Saving a draft writes it to the local draft table; the test waits for it there before
        // opening the drafts list.
        send.view<Button>(R.id.send_save_draft).performClick()
        val userId = AppConstants.loggedInUser!!.id
        waitFor { runBlocking { db.faxDao().getAllDrafts(userId) }.size == 1 }

        val drafts = main.open(R.id.nav_draft) as DraftFragment
        waitFor { drafts.view<RecyclerView>(R.id.draft_log_rc_view).adapter!!.itemCount == 1 }
        val row = drafts.row(R.id.draft_log_rc_view, 0)
        assertEquals(other, row.findViewById<TextView>(R.id.draft_text_line_1).text.toString())
        // Tapping a draft reopens the send screen with the To number and text item restored.
        row.performClick()
        send = main.shown() as SendFragment
        assertEquals(other, send.view<EditText>(R.id.send_to_number).text.toString())
        assertEquals(listOf("Draft text"), send.items().map { it.getString("fullContent") })

        send.sendTo(other)
        // Sending a draft returns to the drafts list, deletes the draft locally and shows the
        // empty panel.
        waitFor { main.shown() is DraftFragment }
        assertEquals(listOf("Draft text"), server.sentFaxes(email).single().texts)
        assertTrue(runBlocking { db.faxDao().getAllDrafts(userId) }.isEmpty())
        val back = main.shown()
        waitFor { back.view<LinearLayout>(R.id.no_fax_item_panel).visibility == View.VISIBLE }
    }

    @Test
    fun forwardAttachesTheDownloadedFaxFile() {
        openMain()
        server.createAccount("Bob", "Roe", "bob@example.com", "5550199", "secret1")
        server.addPhone("bob@example.com", other)
        val bytes = byteArrayOf(37, 80, 68, 70, 9, 8, 7)
        // Bob sends a fax from other to own. completeSending finishes it on the server so that it
        // has a fileId.
        server.sendFax("bob@example.com", other, own, bytes, null)
        server.completeSending()
        val fileId = server.sentFaxes("bob@example.com").single().fileId
        val received = FaxLogVO("f1").apply {
            // The received fax log points at the server's file URL for that id.
            folder = "Inbox"; phoneFrom = other; phoneTo = own; fileURL = "${server.baseUrl()}files/$fileId.pdf"
        }
        // In forward mode the fax file is downloaded into a single item with the same bytes, To is
        // left empty, and forwarding sends those bytes.
        val send = openSend(bundleOf("faxlog" to Gson().toJson(received), "mode" to "forward"))
        waitFor { send.items().size == 1 }
        assertArrayEquals(bytes, File(send.items()[0].getString("fullPath")).readBytes())
        assertEquals("", send.view<EditText>(R.id.send_to_number).text.toString())

        send.sendTo("+18005550104")
        waitFor { main.shown() !is SendFragment }
        assertArrayEquals(bytes, server.sentFaxes(email).single().files.single())
    }

    @Test
    fun replyAddressesTheOtherParty() {
        val received = FaxLogVO("f1").apply { folder = "Inbox"; phoneFrom = other; phoneTo = own }
        val sent = FaxLogVO("f2").apply { folder = "Outbox"; phoneFrom = own; phoneTo = other }
        for (faxLog in listOf(received, sent)) {
            val send = openSend(bundleOf("faxlog" to Gson().toJson(faxLog), "mode" to "reply"))
            // For the received fax the other party is phoneFrom, for the sent one it is phoneTo;
            // both give other and no items. The folder is the assertion message.
            assertEquals(faxLog.folder, other, send.view<EditText>(R.id.send_to_number).text.toString())
            assertEquals(0, send.items().size)
        }
    }

    @Test
    fun refusedTokenLogsOutToLogin() {
        val send = openSend()
        // The auth token is replaced with "expired". The refused send must finish main, start
        // LoginActivity, clear the logged-in user and record no fax.
        AppConstants.updateLoggedInUserJson(
            JSONObject().put("email", email).put("id", AppConstants.loggedInUser!!.id), "expired"
        )
        send.addText("Hello")
        send.sendTo(other)
        waitFor { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertNull(AppConstants.loggedInUser)
        assertTrue(server.sentFaxes(email).isEmpty())
    }
}
