/*
 * Checks the fax folder screens against a test server that holds faxes between the logged-in user
 * and one contact: the inbox and outbox tabs, and the sent, starred, trash and draft lists. Each
 * test logs in and seeds faxes through the server or update. It then opens the main screen, reads
 * rows out of each RecyclerView and, with waitFor, polls the server's faxlog payload until a tap's
 * change has arrived. tapTopRowAfter checks that rows of a fax still being sent ignore taps. A
 * refused token on a folder must lead back to login.
 */
package com.zalveto.app.ui.nav.ui.tab

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.google.android.material.tabs.TabLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zalveto.app.data.domain.DraftFax
import com.zalveto.app.ui.login.LoginActivity
import com.zalveto.app.ui.nav.ui.tab.inbox.InboxViewModel
import com.zalveto.app.util.AppConstants
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.zalveto.app.FaxTestSupport
import com.zalveto.app.R
import com.zalveto.app.ui.nav.ui.open
import com.zalveto.app.ui.nav.ui.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FaxFoldersTest : FaxTestSupport() {

    @Test
    fun inboxAndOutboxTabsListFaxesWithContactNamesStarsAndSendingBanner() {
        loginAnn()
        val faxId = faxFromBob()
        val main = openMain()
        val (inbox, outbox) = main.tabs()
        // rows(list, 1) asks for one row, and single() fails the test if the list holds more.
        val inboxRow = rows(inbox.requireView().findViewById(R.id.fax_log_rc_view), 1).single()
        assertEquals("Bobby", inboxRow.text(R.id.from))
        assertEquals("+1 415-555-0102", inboxRow.text(R.id.txt_primary))
        assertEquals("1 Page", inboxRow.text(R.id.pageCount))
        assertTrue(inboxRow.visible(R.id.newFaxLog))
        assertFalse(inbox.requireView().visible(R.id.no_fax_item_panel))
        // The outbox fills asynchronously, so its empty panel is polled instead of being asserted
        // at once.
        waitFor { outbox.requireView().visible(R.id.no_fax_item_panel) }
        assertFalse(outbox.requireView().visible(R.id.fax_sending_in_progress_outBox))

        // Each tap toggles the star, and the server's star field is polled to 1 and then back to
        // 0, so both directions reach the server.
        inboxRow.findViewById<View>(R.id.icon_star).performClick()
        waitFor { api("api/payload/faxlog/$faxId").getInt("star") == 1 }
        inboxRow.findViewById<View>(R.id.icon_star).performClick()
        waitFor { api("api/payload/faxlog/$faxId").getInt("star") == 0 }

        // The new outgoing fax is added only on the server, and the tabs are then shown anew by
        // opening the sent page and popping back, before the outbox is read.
        server.sendFax(ann, annPhone, bobPhone, pdf, null)
        main.open(R.id.nav_sent)
        Navigation.findNavController(main, R.id.nav_host_fragment).popBackStack()
        waitFor { main.shown() is TabLayoutFragment }
        // Returning through the back stack must still give both tabs.
        assertEquals(2, main.shown().requireView().findViewById<TabLayout>(R.id.tabLayout).tabCount)
        val outboxRow = rows(outbox.requireView().findViewById<RecyclerView>(R.id.fax_log_out_rc_view), 1).single()
        assertEquals("Bobby", outboxRow.text(R.id.from))
        // While a fax is still being sent, its row shows "Sending..." in the page-count field, and
        // the outbox's in-progress banner appears.
        assertEquals("Sending...", outboxRow.text(R.id.pageCount))
        assertTrue(outbox.requireView().visible(R.id.fax_sending_in_progress_outBox))
        assertFalse(outbox.requireView().visible(R.id.no_fax_item_panel))
    }

    @Test
    fun sentStarredTrashAndDraftsListTheirFoldersRestoreDeleteAndRemove() {
        loginAnn()
        // Seeds one received fax, one completed sent fax and a second sent fax left unfinished,
        // then stars the received fax through update.
        val received = faxFromBob()
        server.sendFax(ann, annPhone, bobPhone, pdf, null)
        server.completeSending()
        // Only one fax has been sent at this point, so single() takes its id before the second,
        // unfinished fax is added.
        val sent = server.sentFaxes(ann).single().id
        server.sendFax(ann, annPhone, bobPhone, pdf, null)
        update(received, "star", 1)
        val main = openMain()

        val sentbox = main.open(R.id.nav_sent).requireView()
        val sentRow = rows(sentbox.findViewById(R.id.sentbox_rc_view), 1).single()
        // The sent list holds one row, the completed fax, with "Sent" in the page-count field.
        assertEquals(listOf("Bobby", "Sent"), listOf(sentRow.text(R.id.from), sentRow.text(R.id.pageCount)))

        val starbox = main.open(R.id.nav_star).requireView()
        val starRow = rows(starbox.findViewById(R.id.starbox_rc_view), 1).single()
        // In the starred list the page-count field names the source folder, here "Inbox".
        assertEquals(listOf("Bobby", "Inbox"), listOf(starRow.text(R.id.from), starRow.text(R.id.pageCount)))
        starRow.findViewById<View>(R.id.icon_star).performClick()
        // Unstarring inside the starred list removes the row at once, before the server reports
        // star 0.
        assertTrue(starbox.visible(R.id.no_fax_item_panel))
        waitFor { api("api/payload/faxlog/$received").getInt("star") == 0 }

        // Both faxes are marked deleted on the server, so trash lists two rows, the sent fax
        // first.
        update(received, "delete", 1)
        update(sent, "delete", 1)
        val trash = main.open(R.id.nav_trash).requireView()
        val list = trash.findViewById<RecyclerView>(R.id.trashbox_rc_view)
        val (sentRowInTrash, receivedRowInTrash) = rows(list, 2)
        receivedRowInTrash.findViewById<View>(R.id.icon_restore).performClick()
        waitFor { api("api/payload/faxlog/$received").getInt("deleted") == 0 }
        // Restore drops the row from the list, leaving one item.
        assertEquals(1, list.adapter!!.itemCount)
        sentRowInTrash.findViewById<View>(R.id.icon_permanent_delete).performClick()
        // Permanent delete first opens a confirmation, and the next assertion shows that the
        // server still has deleted = 1 until it is confirmed.
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(1, server.sentFaxes(ann).count { it.deleted == 1 })
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Once confirmed, the server's deleted field becomes 2. The trash shows its empty panel,
        // and the server's deletedfax folder is empty.
        waitFor { server.sentFaxes(ann).single { it.id == sent }.deleted == 2 }
        assertTrue(trash.visible(R.id.no_fax_item_panel))
        assertEquals(0, folder("deletedfax").length())

        val user = AppConstants.loggedInUser!!.id
        // Builds two drafts to Bob, owned by the logged-in user: d0 holds a JSON list of two file
        // names, d1 holds no files.
        val (withFiles, plain) = listOf("[\"a.pdf\",\"b.pdf\"]", null).mapIndexed { i, files ->
            DraftFax("d$i").apply { phoneNumber = bobPhone; this.files = files; dateUpdated = 0L; userId = user }
        }
        runBlocking { db.faxDao().saveOrUpdateDraft(withFiles, plain) }
        val drafts = main.open(R.id.nav_draft).requireView()
        // The draft with two file names is labelled "2 Files", and single() picks it out of the
        // two rows.
        val draftRow = rows(drafts.findViewById(R.id.draft_log_rc_view), 2).single { it.text(R.id.draft_text_line_2) == "2 Files" }
        assertEquals(bobPhone, draftRow.text(R.id.draft_text_line_1))
        draftRow.findViewById<View>(R.id.icon_draft_delete).performClick()
        // Deleting it leaves only the file-less draft in the local database, whose second line is
        // the empty string.
        waitFor { runBlocking { db.faxDao().getAllDrafts(user) } == listOf(plain) }
        assertEquals("", rows(drafts.findViewById(R.id.draft_log_rc_view), 1).single().text(R.id.draft_text_line_2))
    }

    /** Lays out [page]'s one-row list, lets [change] add the Sending fax on top, reloads [folder], taps [view] of row 0. */
    private fun tapTopRowAfter(page: Fragment, listId: Int, folder: String, view: (View) -> View, change: () -> Unit): Int {
        val list = page.requireView().findViewById<RecyclerView>(listId)
        // The list is laid out with its one row before change runs, so the new top row may reuse
        // an existing row view.
        rows(list, 1)
        change()
        // Reloading the folder through the page's InboxViewModel makes the list two rows, with the
        // new sending fax at position 0.
        ViewModelProvider(page)[InboxViewModel::class.java].updateFaxList(folder)
        view(rows(list, 2)[0]).performClick()
        // Returns the count after the tap, so callers can check that the tap removed nothing.
        return list.adapter!!.itemCount
    }

    @Test
    fun sendingRowsOnRecycledRowsIgnoreTaps() {
        loginAnn()
        update(faxFromBob(), "star", 1)
        // Two faxes are sent and completed, and the first goes to trash, so the outbox, starred
        // and trash lists each start with one settled row.
        repeat(2) { server.sendFax(ann, annPhone, bobPhone, pdf, null) }
        server.completeSending()
        update(server.sentFaxes(ann).first().id, "delete", 1)
        val main = openMain()
        // lateinit lets the starred and trash steps reuse the id that sendFax returned inside the
        // outbox lambda.
        lateinit var sending: String
        tapTopRowAfter(main.tabs().second, R.id.fax_log_out_rc_view, "outbox", { it }) {
            sending = server.sendFax(ann, annPhone, bobPhone, pdf, null)
        }
        // Tapping the sending row in the outbox starts no activity.
        assertNull(shadowOf(main).nextStartedActivity)
        // Starring the sending fax puts it on top of the starred list, and tapping its star must
        // leave both rows.
        assertEquals(2, tapTopRowAfter(main.open(R.id.nav_star), R.id.starbox_rc_view, "starbox",
            { it.findViewById(R.id.icon_star) }) { update(sending, "star", 1) })
        // In trash, tapping restore on the sending fax must likewise leave both rows.
        assertEquals(2, tapTopRowAfter(main.open(R.id.nav_trash), R.id.trashbox_rc_view, "deletedfax",
            { it.findViewById(R.id.icon_restore) }) { update(sending, "delete", 1) })
    }

    @Test
    fun refusedTokenOnAFolderLogsOutToLogin() {
        loginAnn()
        val main = openMain()
        waitFor { server.pushToken(ann) != null }
        // Replacing the stored token with "expired" makes the server refuse the next folder
        // request.
        AppConstants.updateLoggedInUserJson(api("api/user/details"), "expired")
        main.open(R.id.nav_sent)
        // The refusal finishes the main screen, starts login and clears the logged-in user.
        waitFor { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertNull(AppConstants.loggedInUser)
    }
}
