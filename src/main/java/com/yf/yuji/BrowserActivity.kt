/*
 * Shows a web page in a WebView and routes what it produces. After every page load an injected
 * script logs each key=value pair of the URL fragment to the console, and the Chrome client turns
 * those messages into extras on a shared result Intent and finishes with RESULT_OK. Downloads the
 * page starts are either fetched with OkHttp into update.apk, with an IO coroutine updating a
 * progress panel, or reloaded in the WebView once per address. Only one native download runs at a
 * time, and leaving the activity cancels it.
 */
package com.yf.yuji

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import b3.ThemeManager

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import q3.AppPrefs
import q3.ThemeColor

class BrowserActivity : AppCompatActivity() {

	/**
	 * Current native download; replaced on each start and cancelled by the cancel button and by
	 * onDestroy.
	 */
	private var downloadJob: Job? = null
	// 已交给WebView打开的下载地址：再次打开只会再触发下载监听
	private var webDownloadUrl: String? = null
	private lateinit var layoutDownload: LinearLayout
	private lateinit var progressBar: ProgressBar
	private lateinit var tvProgress: TextView
	private lateinit var tvDownloadTitle: TextView
	private lateinit var tvDownloadSize: TextView
	private lateinit var btnCancelDownload: TextView

	private lateinit var webView: WebView
	private lateinit var tvTitle: TextView
	private lateinit var btnBack: ImageView

	private val httpClient by lazy { OkHttpClient() }
	/**
	 * One Intent is shared by all console messages, so each captured pair is added to the same
	 * result.
	 */
	private val loginResult = Intent()

	companion object {
		val DEFAULT_INDEX = 0
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		ThemeManager.applyTheme(this)
		window.statusBarColor = ThemeManager.currentTheme().statusBarColor
		// 设置底色
		window.navigationBarColor = resources.getColor(R.color.background)

		setContentView(R.layout.activity_browser)

		// 初始化视图
		webView = findViewById(R.id.webView)
		tvTitle = findViewById(R.id.tvTitle)
		btnBack = findViewById(R.id.btnBack)
		layoutDownload = findViewById(R.id.layoutDownload)
		progressBar = findViewById(R.id.progressBar)
		tvProgress = findViewById(R.id.tvProgress)
		tvDownloadTitle = findViewById(R.id.tvDownloadTitle)
		tvDownloadSize = findViewById(R.id.tvDownloadSize)
		btnCancelDownload = findViewById(R.id.btnCancelDownload)

		// 设置标题栏颜色
		val sp = AppPrefs.sharedPreferences

		// A missing preference and a stored name that matches no ThemeColor displayName both fall
		// back to 默认粉.
		val colorName = sp.getString("主题颜色", "默认粉") ?: "默认粉"
		val themeColor  = ThemeColor.values().find { it.displayName == colorName } ?: ThemeColor.默认粉

		findViewById<LinearLayout>(R.id.titleBar).setBackgroundColor(themeColor.color)

		// 获取传入参数
		val url = intent.getStringExtra("url") ?: ""
		val title = intent.getStringExtra("title") ?: "应用更新"
		tvTitle.text = title

		// 设置按钮点击
		btnBack.setOnClickListener {
			onBackPressed()
		}

		// Cancellation is cooperative: the download loop stops at its next isActive or withContext
		// check, while the panel is hidden right away.
		btnCancelDownload.setOnClickListener {
			downloadJob?.cancel()
			downloadJob = null
			layoutDownload.visibility = View.GONE
			Toast.makeText(this, "下载已取消", Toast.LENGTH_SHORT).show()
		}

		// 配置 WebView
		webView.settings.apply {
			// JavaScript must be on for the fragment-reading script injected in onPageFinished to
			// run.
			javaScriptEnabled = true
			domStorageEnabled = true
			allowFileAccess = false
			allowContentAccess = false
			setSupportZoom(true)
			builtInZoomControls = true
			displayZoomControls = false
			useWideViewPort = true
			loadWithOverviewMode = true
		}

		webView.webViewClient = object : WebViewClient() {
			override fun shouldOverrideUrlLoading(
				view: WebView?,
				request: WebResourceRequest?
			): Boolean {
				// Returning false lets the WebView load every link itself instead of handing it to
				// another app.
				return false
			}

			override fun onPageFinished(view: WebView?, url: String?) {
				// The script below runs after each load; for "#access_token=x&code=y" it logs
				// "fragment-param:access_token=x" and "fragment-param:code=y", rejoins any '='
				// inside a value, and skips pairs that have no '='.
				super.onPageFinished(view, url)

				(view ?: return).loadUrl("javascript:(function() {" +
						"var params = location.hash.substring(1).split('&');" +
						"if (params.length > 0 && params[0] !== '') {" +
						"   for (var i = 0; i < params.length; i++) {" +
						"       var pair = params[i].split('=');" +
						"       if (pair.length >= 2) {" +
						"           var key = decodeURIComponent(pair[0]);" +
						"           var value = decodeURIComponent(pair.slice(1).join('='));" +
						"           console.log('fragment-param:' + key + '=' + value);" +
						"       }" +
						"   }" +
						"}" +
						"})()")
			}
		}

		webView.webChromeClient = object : WebChromeClient() {
			override fun onProgressChanged(view: WebView?, newProgress: Int) {
				// 可以在这里显示加载进度
			}

			// 页面地址片段中的参数（如网盘授权回调的 access_token、code）作为登录结果返回
			override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
				val message = consoleMessage.message()
				if (message.startsWith("fragment-param:")) {
					val pair = message.removePrefix("fragment-param:")
					// The key is cut at the first '=' and the value keeps the rest, so
					// "fragment-param:token=a=b" yields key token and value "a=b".
					loginResult.putExtra(pair.substringBefore('='), pair.substringAfter('='))
					setResult(RESULT_OK, loginResult)
					// The first matching message finishes the activity with the result collected
					// so far.
					finish()
				}
				return super.onConsoleMessage(consoleMessage)
			}
		}

		// 设置下载监听
		webView.setDownloadListener { downloadUrl, _, contentDisposition, mimeType, _ ->
			Log.d("BrowserActivity", "WebView检测到下载: $downloadUrl, mimeType: $mimeType")

			// 简化判断逻辑：只要看起来像安装包或APK，就触发原生下载
			val isInstallPackage = downloadUrl.contains("lvanapk") ||
					downloadUrl.contains("apk") ||
					downloadUrl.contains("dl_") ||
					downloadUrl.contains("download") ||
					downloadUrl.contains("redirect.php") ||
					downloadUrl.contains("override") ||
					mimeType.contains("application/vnd.android.package-archive") ||
					mimeType.contains("application/octet-stream") ||
					mimeType.contains("application/force-download") ||
					mimeType.contains("application/download")

			Log.d("BrowserActivity", "下载判断: isInstallPackage=$isInstallPackage")

			// The native path always saves to update.apk, whatever file name the URL carries.
			if (isInstallPackage) {
				Log.d("BrowserActivity", "触发原生下载: $downloadUrl")
				startDirectDownload(downloadUrl)
			} else {
				Log.d("BrowserActivity", "在WebView中处理下载")
				// 只有明确判断为浏览器内下载才处理，同一地址只交给WebView一次
				if (downloadUrl == webDownloadUrl) return@setDownloadListener
				webDownloadUrl = downloadUrl
				// Posted so the reload runs after this listener callback has returned.
				webView.post {
					try {
						webView.loadUrl(downloadUrl)
					} catch (e: Exception) {
						Log.e("BrowserActivity", "加载下载URL失败: ${e.message}")
					}
				}
			}
		}

		// 加载URL
		Log.d("BrowserActivity", "加载页面: $url")
		// An empty or absent url extra closes the activity at once with a toast.
		if (url.isNotEmpty()) {
			webView.loadUrl(url)
		} else {
			Toast.makeText(this, "链接无效", Toast.LENGTH_SHORT).show()
			finish()
		}
	}

	// 直接下载逻辑
	fun startDirectDownload(url: String) {
		Log.d("BrowserActivity", "开始直接下载: $url")

		// 显示下载进度UI
		layoutDownload.visibility = View.VISIBLE
		tvDownloadTitle.text = "正在下载更新..."
		progressBar.progress = 0
		tvProgress.text = "0%"
		tvDownloadSize.text = "0MB / 0MB"

		// 获取User-Agent
		val userAgent = webView.settings.userAgentString

		// 启动下载协程，先停下仍在写同一文件的上一个下载
		val previousJob = downloadJob
		// This scope is not tied to the activity lifecycle, so onDestroy has to cancel the job
		// explicitly.
		downloadJob = CoroutineScope(Dispatchers.IO).launch {
			// Joining the old job first ensures its stream into update.apk is closed before this
			// job reopens and truncates the same file.
			previousJob?.cancelAndJoin()
			try {
				val request = Request.Builder()
					.url(url)
					.header("User-Agent", userAgent)
					.build()
				httpClient.newCall(request).execute().use { response ->
					// 错误页不当作安装包保存
					if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
					// A response without a body ends the job before the file is opened.
					val body = response.body ?: return@launch
					val total = body.contentLength()
					val file = File(getExternalFilesDir(null), "update.apk")
					body.byteStream().use { input ->
						file.outputStream().use { output ->
							val buffer = ByteArray(8192)
							var downloaded = 0L
							while (isActive) {
								val read = input.read(buffer)
								if (read == -1) break
								output.write(buffer, 0, read)
								downloaded += read
								// Example: 3,145,728 of 6,291,456 bytes gives 50; an unknown
								// length (contentLength -1) keeps the bar at 0.
								val progress = if (total > 0) (downloaded * 100 / total).toInt() else 0
								// Views may only be touched on the main thread, so each chunk hops
								// there; entering withContext also throws CancellationException
								// once the job is cancelled.
								withContext(Dispatchers.Main) {
									progressBar.progress = progress
									tvProgress.text = "$progress%"
									tvDownloadSize.text = "${formatSize(downloaded)} / ${formatSize(total)}"
								}
							}
						}
					}
					Log.d("BrowserActivity", "下载完成: ${file.absolutePath}")
				}
			} catch (e: CancellationException) {
				// Rethrown so cancellation completes the job as cancelled instead of being logged
				// as a failure.
				throw e
			} catch (e: Exception) {
				Log.e("BrowserActivity", "下载失败: ${e.message}")
				withContext(Dispatchers.Main) {
					layoutDownload.visibility = View.GONE
				}
			}
		}
	}

	override fun onBackPressed() {
		// Back first walks the WebView history, and leaves the activity only from the first page.
		if (webView.canGoBack()) {
			webView.goBack()
		} else {
			super.onBackPressed()
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		// Cancelling here keeps the IO copy from updating the views of a destroyed activity.
		downloadJob?.cancel()
		webView.destroy()
	}

	/**
	 * Uses binary units with two decimals: 1536 gives "1.50KB", 5,242,880 gives "5.00MB", and 900
	 * gives "900 B".
	 */
	private fun formatSize(bytes: Long): String {
		return when {
			bytes >= 1024 * 1024 * 1024 -> {
				String.format("%.2fGB", bytes.toDouble() / (1024 * 1024 * 1024))
			}
			bytes >= 1024 * 1024 -> {
				String.format("%.2fMB", bytes.toDouble() / (1024 * 1024))
			}
			bytes >= 1024 -> {
				String.format("%.2fKB", bytes.toDouble() / 1024)
			}
			else -> "$bytes B"
		}
	}
}
