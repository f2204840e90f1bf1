/*
 * Mirrors page progress on webProgress. Any value below 100 shows the bar, so a new load after a
 * finished one brings it back, and 100 hides it.
 */
package ui

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.yf.yuji.MainActivity

/**
 * 网页标签的加载进度：加载中显示 webProgress，完成后隐藏
 */
class BrowserChromeClient(private val activity: MainActivity) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        activity.binding.webProgress.progress = newProgress
        activity.binding.webProgress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
    }
}
