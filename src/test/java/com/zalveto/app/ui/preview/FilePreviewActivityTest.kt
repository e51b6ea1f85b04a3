/*
 * Tests the file preview screen in two modes. Opened from a fax's detail, it downloads the fax PDF
 * into the app's external Downloads folder and shares it through a file-provider URI. Its star,
 * reply, forward and delete actions go back to the detail through returnResult. Opened on a local
 * image, it shows only the picture, with no actions and an empty menu.
 */
package com.zalveto.app.ui.preview

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.zalveto.app.FaxTestSupport
import com.zalveto.app.R
import com.zalveto.app.ui.faxlog.FaxLogDetailActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
class FilePreviewActivityTest : FaxTestSupport() {

    /** Items of the action bar's menu. */
    private fun FilePreviewActivity.menuSize() =
        findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu.size()

    @Test
    fun viewFileDownloadsThePdfSharesItAndActionsComeBackToTheDetail() {
        loginAnn()
        val faxId = faxFromBob()
        val main = openMain()
        val list = main.tabs().first.requireView().findViewById<RecyclerView>(R.id.fax_log_rc_view)
        val (detailIntent, detail) = openFor(main, rows(list, 1)[0], FaxLogDetailActivity::class.java)
        val viewFile = detail.findViewById<View>(R.id.fld_view_file_text)

        val (intent, preview) = openFor(detail, viewFile, FilePreviewActivity::class.java)
        val downloads = preview.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        // The progress bar hiding marks the end of the download, and exactly one file then sits in
        // Downloads holding the PDF's bytes.
        waitFor { !preview.window.decorView.visible(R.id.fileView_progress_bar) }
        val file = downloads.listFiles()!!.single()
        assertArrayEquals(pdf, file.readBytes())
        assertNull(ShadowToast.getTextOfLatestToast())
        // This mode shows five menu items, while image mode shows none.
        assertEquals(5, preview.menuSize())
        preview.findViewById<View>(R.id.shareFaxItem).performClick()
        val share = shadowOf(preview).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("application/pdf", share.type)
        // The shared URI combines the file provider authority, the downloads path and the Download
        // directory with the file's name.
        assertEquals(Uri.parse("content://com.zalveto.app.fileprovider/downloads/Download/${file.name}"),
            share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        preview.findViewById<View>(R.id.starFaxItem).performClick()
        // The star click sets the preview's result, returnResult hands it to the detail, and after
        // that the server's star is polled to 1.
        returnResult(detail, intent, preview)
        waitFor { api("api/payload/faxlog/$faxId").getInt("star") == 1 }
        // Each action uses a fresh preview built from the same intent. The detail's result then
        // carries the matching mode, with delete giving "attrib", and a JSON result holding the
        // fax id.
        for ((action, mode) in listOf(R.id.replyFaxItem to "reply", R.id.forwardFaxItem to "forward", R.id.deleteFaxItem to "attrib")) {
            val again = Robolectric.buildActivity(FilePreviewActivity::class.java, intent).setup().get()
            again.findViewById<View>(action).performClick()
            returnResult(detail, intent, again)
            waitFor { shadowOf(detail).resultIntent?.getStringExtra("mode") == mode }
            assertEquals(faxId, org.json.JSONObject(shadowOf(detail).resultIntent.getStringExtra("result")!!).getString("id"))
        }
        // After the loop the fax is marked deleted on the server.
        assertEquals(1, api("api/payload/faxlog/$faxId").getInt("deleted"))
    }

    @Test
    fun localImageOpensInSingleFileModeWithActionsHidden() {
        // A 4x4 PNG is written to internal storage, so the preview reads it from disk without any
        // server.
        val image = File(app.filesDir, "page.png")
        image.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val intent = Intent(app, FilePreviewActivity::class.java)
            .putExtra("mode", "singleFileDisk").putExtra("filePath", image.path).putExtra("fileType", "image")
        val preview = Robolectric.buildActivity(FilePreviewActivity::class.java, intent).setup().visible().get()
        val root = preview.window.decorView
        assertTrue(root.visible(R.id.picture_viewer))
        assertFalse(root.visible(R.id.pdf_viewer))
        assertFalse(root.visible(R.id.faxlogdetail_ll_6))
        assertNotNull(preview.findViewById<android.widget.ImageView>(R.id.picture_viewer).drawable)
        assertEquals(0, preview.menuSize())
    }
}
