package com.zalveto.app.ui.price

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.zalveto.app.util.AppConstants

class Price : AppCompatActivity() {

    /**
     * Created in onCreate; used before then it throws.
     */
    lateinit var  android_web: WebView

    inner class MyWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Links marked by onPageFinished carry a "newtab:" prefix; stripping it leaves the
            // real address for the ACTION_VIEW intent.
            if (url!!.startsWith("newtab:")) {
                val newUrl = url.substring("newtab:".length, url.length)
                var intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(newUrl)
                startActivity(intent);
            } else {
                view!!.loadUrl(url)
            }

            // Both branches handled the address, so the WebView does not load it again.
            return true
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Rewrites every target="_blank" link to load in this WebView with a "newtab:" prefix,
            // so the click comes back to shouldOverrideUrlLoading and is sent to an external
            // viewer instead of opening a window.
            view?.loadUrl("javascript: var allLinks = document.getElementsByTagName('a'); if (allLinks) {var i;for (i=0; i<allLinks.length; i++) {var link = allLinks[i];var target = link.getAttribute('target'); if (target && target == '_blank') {link.setAttribute('target','_self');link.href = 'newtab:'+link.href;}}}");
        }
    }

    inner class MyChromeClient : WebChromeClient() {

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window .addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        android_web = WebView(this)
        setContentView(android_web)

        initWebView()
    }

    private fun initWebView() {
        android_web.settings.javaScriptEnabled = true
        android_web.settings.javaScriptCanOpenWindowsAutomatically = true
        android_web.webViewClient = MyWebViewClient()
        android_web.webChromeClient = MyChromeClient()
        android_web.loadUrl(pricingUrl)

        val userInfo = AppConstants.loggedInUser
        // Either value is null when no user is logged in; escapeJs then yields null and the
        // template writes the text "null" into the call.
        setUserInfoFromMobile(userInfo?.email, userInfo?.authToken)
    }

    private val pricingUrl = "https://zalveto.com/pricing.html"

    // Tells whether the given URL belongs to the same origin as the pricing page
    private fun isPricingOrigin(url: String?): Boolean {
        if (url == null) return false
        val expected = Uri.parse(pricingUrl)
        val actual = Uri.parse(url)
        // Scheme, host and port must all match, so a redirect to another host or to plain http
        // never receives the user's token.
        return expected.scheme.equals(actual.scheme, ignoreCase = true) &&
                expected.host.equals(actual.host, ignoreCase = true) &&
                expected.port == actual.port
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private fun escapeJs(value: String?): String? =
        value?.replace("\\", "\\\\")?.replace("'", "\\'")

    fun setUserInfoFromMobile(userName: String?, authToken: String?) {

        // Polls every 50 ms until the pricing page is loaded and its script answers, or the screen
        // is destroyed; there is no retry limit, so it keeps reposting while neither holds.
        Handler().postDelayed({
            // This method will be executed once the timer is over; it stops once the screen is gone.
            if (isDestroyed) return@postDelayed
            if (!isPricingOrigin(android_web.url)) {
                // Pricing page not shown yet, retry
                setUserInfoFromMobile(userName, authToken)
            } else {
                android_web.evaluateJavascript("javascript: setUserInfoFromMobile('${escapeJs(userName)}', '${escapeJs(authToken)}')") { // jsReturned value!
                    // evaluateJavascript reports an undefined result as the string "null", which
                    // is taken to mean the page function has not run yet.
                    if (!it.isNullOrEmpty() && it != "null") {
                        Log.d("wzytest", "return js value:$it")
                    } else {
                        // Page script not ready yet, retry
                        setUserInfoFromMobile(userName, authToken)
                    }
                }
            }
        }, 50)
    }
}
