/*
 * Shows a web page in a WebView under a toolbar with a back arrow and the given title. It is
 * created by newInstance, which stores the URL and title in the arguments, and
 * providePresentationModel hands these to Koin to obtain a BrowserPm. The WebViewClient forwards
 * page start, error and finish callbacks to that model, and the screen loads each URL the model
 * emits on startUrl.
 */
package ru.welsavia.sbervs.ui.browser

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import org.koin.standalone.StandAloneContext
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.ui.common.LoaderScreen

class BrowserScreen(args: Bundle) : LoaderScreen<BrowserPm>(args) {

    companion object {
        private const val ARG_URL = "arg_url"
        private const val ARG_TITLE = "arg_title"

        fun newInstance(url: String, title: String) = BrowserScreen(
            Bundle().apply {
                putString(ARG_URL, url)
                putString(ARG_TITLE, title)
            }
        )
    }

    override val screenLayout: Int = R.layout.screen_browser

    override fun providePresentationModel(): BrowserPm {
        val koin = StandAloneContext.koinContext
        // The properties are set before get so that a definition reading these keys sees this
        // screen's values. The non-null assertions throw if an argument is absent, and newInstance
        // always puts both.
        koin.setProperty("browser_screen_url", args.getString(ARG_URL)!!)
        koin.setProperty("browser_screen_title", args.getString(ARG_TITLE)!!)
        return koin.get<BrowserPm>()
    }

    override fun onInitView(view: View, savedViewState: Bundle?) {
        super.onInitView(view, savedViewState)

        view.findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
            setNavigationOnClickListener { passTo(presentationModel.backAction.consumer) }
        }

        initWebView(view.findViewById(R.id.webView))
    }

    override fun onBindPresentationModel(view: View, pm: BrowserPm) {
        super.onBindPresentationModel(view, pm)

        bindTo(pm.title.observable) { title ->
            view.findViewById<Toolbar>(R.id.toolbar).title = title
        }

        // Each value on startUrl, the initial one and every reload, triggers a fresh loadUrl.
        bindTo(pm.startUrl.observable) { url ->
            view.findViewById<WebView>(R.id.webView).loadUrl(url)
        }
    }

    private val webViewClient = object : WebViewClient() {
        // Returning false lets the WebView follow links and redirects itself, so each navigation
        // reaches onPageStarted and the model.
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) = false

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            presentationModel.pageStarted.consumer.accept(url)
        }

        // Only the numeric error code is passed on. The model maps it to an error message and
        // decides whether to reload on reconnect.
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)

            presentationModel.receivedError.consumer.accept(errorCode)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            presentationModel.pageFinished.consumer.accept(url)
        }
    }

    private fun initWebView(webView: WebView) {
        webView.webViewClient = webViewClient

        val settings = webView.settings
        settings.javaScriptEnabled = true
    }
}
