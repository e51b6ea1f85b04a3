// Stand-in for Fast Android Networking's listener interfaces.
package com.androidnetworking.interfaces

import com.androidnetworking.common.ConnectionQuality
import com.androidnetworking.error.ANError
import org.json.JSONArray
import org.json.JSONObject

interface JSONObjectRequestListener {
    fun onResponse(response: JSONObject)
    fun onError(anError: ANError)
}

interface JSONArrayRequestListener {
    fun onResponse(response: JSONArray)
    fun onError(anError: ANError)
}

interface ParsedRequestListener<T> {
    fun onResponse(response: T)
    fun onError(anError: ANError)
}

interface DownloadListener {
    fun onDownloadComplete()
    fun onError(anError: ANError)
}

interface DownloadProgressListener {
    fun onProgress(bytesDownloaded: Long, totalBytes: Long)
}

fun interface UploadProgressListener {
    fun onProgress(bytesUploaded: Long, totalBytes: Long)
}

interface ConnectionQualityChangeListener {
    fun onChange(currentConnectionQuality: ConnectionQuality, currentBandwidth: Int)
}
