// Stand-in for Fast Android Networking's ANRequest: runs the request on OkHttp and calls the listeners on the main thread.
package com.androidnetworking.common

import android.os.Handler
import android.os.Looper
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import com.androidnetworking.interfaces.DownloadProgressListener
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.ParsedRequestListener
import com.androidnetworking.interfaces.UploadProgressListener
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URLConnection
import java.net.URLEncoder

private val JSON = "application/json; charset=utf-8".toMediaType()
private val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create()

internal fun deliver(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post { block() }
}

private fun connectionError(e: IOException) = ANError(0, null, "connectionError", e.toString(), e)

private fun serverError(response: Response, body: String) =
    ANError(response.code, body, "responseFromServerError", "HTTP ${response.code}", null)

class ANRequest internal constructor(private val builder: Builder) {
    private var uploadProgressListener: UploadProgressListener? = null
    private var downloadProgressListener: DownloadProgressListener? = null

    open class Builder internal constructor(internal val method: String, internal var url: String) {
        internal val headers = Headers.Builder()
        internal var jsonBody: String? = null
        internal var tag: Any? = null
        internal var dirPath: String? = null
        internal var fileName: String? = null

        fun addHeaders(name: String, value: String) = apply { headers.add(name, value) }

        fun addPathParameter(name: String, value: String) = apply {
            url = url.replace("{$name}", URLEncoder.encode(value, "UTF-8").replace("+", "%20"))
        }

        fun addJSONObjectBody(body: JSONObject) = apply { jsonBody = body.toString() }

        fun addJSONArrayBody(body: JSONArray) = apply { jsonBody = body.toString() }

        /**
         * Only set as the OkHttp request tag; the library also cancels requests by tag, which this
         * stub gives no way to do.
         */
        fun setTag(tag: Any) = apply { this.tag = tag }

        /**
         * Returns the builder unchanged, so OkHttp's dispatcher alone decides when calls run,
         * whereas the library orders its queue by priority.
         */
        fun setPriority(priority: Priority) = this

        fun build() = ANRequest(this)

        internal open fun body(): RequestBody? = jsonBody?.toRequestBody(JSON)
    }

    class MultiPartBuilder(url: String) : Builder("POST", url) {
        private val parts = MultipartBody.Builder().setType(MultipartBody.FORM)

        fun addMultipartParameter(name: String, value: String) = apply { parts.addFormDataPart(name, value) }

        fun addMultipartFile(name: String, file: File) = apply {
            val type = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
            parts.addFormDataPart(name, file.name, file.asRequestBody(type.toMediaType()))
        }

        override fun body(): RequestBody = parts.build()
    }

    fun setUploadProgressListener(listener: UploadProgressListener) = apply { uploadProgressListener = listener }

    fun setDownloadProgressListener(listener: DownloadProgressListener) = apply { downloadProgressListener = listener }

    fun getAsJSONObject(listener: JSONObjectRequestListener) =
        getAs({ JSONObject(it) }, listener::onResponse, listener::onError)

    fun getAsJSONArray(listener: JSONArrayRequestListener) =
        getAs({ JSONArray(it) }, listener::onResponse, listener::onError)

    fun <T> getAsObject(type: Class<T>, listener: ParsedRequestListener<T>) =
        getAs({ gson.fromJson(it, type) }, listener::onResponse, listener::onError)

    fun <T> getAsObjectList(type: Class<T>, listener: ParsedRequestListener<List<T>>) = getAs(
        { gson.fromJson<List<T>>(it, TypeToken.getParameterized(List::class.java, type).type) },
        listener::onResponse, listener::onError
    )

    fun executeForJSONObject(): ANResponse<JSONObject> = try {
        call().execute().use { ANResponse(read(it) { text -> JSONObject(text) }, null) }
    } catch (e: ANError) {
        ANResponse<JSONObject>(null, e)
    } catch (e: IOException) {
        ANResponse<JSONObject>(null, connectionError(e))
    }

    fun startDownload(listener: DownloadListener) = enqueue(listener::onError) { response ->
        val body = response.body!!
        if (!response.isSuccessful) throw serverError(response, body.string())
        val total = body.contentLength()
        val file = File(builder.dirPath!!, builder.fileName!!)
        file.parentFile?.mkdirs()
        body.byteStream().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(8192)
                var done = 0L
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    done += count
                    val soFar = done
                    downloadProgressListener?.let { deliver { it.onProgress(soFar, total) } }
                }
                AndroidNetworking.measured(done, response.sentRequestAtMillis)
            }
        }
        deliver { listener.onDownloadComplete() }
    }

    private fun <R> getAs(convert: (String) -> R, onResponse: (R) -> Unit, onError: (ANError) -> Unit) =
        enqueue(onError) { response ->
            val result = read(response, convert)
            deliver { onResponse(result) }
        }

    private fun <R> read(response: Response, convert: (String) -> R): R {
        val text = response.body!!.string()
        AndroidNetworking.measured(text.toByteArray().size.toLong(), response.sentRequestAtMillis)
        if (!response.isSuccessful) throw serverError(response, text)
        return try {
            convert(text)
        } catch (e: Exception) {
            throw ANError(response.code, text, "parseError", e.toString(), e)
        }
    }

    private fun enqueue(onError: (ANError) -> Unit, handle: (Response) -> Unit) {
        call().enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                deliver { onError(connectionError(e)) }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use(handle)
                } catch (e: ANError) {
                    deliver { onError(e) }
                } catch (e: IOException) {
                    deliver { onError(connectionError(e)) }
                }
            }
        })
    }

    private fun call(): Call {
        val body = builder.body()
        val listener = uploadProgressListener
        val request = Request.Builder()
            .url(builder.url)
            .headers(builder.headers.build())
            .method(builder.method, if (body != null && listener != null) ProgressBody(body, listener) else body)
            .tag(builder.tag)
            .build()
        return AndroidNetworking.client.newCall(request)
    }
}

private class ProgressBody(private val body: RequestBody, private val listener: UploadProgressListener) : RequestBody() {
    override fun contentType() = body.contentType()

    override fun contentLength() = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var done = 0L
        val counting = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                done += byteCount
                val soFar = done
                deliver { listener.onProgress(soFar, total) }
            }
        }.buffer()
        body.writeTo(counting)
        counting.flush()
    }
}
