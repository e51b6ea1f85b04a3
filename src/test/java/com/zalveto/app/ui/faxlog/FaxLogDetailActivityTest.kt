package com.zalveto.app.ui.faxlog

import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zalveto.app.FaxTestSupport
import com.zalveto.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FaxLogDetailActivityTest : FaxTestSupport() {

    private fun FaxLogDetailActivity.tap(id: Int) = findViewById<View>(id).performClick()

    private fun FaxLogDetailActivity.starShown(resId: Int) =
        shadowOf(findViewById<ImageView>(R.id.starFaxItem).drawable).createdFromResId == resId

    @Test
    fun detailFromInboxShowsFaxMarksReadStarsOpensFileAndDeletes() {
        loginAnn()
        val pdfFax = faxFromBob()
        server.sendFax(bob, bobPhone, annPhone, null, "hello")
        server.completeSending()
        val textFax = folder("inbox").getJSONObject(0)
        val main = openMain()
        val list = main.tabs().first.requireView().findViewById<RecyclerView>(R.id.fax_log_rc_view)

        val (intent, detail) = openFor(main, rows(list, 2)[0], FaxLogDetailActivity::class.java)
        assertEquals("+1 415-555-0102 (Bobby)", detail.window.decorView.text(R.id.fld_act_from_text))
        assertEquals("+1 415-555-0101 (Me)", detail.window.decorView.text(R.id.fld_act_to_text))
        assertEquals("Received", detail.window.decorView.text(R.id.fld_act_status_text))
        assertEquals(textFax.getString("dateCreated").take(16).replace('T', ' '),
            detail.window.decorView.text(R.id.fld_act_date_text))
        waitFor { api("api/payload/faxlog/${textFax.getString("id")}").getInt("read") == 1 }

        detail.tap(R.id.fld_act_file_text)
        assertEquals("File not available", ShadowToast.getTextOfLatestToast())
        detail.tap(R.id.starFaxItem)
        waitFor { detail.starShown(R.drawable.ic_stared_fill_circle) }
        assertEquals(1, api("api/payload/faxlog/${textFax.getString("id")}").getInt("star"))
        detail.tap(R.id.starFaxItem)
        waitFor { detail.starShown(R.drawable.ic_star_fill_circle) }
        assertEquals(0, api("api/payload/faxlog/${textFax.getString("id")}").getInt("star"))

        detail.tap(R.id.deleteFaxItem)
        waitFor { detail.isFinishing }
        assertEquals(1, api("api/payload/faxlog/${textFax.getString("id")}").getInt("deleted"))
        returnResult(main, intent, detail)
        waitFor { list.adapter!!.itemCount == 1 }
        assertEquals(pdfFax, folder("inbox").getJSONObject(0).getString("id"))
    }

    @Test
    fun detailFromTrashRestoresAndPermanentlyDeletesAfterConfirming() {
        loginAnn()
        val first = faxFromBob()
        server.sendFax(bob, bobPhone, annPhone, pdf, null)
        server.completeSending()
        val second = folder("inbox").getJSONObject(0).getString("id")
        update(first, "delete", 1)
        update(second, "delete", 1)
        val main = openMain()
        val list = main.open(R.id.nav_trash).requireView().findViewById<RecyclerView>(R.id.trashbox_rc_view)

        var (intent, detail) = openFor(main, rows(list, 2)[0], FaxLogDetailActivity::class.java)
        assertFalse(detail.window.decorView.visible(R.id.faxlogdetail_available_mode))
        assertTrue(detail.window.decorView.visible(R.id.faxlogdetail_deleted_mode))
        detail.tap(R.id.restoreFaxItem)
        waitFor { detail.isFinishing }
        assertEquals(0, api("api/payload/faxlog/$second").getInt("deleted"))
        returnResult(main, intent, detail)
        waitFor { list.adapter!!.itemCount == 1 }

        openFor(main, rows(list, 1)[0], FaxLogDetailActivity::class.java).let { intent = it.first; detail = it.second }
        detail.tap(R.id.permanentDeleteFaxItem)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(1, api("api/payload/faxlog/$first").getInt("deleted"))
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { detail.isFinishing }
        assertEquals("no fax $first", api("api/payload/faxlog/$first").getString("error"))
        returnResult(main, intent, detail)
        waitFor { list.adapter!!.itemCount == 0 }
    }
}
