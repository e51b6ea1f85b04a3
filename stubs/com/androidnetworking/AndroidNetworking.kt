// Stand-in for Fast Android Networking's AndroidNetworking: request builders over one OkHttpClient.
package com.androidnetworking

import android.content.Context
import com.androidnetworking.common.ANRequest
import com.androidnetworking.interfaces.ConnectionQualityChangeListener
import okhttp3.OkHttpClient

object AndroidNetworking {
    private var okHttpClient: OkHttpClient? = null
    internal val client: OkHttpClient get() = okHttpClient ?: OkHttpClient().also { okHttpClient = it }
    private var connectionQualityChangeListener: ConnectionQualityChangeListener? = null

    fun initialize(context: Context) {
        okHttpClient = OkHttpClient()
    }

    fun setConnectionQualityChangeListener(listener: ConnectionQualityChangeListener) {
        connectionQualityChangeListener = listener
    }

    fun get(url: String) = ANRequest.Builder("GET", url)

    fun post(url: String) = ANRequest.Builder("POST", url)

    fun download(url: String, dirPath: String, fileName: String) =
        ANRequest.Builder("GET", url).also { it.dirPath = dirPath; it.fileName = fileName }
}
