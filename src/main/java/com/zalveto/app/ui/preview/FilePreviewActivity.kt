/*
 * Displays a fax or a local file as a PDF or an image, and returns the user's chosen action to the
 * launching activity. onCreate reads the launch extras. In faxlog mode, a JSON FaxLogVO is parsed
 * and its file is downloaded through FilePreviewViewModel; the result arrives as a LiveData event
 * in processLiveEvent, which renders the PDF. In singleFileDisk mode, a local path is shown
 * directly. operationalFilePath, which sharing needs, is set by whichever path runs, and hideMenu
 * is read when the options menu is built.
 */
package com.zalveto.app.ui.preview

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.zalveto.app.R
import com.zalveto.app.data.vo.FaxLogVO
import com.zalveto.app.data.vo.ViewModelEventBridge
import com.github.barteksc.pdfviewer.PDFView
import com.google.gson.Gson

import java.io.File
import java.net.URLConnection
import java.util.Date
import java.util.UUID

import org.json.JSONObject

class FilePreviewActivity : AppCompatActivity() {
	val TAG = "FilePreviewActivity"
	private lateinit var activityViewModel: FilePreviewViewModel
	/**
	 * When true, onCreateOptionsMenu inflates nothing; it is set for local files and for fax logs
	 * whose deleted value is above zero.
	 */
	private var hideMenu: Boolean = false
	/**
	 * Path of the file being shown. shareCurrentFile does nothing while it is null or empty, for
	 * example until a fax download completes.
	 */
	private var operationalFilePath: String? = null
	/**
	 * Assigned only in faxlog mode; reading it in any other mode throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var faxLogVO: FaxLogVO

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_file_preview)

		activityViewModel = ViewModelProvider(this).get(FilePreviewViewModel::class.java)
		// Download results reach the screen as events; null values are skipped.
		activityViewModel.viewModelEventBridge.observe(this, Observer {
			if (it != null) processLiveEvent(it)
		})

		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		val receivedIntent = intent
		val receivedExtras = receivedIntent.extras
		if (receivedExtras != null) {
			// Modes are compared ignoring case, so "FAXLOG" also selects the fax path. A missing
			// mode does nothing, and an unknown mode is only logged.
			val receivedMode = receivedExtras.get("mode")?.toString()
			if (receivedMode != null) {
				if (receivedMode.equals("faxlog", true)) {
					val faxLogVOStr = receivedExtras.get("faxLogVO")?.toString()
					if (faxLogVOStr != null) {
						retainFaxLog(faxLogVOStr)
					}
				} else if (receivedMode.equals("singleFileDisk", true)) {
					val receivedFilePath = receivedExtras.get("filePath")?.toString()
					if (receivedFilePath != null) {
						val fileType = receivedExtras.get("fileType")?.toString()
						openInSingleFileMode(receivedFilePath, fileType)
					}
				} else {
					Log.d(TAG, "mode not matched")
				}
			}
		}

		findViewById<ImageView>(R.id.starFaxItem).setOnClickListener {
			finishFlow("star")
		}

		findViewById<ImageView>(R.id.deleteFaxItem).setOnClickListener {
			finishFlow("delete")
		}

		findViewById<ImageView>(R.id.replyFaxItem).setOnClickListener {
			finishFlow("reply")
		}

		findViewById<ImageView>(R.id.forwardFaxItem).setOnClickListener {
			finishFlow("forward")
		}

		findViewById<ImageView>(R.id.shareFaxItem).setOnClickListener {
			shareCurrentFile()
		}

	}

	/**
	 * Records the share path and hides the menu and the faxlogdetail_ll_6 section, then picks a
	 * viewer by fileType, ignoring case. A null fileType, or one other than image or pdf, loads no
	 * content.
	 */
	fun openInSingleFileMode(filePath: String, fileType: String?) {
		operationalFilePath = filePath

		hideMenu = true

		val faxlogdetail_ll_6 = findViewById<ConstraintLayout>(R.id.faxlogdetail_ll_6)
		faxlogdetail_ll_6.visibility = View.GONE

		if (fileType != null) if (fileType.equals("image", true)) {
			val pictureViewer = findViewById<ImageView>(R.id.picture_viewer)
			pictureViewer.visibility = View.VISIBLE
			val pdfViewer = findViewById<PDFView>(R.id.pdf_viewer)
			pdfViewer.visibility = View.GONE
			showImage(filePath)
		} else if (fileType.equals("pdf", true)) {
			val pictureViewer = findViewById<ImageView>(R.id.picture_viewer)
			pictureViewer.visibility = View.GONE
			val pdfViewer = findViewById<PDFView>(R.id.pdf_viewer)
			pdfViewer.visibility = View.VISIBLE
			showPDF(filePath)
		}

	}

	/**
	 * hideMenu must already be set when the framework builds this menu; changing it later has no
	 * effect on a menu already built.
	 */
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (!hideMenu) menuInflater.inflate(R.menu.file_preview_menu, menu)
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// Handle action bar item clicks here.
		return when (item.itemId) {
			R.id.action_starFaxItem -> {
				finishFlow("star")
				true
			}
			R.id.action_deleteFaxItem -> {
				finishFlow("delete")
				true
			}
			R.id.action_replyFaxItem -> {
				finishFlow("reply")
				true
			}
			R.id.action_forwardFaxItem -> {
				finishFlow("forward")
				true
			}
			R.id.action_shareFaxItem -> {
				shareCurrentFile()
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	/**
	 * Hands the action name back under the extra "mode" with RESULT_OK, for example "delete", and
	 * closes the screen.
	 */
	fun finishFlow(mode: String) {
		val faxlogDetailIntent = Intent()
		faxlogDetailIntent.putExtra("mode", mode)
		setResult(RESULT_OK, faxlogDetailIntent)
		finish()
	}

	/**
	 * Parses the fax log with Gson. A deleted value above zero hides the menu and the action
	 * section; star 1 or 0 picks the filled or plain star icon, and other values keep the layout's
	 * icon. The file URL is then downloaded.
	 */
	private fun retainFaxLog(faxLogVOStr: String) {
		Log.d(TAG, "faxLogVOStr is " + faxLogVOStr)
		val gson = Gson()
		faxLogVO = gson.fromJson(faxLogVOStr, FaxLogVO::class.java)
		Log.d(TAG, "File URL is " + faxLogVO.fileURL)

		if (faxLogVO.deleted > 0) {
			hideMenu = true

			val faxlogdetail_ll_6 = findViewById<ConstraintLayout>(R.id.faxlogdetail_ll_6)
			faxlogdetail_ll_6.visibility = View.GONE
		}

		if (faxLogVO.star == 1) {
			findViewById<ImageView>(R.id.starFaxItem).setImageResource(R.drawable.ic_stared_fill_circle)
		} else if (faxLogVO.star == 0) {
			findViewById<ImageView>(R.id.starFaxItem).setImageResource(R.drawable.ic_star_fill_circle)
		}


		downloadFaxFile(faxLogVO.fileURL)
	}

	/**
	 * A null URL does nothing. The progress bar stays visible until processLiveEvent receives a
	 * completion or error event. The timestamp in the name keeps successive downloads from reusing
	 * one file name unless they start in the same millisecond.
	 */
	fun downloadFaxFile(fileURL: String?) {
		if (fileURL != null) {
			Log.d(TAG, "FileURL " + fileURL)
			val progress = findViewById<ProgressBar>(R.id.fileView_progress_bar)
			progress.visibility = View.VISIBLE

			// getExternalFilesDir can return null when shared storage is unavailable, and the !!
			// then throws.
			val dirPath: String = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath
			val fileName: String = "fax-download-" + Date().time + ".pdf"
			activityViewModel.downloadFaxFile(fileURL, dirPath, fileName)
		}
	}

	/**
	 * Uses the event's fileFullPath both as the share path and as the PDF to render; a missing key
	 * gives an empty string from optString.
	 */
	private fun updateDownloadedFile(fileJson: JSONObject) {
		Log.d(TAG, "Downloaded Json = " + fileJson.toString())

		val file = JSONObject()
		file.put("strKey", UUID.randomUUID()).put("title", fileJson.optString("fileName"))
			.put("type", "file").put("fullPath", fileJson.optString("fileFullPath"))

		operationalFilePath = fileJson.optString("fileFullPath")

		showPDF(fileJson.optString("fileFullPath"))

	}

	/**
	 * decodeFile returns null for a file it cannot decode, which leaves the ImageView blank.
	 */
	private fun showImage(filePath: String) {
		val imageView: ImageView = findViewById(R.id.picture_viewer)
		val myBitmap = BitmapFactory.decodeFile(filePath)
		imageView.setImageBitmap(myBitmap)
	}

	/**
	 * Opens at the first page with vertical swiping. Each page error shows a toast, each render
	 * fits the pages to the view width, and invalid pages are painted white.
	 */
	private fun showPDF(filePath: String) {
		val pdfView: PDFView = findViewById(R.id.pdf_viewer)
		val file: File = File(filePath)
		pdfView.fromFile(file).password(null).defaultPage(0).enableSwipe(true).swipeHorizontal(false)
			.enableDoubletap(true).onPageError { page, t ->
				Toast.makeText(
					this@FilePreviewActivity,
					"Error",
					Toast.LENGTH_LONG
				).show()
			}.onRender { nbPages, pageWidth, pageHeight ->
			pdfView.fitToWidth()
		}.enableAnnotationRendering(true).invalidPageColor(Color.WHITE).load()
	}

	fun shareCurrentFile() {
		// The MIME type is guessed from the file name's extension.
		if (operationalFilePath != null && operationalFilePath!!.length > 0) {
			val shareIntent = Intent();
			shareIntent.setAction(Intent.ACTION_SEND)
			shareIntent.setType(URLConnection.guessContentTypeFromName(operationalFilePath));
			// The file is handed on through the app's FileProvider: file URIs may not leave the app.
			shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "$packageName.fileprovider", File(operationalFilePath!!)));
			// Lets the receiving app read the content URI for this share.
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
			startActivity(Intent.createChooser(shareIntent, "Share File"));
		}
	}

	/**
	 * Dispatches view-model events by command name. On completion it hides the progress bar and
	 * shows the file described by jsonMessage, which must be a JSONObject or the cast throws. A
	 * download error hides the bar and shows a toast, "error" is only logged, and other names are
	 * ignored.
	 */
	fun processLiveEvent(liveEvent: ViewModelEventBridge<Any>) {
		when (liveEvent.commandName) {
			"download-file-complete" -> {
				val progress = findViewById<ProgressBar>(R.id.fileView_progress_bar)
				progress.visibility = View.GONE
				val fileJson: JSONObject = liveEvent.jsonMessage as JSONObject
				updateDownloadedFile(fileJson)
			}
			"error-download-file" -> {
				val progress = findViewById<ProgressBar>(R.id.fileView_progress_bar)
				progress.visibility = View.GONE
				Toast.makeText(this@FilePreviewActivity, "Error in viewing file", Toast.LENGTH_LONG)
					.show()
			}
			"error" -> {
				Log.d(TAG, "Ignore " + liveEvent.commandName + " with error " + liveEvent.jsonMessage)
			}
		}
	}

	/**
	 * The up arrow behaves like the back button, so no action result is set.
	 */
	override fun onSupportNavigateUp(): Boolean {
		onBackPressed()
		return true
	}
}
