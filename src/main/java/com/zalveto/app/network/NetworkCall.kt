/*
 * Downloads one fax file into a local directory with the Fast Android Networking library and
 * reports the result through a LiveData the caller supplies. Progress is only logged. On
 * completion it posts a download-file-complete event carrying a JSON object with the file name,
 * full path and directory. On failure it posts error-download-file carrying the ANError itself, so
 * the observer tells the two outcomes apart by command name.
 */
package com.zalveto.app.network

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import com.androidnetworking.interfaces.DownloadProgressListener
import com.zalveto.app.data.vo.ViewModelEventBridge
import org.json.JSONObject
import java.io.File

object NetworkCall {

    fun downloadFaxFile(
        fileURL: String,
        dirPath: String,
        fileName: String,
        _viewModelEventBridge: MutableLiveData<ViewModelEventBridge<Any>>,
        TAG: String
    ) {


        // Every download carries the same downloadTest tag, whatever file is requested.
        AndroidNetworking.download(fileURL, dirPath, fileName)
            .setTag("downloadTest")
            .setPriority(Priority.MEDIUM)
            .build()
            .setDownloadProgressListener(object : DownloadProgressListener {
                override fun onProgress(bytesDownloaded: Long, totalBytes: Long) {
                    Log.d(TAG, "Downloaded $bytesDownloaded from total $totalBytes")
                }
            })
            .startDownload(object : DownloadListener {
                override fun onDownloadComplete() {
                    // For example, with dirPath /data/files and fileName a.pdf, fileFullPath
                    // becomes /data/files/a.pdf.
                    val _jsonObject = JSONObject().put(
                        "fileName", fileName
                    )
                        .put(
                            "fileFullPath", dirPath + File.separator + fileName
                        ).put(
                            "dirPath", dirPath
                        )
                    // LiveData.value may only be set on the main thread, so this relies on the
                    // listener being called there.
                    _viewModelEventBridge.value = ViewModelEventBridge(
                        "download-file-complete",
                        _jsonObject
                    )
                }

                // The log and the event both carry the same error, so the observer can read its
                // code and body as well.
                override fun onError(error: ANError) {
                    Log.d(
                        TAG, "Error with code " + error.errorCode + ", with body " + error.errorBody
                                + ",with Detail " + error.errorDetail
                    )
                    _viewModelEventBridge.value = ViewModelEventBridge(
                        "error-download-file",
                        error
                    )
                }
            })

    }
}
