/*
 * Exercises the fax detail screen against the test server through the real main screen, checking
 * each action both on screen and on the server through api. The detail screen is started by hand
 * from the intent the main screen fired (openFor), and its result is handed back with
 * returnResult. That way the main screen's list refresh and its navigation to the send screen run
 * as they do in the app. The last test launches the screen from a notification for a fax id the
 * server does not know.
 */
package com.zalveto.app.ui.faxlog

import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.zalveto.app.FaxTestSupport
import com.zalveto.app.R
import com.zalveto.app.ui.nav.ui.open
import com.zalveto.app.ui.nav.ui.shown
import com.zalveto.app.ui.nav.ui.tab.TabLayoutFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FaxLogDetailActivityTest : FaxTestSupport() {

    private fun FaxLogDetailActivity.tap(id: Int) = findViewById<View>(id).performClick()

    /**
     * The star's state is read from the resource id its drawable was created from.
     */
    private fun FaxLogDetailActivity.starShown(resId: Int) =
        shadowOf(findViewById<ImageView>(R.id.starFaxItem).drawable).createdFromResId == resId

    @Test
    fun detailFromInboxShowsMarksReadStarsRepliesForwardsAndDeletes() {
        loginAnn()
        val pdfFax = faxFromBob()
        server.sendFax(bob, bobPhone, annPhone, null, "hello")
        server.completeSending()
        // The text fax, sent after the PDF fax, is taken from index 0; row 0 of the inbox list
        // below is expected to be the same fax.
        val textFax = folder("inbox").getJSONObject(0)
        val id = textFax.getString("id")
        val main = openMain()
        val nav = Navigation.findNavController(main, R.id.nav_host_fragment)
        fun inbox() = main.tabs().first.requireView().findViewById<RecyclerView>(R.id.fax_log_rc_view)

        var (intent, detail) = openFor(main, rows(inbox(), 2)[0], FaxLogDetailActivity::class.java)
        val shown = listOf(R.id.fld_act_from_text, R.id.fld_act_to_text, R.id.fld_act_status_text, R.id.fld_act_date_text)
        // The date shows the first 16 characters of dateCreated with T replaced by a space, so
        // yyyy-MM-ddTHH:mm becomes yyyy-MM-dd HH:mm.
        assertEquals(listOf("+1 415-555-0102 (Bobby)", "+1 415-555-0101 (Me)", "Received",
            textFax.getString("dateCreated").take(16).replace('T', ' ')), shown.map { detail.window.decorView.text(it) })
        // Opening the fax marks it read on the server in the background, so the test waits for the
        // flag.
        waitFor { api("api/payload/faxlog/$id").getInt("read") == 1 }

        // The text fax has no file, so tapping the file line only shows a toast.
        detail.tap(R.id.fld_act_file_text)
        assertEquals("File not available", ShadowToast.getTextOfLatestToast())
        detail.tap(R.id.starFaxItem)
        waitFor { detail.starShown(R.drawable.ic_stared_fill_circle) }
        assertEquals(1, api("api/payload/faxlog/$id").getInt("star"))
        detail.tap(R.id.starFaxItem)
        waitFor { detail.starShown(R.drawable.ic_star_fill_circle) }
        assertEquals(0, api("api/payload/faxlog/$id").getInt("star"))

        // Reply and forward each finish the detail screen with a result. The main screen then
        // opens nav_send with the mode and the fax as JSON. The test pops back to the tabs and
        // reopens the detail, because the previous one has finished.
        for ((action, mode) in listOf(R.id.replyFaxItem to "reply", R.id.forwardFaxItem to "forward")) {
            detail.tap(action)
            returnResult(main, intent, detail)
            waitFor { nav.currentDestination?.id == R.id.nav_send }
            val args = nav.currentBackStackEntry!!.arguments!!
            assertEquals(mode, args.getString("mode"))
            assertEquals(id, JSONObject(args.getString("faxlog")!!).getString("id"))
            nav.popBackStack()
            waitFor { main.shown() is TabLayoutFragment }
            openFor(main, rows(inbox(), 2)[0], FaxLogDetailActivity::class.java).let { intent = it.first; detail = it.second }
        }

        detail.tap(R.id.deleteFaxItem)
        waitFor { detail.isFinishing }
        assertEquals(1, api("api/payload/faxlog/$id").getInt("deleted"))
        returnResult(main, intent, detail)
        waitFor { inbox().adapter!!.itemCount == 1 }
        // Only the PDF fax remains in the server's inbox.
        assertEquals(pdfFax, folder("inbox").getJSONObject(0).getString("id"))
    }

    @Test
    fun detailFromTrashRestoresAndPermanentlyDeletesAfterConfirming() {
        loginAnn()
        val first = faxFromBob()
        server.sendFax(bob, bobPhone, annPhone, pdf, null)
        server.completeSending()
        val second = folder("inbox").getJSONObject(0).getString("id")
        // Both faxes are moved to the trash through bulk-update before the main screen opens.
        update(first, "delete", 1)
        update(second, "delete", 1)
        val main = openMain()
        val list = main.open(R.id.nav_trash).requireView().findViewById<RecyclerView>(R.id.trashbox_rc_view)

        var (intent, detail) = openFor(main, rows(list, 2)[0], FaxLogDetailActivity::class.java)
        // A trashed fax shows the restore and permanent-delete controls in place of the normal
        // actions.
        assertFalse(detail.window.decorView.visible(R.id.faxlogdetail_available_mode))
        assertTrue(detail.window.decorView.visible(R.id.faxlogdetail_deleted_mode))
        detail.tap(R.id.restoreFaxItem)
        waitFor { detail.isFinishing }
        // The result carries the updated fax JSON, already marked as not deleted.
        assertEquals(0, JSONObject(shadowOf(detail).resultIntent.getStringExtra("result")!!).getInt("deleted"))
        // Row 0 is expected to be the second, newer fax.
        assertEquals(0, api("api/payload/faxlog/$second").getInt("deleted"))
        returnResult(main, intent, detail)
        waitFor { list.adapter!!.itemCount == 1 }

        openFor(main, rows(list, 1)[0], FaxLogDetailActivity::class.java).let { intent = it.first; detail = it.second }
        detail.tap(R.id.permanentDeleteFaxItem)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // Until the dialog is confirmed, the fax is still only in the trash.
        assertEquals(1, api("api/payload/faxlog/$first").getInt("deleted"))
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { detail.isFinishing }
        // After a permanent delete, the server no longer knows the id.
        assertEquals("no fax $first", api("api/payload/faxlog/$first").getString("error"))
        returnResult(main, intent, detail)
        waitFor { list.adapter!!.itemCount == 0 }
    }

    @Test
    fun notificationLaunchIgnoresTapsUntilTheFaxIsShown() {
        loginAnn()
        val intent = Intent(app, FaxLogDetailActivity::class.java).putExtra("mode", "notification")
            .putExtra("payload", JSONObject().put("faxLogId", "unknown").toString())
        val detail = Robolectric.buildActivity(FaxLogDetailActivity::class.java, intent).setup().get()
        // These taps come before any fax is shown, so none of them may finish the screen or start
        // another one.
        for (id in listOf(R.id.fld_act_file_text, R.id.fld_view_file_text, R.id.starFaxItem, R.id.replyFaxItem)) detail.tap(id)
        assertFalse(detail.isFinishing)
        assertNull(shadowOf(detail).nextStartedActivity)
    }
}
