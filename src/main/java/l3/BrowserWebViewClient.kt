package l3

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.yf.yuji.R

/**
 * 网页客户端：网页地址在本 WebView 中打开，其他协议不打开；number 1 为主界面网页标签（进度条 webProgress），
 * 2 为网盘搜索页（进度条 progressBar）
 */
class BrowserWebViewClient(private val activity: Activity, private val number: Int) : WebViewClient() {
    private fun progress(): View? = when (number) {
        1 -> activity.findViewById(R.id.webProgress)
        2 -> activity.findViewById(R.id.progressBar)
        else -> null
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        if (url.startsWith("http://") || url.startsWith("https://")) {
            view.loadUrl(url)
        }
        return true
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        progress()?.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView, url: String?) {
        progress()?.visibility = View.GONE
    }
}
