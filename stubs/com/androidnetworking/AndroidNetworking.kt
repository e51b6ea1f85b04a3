// Stand-in for Fast Android Networking's AndroidNetworking: request builders over one OkHttpClient, and the connection-quality measure.
package com.androidnetworking

import android.content.Context
import com.androidnetworking.common.ANRequest
import com.androidnetworking.common.ConnectionQuality
import com.androidnetworking.common.deliver
import com.androidnetworking.interfaces.ConnectionQualityChangeListener
import okhttp3.OkHttpClient

object AndroidNetworking {
    private var okHttpClient: OkHttpClient? = null
    internal val client: OkHttpClient get() = okHttpClient ?: OkHttpClient().also { okHttpClient = it }
    private var connectionQualityChangeListener: ConnectionQualityChangeListener? = null
    private var connectionQuality = ConnectionQuality.UNKNOWN

    fun initialize(context: Context) {
        // The context is ignored, so this client has no HTTP cache, whereas the library's
        // initialize sets one up in the app's cache directory.
        okHttpClient = OkHttpClient()
        connectionQuality = ConnectionQuality.UNKNOWN
    }

    /** Measures a finished response in kbit/s; when its quality class changes, tells the listener on the main thread. */
    @Synchronized
    internal fun measured(bytes: Long, sentAtMillis: Long) {
        val bandwidth = (bytes * 8 / maxOf(1L, System.currentTimeMillis() - sentAtMillis)).toInt()
        val quality = when {
            bandwidth < 150 -> ConnectionQuality.POOR
            bandwidth < 550 -> ConnectionQuality.MODERATE
            bandwidth < 2000 -> ConnectionQuality.GOOD
            else -> ConnectionQuality.EXCELLENT
        }
        if (quality == connectionQuality) return
        connectionQuality = quality
        val listener = connectionQualityChangeListener ?: return
        deliver { listener.onChange(quality, bandwidth) }
    }

    fun setConnectionQualityChangeListener(listener: ConnectionQualityChangeListener) {
        connectionQualityChangeListener = listener
    }

    fun get(url: String) = ANRequest.Builder("GET", url)

    fun post(url: String) = ANRequest.Builder("POST", url)

    fun download(url: String, dirPath: String, fileName: String) =
        ANRequest.Builder("GET", url).also { it.dirPath = dirPath; it.fileName = fileName }
}
