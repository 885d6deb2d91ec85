/*
 * Opens one server page in a full-screen WebView with JavaScript on. The page type and the title
 * arrive as intent extras, and the type and the signed-in username are set as query parameters on
 * the PAGE address before loading. startSelf either opens the page at once or first asks
 * ApiService for the address list, passing each callback on to the caller's listener.
 */
package com.dranetor.fifa

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.dranetor.fifa.http.ApiService
import com.dranetor.fifa.http.Url
import com.dranetor.fifa.utils.UrlUtil
import com.dranetor.fifa.utils.UserManager

/** Shows the server's page of one type for the signed-in account. */
class WebViewActivity : AppCompatActivity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(TITLE)
        webView = WebView(this)
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        // TYPE must be present, and a missing extra throws here; startSelf sets it on every intent
        // it builds.
        val params = mapOf("type" to intent.getStringExtra(TYPE)!!, "username" to UserManager.userName)
        webView.loadUrl(UrlUtil.addOrChangeParam(Url.api.PAGE, params))
    }

    /**
     * Back walks through the page history first and leaves the activity only from the first page.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    companion object {
        private const val TYPE = "type"
        private const val TITLE = "title"

        /** With a listener, the page opens once the API address list has loaded. */
        fun startSelf(context: Context, type: String, title: String, listener: ApiService.OnFinishListener<Int>? = null) {
            val open = { context.startActivity(Intent(context, WebViewActivity::class.java).putExtra(TYPE, type).putExtra(TITLE, title)) }
            if (listener == null) {
                open()
                return
            }
            // The wrapper keeps the caller's showDialog choice, opens the page before passing the
            // response on, and opens nothing on failure.
            ApiService.getInstance(context).getApi(object : ApiService.OnFinishListener<Int>(listener.showDialog) {
                override fun onResp(obj: Int) {
                    open()
                    listener.onResp(obj)
                }

                override fun onFail(t: Throwable) = listener.onFail(t)

                override fun onFinish() = listener.onFinish()
            })
        }
    }
}
