// Stand-in for com.github.barteksc:android-pdf-viewer's PDFView: renders nothing; load() checks the file is a PDF and counts its pages.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import java.io.File
import java.io.IOException

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    fun fromFile(file: File): Configurator = Configurator(file)

    fun fitToWidth() {
    }

    inner class Configurator(private val file: File) {
        private var password: String? = null
        private var defaultPage = 0
        private var enableSwipe = true
        private var swipeHorizontal = false
        private var enableDoubletap = true
        private var enableAnnotationRendering = false
        private var invalidPageColor = 0
        private var onPageError: ((Int, Throwable) -> Unit)? = null
        private var onRender: ((Int, Float, Float) -> Unit)? = null

        /**
         * Kept but never used, unlike the library, which opens encrypted files with it.
         */
        fun password(password: String?) = apply { this.password = password }
        fun defaultPage(defaultPage: Int) = apply { this.defaultPage = defaultPage }
        fun enableSwipe(enableSwipe: Boolean) = apply { this.enableSwipe = enableSwipe }
        fun swipeHorizontal(swipeHorizontal: Boolean) = apply { this.swipeHorizontal = swipeHorizontal }
        fun enableDoubletap(enableDoubletap: Boolean) = apply { this.enableDoubletap = enableDoubletap }
        fun enableAnnotationRendering(enable: Boolean) = apply { this.enableAnnotationRendering = enable }
        fun invalidPageColor(invalidPageColor: Int) = apply { this.invalidPageColor = invalidPageColor }
        fun onPageError(listener: (page: Int, t: Throwable) -> Unit) = apply { onPageError = listener }
        fun onRender(listener: (nbPages: Int, pageWidth: Float, pageHeight: Float) -> Unit) = apply { onRender = listener }

        fun load() {
            val text = if (file.isFile) String(file.readBytes(), Charsets.ISO_8859_1) else ""
            if (!text.startsWith("%PDF")) {
                // The library sends a file it cannot open to an onError listener; onPageError
                // there is for single pages that fail to render.
                onPageError?.invoke(defaultPage, IOException("Not a PDF file: " + file.path))
                return
            }
            val nbPages = Regex("/Type\\s*/Page(?!s)").findAll(text).count().coerceAtLeast(1)
            onRender?.invoke(nbPages, width.toFloat(), height.toFloat())
        }
    }
}
