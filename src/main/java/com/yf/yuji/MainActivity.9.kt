package com.yf.yuji

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.yf.yuji.adapter.FileAdapter
import com.yf.yuji.adapter.PlaylistAdapter
import com.yf.yuji.databinding.ActivityMainBinding
import com.yf.yuji.model.Episode
import com.yf.yuji.model.FileItem
import com.yf.yuji.model.PlaylistItem
import com.yf.yuji.model.Website
import com.yf.yuji.view.SimpleBottomPlayerView
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import player.PlayerManager
import settings.AppPrefs
import settings.ThemeColor
import ui.BottomSheetDialogListener
import ui.BrowserChromeClient
import ui.BrowserWebViewClient
import ui.EpisodeListDialog

// This file shows part of the MainActivity class. It covers the playlist dialog,
// the bottom player, WebView setup, and loading of local files and web pages.
// Used here, declared in other parts:
//   val websites2: List<Website>
//   fun setPlatformIcon(view: ImageView, platform: SourcePlatform)
//   fun dpToPx(dp: Int): Int
class MainActivity : AppCompatActivity() {
    lateinit var binding: ActivityMainBinding
    lateinit var bottomPlayer: SimpleBottomPlayerView

    val websites = ArrayList<Website>()
    var fileAdapter: FileAdapter? = null
    val fileItems = ArrayList<FileItem>()

    var wakeLock: PowerManager.WakeLock? = null

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The request code must match the one passed when storage permission was requested. Only
        // the first result is checked.
        if (requestCode == 1001) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限被授予，重新加载本地文件
                loadLocalFiles("本地文件")
            } else {
                Toast.makeText(this, "需要存储权限才能访问本地文件", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * This reloads only when tab index 4 is selected and the title contains "我的书籍". Below Android
     * R, or without all-files access, nothing is refreshed here.
     */
    override fun onResume() {
        super.onResume()
        // 如果当前显示的是本地文件，且权限已授予，刷新文件列表
        // 通过查找TabLayout选中的Tab来判断
        if (binding.categoryTabs.selectedTabPosition == 4) { // 本地文件是第5个，索引4
            if (binding.titleText.text.toString().contains("我的书籍")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                    loadLocalFiles("本地文件")
                }
            }
        }
    }

    fun showPlaylistDialog() {
        // 从 PlayerManager 获取当前书籍和章节
        val book = PlayerManager.currentBook
        val currentEpisode = PlayerManager.currentEpisode

        // 有声书显示章节列表；电台、音乐、戏曲、本地文件和网盘显示播放列表
        if (book != null && currentEpisode != null &&
            book.category != "电台" && book.category != "音乐" &&
            book.category != "戏曲" && book.category != "本地文件" &&
            book.category != "百度网盘" && book.category != "阿里网盘"
        ) {
            // Audiobook categories show the chapter list and return here. The album is fetched
            // only when PlayerManager holds no chapters yet.
            val episodes = PlayerManager.episodes.toList()
            if (episodes.isNotEmpty()) {
                EpisodeListDialog(
                    this,
                    episodes as MutableList<Episode>,
                    currentEpisode.id,
                    book.title,
                    book.coverUrl,
                    book.id,
                    book.source
                ) { episode -> PlayerManager.playEpisode(book, episode) }.show()
                return
            }

            // 章节列表为空时，从酷我获取专辑详情
            val url = "http://search.kuwo.cn/r.s?stype=albuminfo&loginUid=0&loginSid=null&prod=kwplayer_ar_9.1.7.0&bkprod=kwbook_ar_9.1.7.0&source=kwplayer_ar_9.1.7.0_t18.apk&bksource=kwbook_ar_9.1.7.0_t18.apk&corp=kuwo&albumid=${book.id}&pn=0&rn=50&show_copyright_off=1&vipver=MUSIC_8.2.0.0_BCS17&mobi=1&sortby=3&iskwbook=1"
            // OkHttp runs these callbacks on a background thread, so every UI step below goes
            // through runOnUiThread. A network failure is only logged and no dialog appears.
            OkHttpClient().newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e("Kuwo", "获取专辑详情失败", e)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        // A non-success response or a null body ends silently, with no toast.
                        val json = response.body?.string() ?: return
                        try {
                            val jsonObject = JSONObject(json)
                            val array = jsonObject.optJSONArray("musiclist") ?: return
                            val tempList = mutableListOf<PlaylistItem>()
                            for (i in 0 until array.length()) {
                                val obj = array.getJSONObject(i)
                                val songId = obj.getString("id")
                                val trackEp = Episode(id = songId, index = i + 1, title = obj.getString("name"), bookId = book.id)
                                // getString throws on a missing "id", "name" or "artist". The
                                // catch below then drops the whole album, not just that entry. The
                                // cover falls back to the book's cover when "pic120" is absent.
                                tempList.add(PlaylistItem(id = songId, title = trackEp.title, artist = obj.getString("artist"), coverUrl = obj.optString("pic120", book.coverUrl), episode = trackEp, book = book))
                            }

                            if (tempList.isNotEmpty()) {
                                runOnUiThread {
                                    // indexOfFirst gives -1 when the current episode's id is not
                                    // among the fetched songs, and that -1 is passed to
                                    // setPlaylist as the start index. The dialog is then reopened
                                    // on the UI thread with the new list in place.
                                    PlayerManager.setPlaylist(tempList, currentEpisode.let { lv -> tempList.indexOfFirst { it.id == lv.id } }, book)
                                    showPlaylistDialog()
                                }
                            } else {
                                runOnUiThread { Toast.makeText(this@MainActivity, "未找到该专辑的歌曲", Toast.LENGTH_SHORT).show() }
                            }

                        } catch (e: Exception) {
                            Log.e("Kuwo", "解析专辑详情失败", e)
                        }
                    }
                }
            })
            return
        }

        // This is a snapshot: the open dialog does not follow later changes to
        // PlayerManager.playList.
        val episodeList = PlayerManager.playList.toList().toMutableList()
        val currentIndex = PlayerManager.currentIndex
        if (episodeList.isEmpty()) {
            Toast.makeText(this, "播放列表为空", Toast.LENGTH_SHORT).show()
            return
        }

        val displayMetrics: DisplayMetrics = this.resources.displayMetrics
        val screenHeight = displayMetrics.heightPixels

        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_playlist, null)
        val rv = dialogView.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvPlaylist)
        val tvEmptyHint = dialogView.findViewById<TextView>(R.id.tvEmptyHint)
        rv.layoutManager = LinearLayoutManager(this)

        val ivCover = dialogView.findViewById<ImageView>(R.id.ivCurrentCover)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tvCurrentTitle)
        val tvArtist = dialogView.findViewById<TextView>(R.id.tvCurrentArtist)
        val ivIcon = dialogView.findViewById<ImageView>(R.id.ivTypeIcon)
        val ivPlayMode = dialogView.findViewById<ImageView>(R.id.ivPlayMode)

        // 播放模式切换按钮
        var currentPlatform = PlayerManager.sourcePlatform
        setPlatformIcon(ivPlayMode, currentPlatform)
        // book can be null on this path. Only the radio category greys out and disables platform
        // switching.
        if (book?.category == "电台") {
            ivPlayMode.alpha = 0.5f
            ivPlayMode.isEnabled = false
        } else {
            ivPlayMode.alpha = 1.0f
            ivPlayMode.isEnabled = true
        }
        ivPlayMode.setOnClickListener {
            // Platforms cycle KUWO → KUGOU → NETEASE → KUWO. Both this when and the toast's when
            // cover every SourcePlatform, so a new constant needs a branch in each.
            // currentPlatform lives only for this dialog and starts from
            // PlayerManager.sourcePlatform.
            currentPlatform = when (currentPlatform) {
                SourcePlatform.KUWO -> SourcePlatform.KUGOU
                SourcePlatform.KUGOU -> SourcePlatform.NETEASE
                SourcePlatform.NETEASE -> SourcePlatform.KUWO
            }

            // 切换图标
            setPlatformIcon(ivPlayMode, currentPlatform)

            // 关键:切换并刷新列表
            PlayerManager.switchPlatform(currentPlatform)
            PlayerManager.refreshPlaylist(currentPlatform)

            Toast.makeText(this,
                when (currentPlatform) {
                    SourcePlatform.KUWO -> "已切换到酷我源"
                    SourcePlatform.KUGOU -> "已切换到酷狗源"
                    SourcePlatform.NETEASE -> "已切换到网易云源"
                },
                Toast.LENGTH_SHORT
            ).show()
        }
        // 设置当前播放信息
        val currentItem = episodeList.getOrNull(currentIndex)

        if (currentItem != null) {
            tvTitle.text = currentItem.title
            val displayArtist = if (currentItem.artist.isNotEmpty()) currentItem.artist else "电台"
            tvArtist.text = displayArtist

            if (currentItem.coverUrl.isNotEmpty()) {
                Glide.with(this)
                    .load(currentItem.coverUrl)
                    .placeholder(R.drawable.ic_launcher_foreground)
                    .into(ivCover)
            }

            when (book?.category) {
                "电台" -> ivIcon.setImageResource(R.drawable.syj)
                "音乐" -> ivIcon.setImageResource(R.drawable.yy)
                "戏曲" -> ivIcon.setImageResource(R.drawable.xq)
                "本地文件" -> ivIcon.setImageResource(R.drawable.wjj)
                "百度网盘" -> ivIcon.setImageResource(R.drawable.bdwp)
                "阿里网盘" -> ivIcon.setImageResource(R.drawable.alwp)
                else -> ivIcon.setImageResource(R.drawable.ic_play)
            }
        }

        // Platform selection and favourites exist only for radio and music. Other categories pass
        // null callbacks to the adapter.
        val isFreeBook = book?.category == "电台" || book?.category == "音乐"
        // 平台选择和收藏只对电台和音乐开放
        val onPlatformClick: ((PlaylistItem) -> Unit)? = if (isFreeBook) {
            { selectedItem ->
                val baseItemIndex = episodeList.indexOf(selectedItem)
                // 弹出平台选择菜单
                showPlatformSelectMenu(
                    currentPlatform = PlayerManager.sourcePlatform,
                    book = book,
                    baseItem = selectedItem,
                    baseItemIndex = baseItemIndex
                )
            }
        } else null
        val onFavoriteClick: ((PlaylistItem) -> Unit)? = if (isFreeBook) {
            { selectedItem ->
                // 调用 PlayerManager 的收藏方法
                PlayerManager.favoriteItem(
                    context = this,
                    selectedItem = selectedItem,
                    book = book,
                    editor = null
                )
            }
        } else null
        val adapter = PlaylistAdapter(
            items = episodeList,
            currentPlayingIndex = currentIndex,
            onItemClick = {
            },
            onPlatformClick = onPlatformClick,
            isFreeBook = isFreeBook,
            onFavoriteClick = onFavoriteClick
        )
        rv.adapter = adapter

        // 3. 高度计算 (计算是否需要折叠)
        val itemHeight = (80 * displayMetrics.density).toInt() // 每项高度
        val headerHeight = (200 * displayMetrics.density).toInt() // 当前播放头部高度

        // Worked example at density 3 on a 2400 px screen. Items are 240 px and the header is 600
        // px, so the limits are 960 px (40%) and 1680 px (70%). One item: 840 < 960, so peek is
        // 960. Three items: 1320, used as is. Ten items: 3000 > 1680, so the sheet opens half
        // expanded instead.
        val contentHeight = (episodeList.size * itemHeight) + headerHeight

        // 屏幕高度的 70%
        val mediumHeightLimit = (screenHeight * 0.7).toInt()

        // 屏幕高度的 40%
        val collapsedHeightTarget = (screenHeight * 0.4).toInt()

        // 折叠时的高度限制在屏幕高度的 40% 到 70% 之间
        val peekHeight = if (contentHeight < collapsedHeightTarget) {
            collapsedHeightTarget
        } else if (contentHeight > mediumHeightLimit) {
            mediumHeightLimit
        } else {
            contentHeight
        }

        // 4. 创建 Dialog
        val dialog = BottomSheetDialog(this, R.style.PlaylistBottomSheetDialogTheme)
        dialog.setContentView(dialogView)

        val behavior = dialog.behavior

        // 根据内容长度决定初始状态
        if (contentHeight > mediumHeightLimit) {
            // 内容很长：半展开状态
            behavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
            behavior.halfExpandedRatio = 0.67f // 设定半展开比例为 67%
        } else {
            // 内容较短：折叠在计算出的高度
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            // peekHeight is applied only in the collapsed branch. The half-expanded branch relies
            // on halfExpandedRatio, where 0.67 means about two thirds of the parent height.
            behavior.peekHeight = peekHeight
        }
        behavior.expandedOffset = 0 // 允许完全展开到顶部
        behavior.isSkipCollapsed = false // 允许折叠
        behavior.isHideable = true       // 允许完全隐藏
        // The sheet itself cannot be dragged, so it only moves through the drag handle's touch
        // listener, which is given this behavior.
        behavior.isDraggable = false     // 禁用拖拽功能,不允许拖动进行展开和缩回的操作

        dialogView.findViewById<View>(R.id.dragHandle)?.setOnTouchListener(BottomSheetDialogListener(behavior))
        dialog.show()
    }

    fun updateBottomPlayer() {
        val book = PlayerManager.currentBook
        val currentEpisode = PlayerManager.currentEpisode

        // 核心对接：调用 bind 方法
        bottomPlayer.bind(book, currentEpisode)

        // 设置初始播放状态
        bottomPlayer.setPlaying(PlayerManager.isPlaying())
    }

    fun saveSetting(key: String, value: String) {
        try {
            // apply() writes in the background. Any exception here is only logged.
            val sharedPref = getSharedPreferences("app_settings", MODE_PRIVATE)
            with(sharedPref.edit()) {
                putString(key, value)
                apply()
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "保存设置失败: ${e.message}")
        }
    }

    fun setupWebsiteButtonsAndWebView() {
        // 清除旧按钮
        binding.footerContainer.removeAllViews()

        // 第一个网站的地址作为初始页面
        var firstUrl = ""
        // 1. 获取本地保存的颜色名称（默认粉）
        val savedColorName = AppPrefs.sharedPreferences.getString("主题颜色", "默认粉") ?: "默认粉"

        // 2. 通过名称在枚举中查找对应的颜色对象
        val currentThemeColor = ThemeColor.entries.find { it.displayName == savedColorName }
            ?: ThemeColor.默认粉

        // 3. 取出颜色数值（Int）用于按钮着色
        val currentPrimaryColor = currentThemeColor.color

        // 内置网站按钮，第一个按钮高亮
        websites2.forEachIndexed { i, site ->
            if (firstUrl.isEmpty()) {
                // Only the first built-in site becomes the start page. Custom sites never do.
                firstUrl = site.url
            }
            val btn = MaterialButton(this).apply {
                text = site.name
                tag = site
                layoutParams = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 0, dpToPx(8), 0)
                }

                // 样式统一处理
                textSize = 14f
                cornerRadius = dpToPx(20)
                strokeWidth = dpToPx(1)
                // Only the first built-in button gets the filled style. The click handlers leave
                // the styles as they are.
                if (i == 0) {
                    backgroundTintList = ColorStateList.valueOf(currentPrimaryColor)
                    setTextColor(getColor(R.color.white))
                    setStrokeColor(ColorStateList.valueOf(currentPrimaryColor))
                } else {
                    backgroundTintList = ContextCompat.getColorStateList(this@MainActivity, R.color.white)
                    setTextColor(currentPrimaryColor)
                    setStrokeColor(ColorStateList.valueOf(currentPrimaryColor))
                }

                setOnClickListener {
                    if (site.url.startsWith("file://")) {
                        handleLocalFileLogic(site.url.substring(7))
                    } else {
                        // 普通网页：跳转
                        loadWebPage(site.url)
                    }
                }
            }

            binding.footerContainer.addView(btn)
        }

        // 自定义网站按钮，长按显示创建弹窗
        websites.forEach { site ->
            val btn = MaterialButton(this).apply {
                text = site.name
                tag = site
                layoutParams = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 0, dpToPx(8), 0)
                }

                textSize = 14f
                cornerRadius = dpToPx(20)
                strokeWidth = dpToPx(1)
                backgroundTintList = ContextCompat.getColorStateList(this@MainActivity, R.color.white)
                setTextColor(currentPrimaryColor)
                setStrokeColor(ColorStateList.valueOf(currentPrimaryColor))

                setOnClickListener {
                    if (site.url.startsWith("file://")) {
                        handleLocalFileLogic(site.url.substring(7))
                    } else {
                        // 普通网页：跳转
                        loadWebPage(site.url)
                    }
                }

                // Returning true consumes the long press, so the click listener does not also
                // fire. Confirm only dismisses the sheet.
                setOnLongClickListener {
                    val bottomSheet = BottomSheetDialog(this@MainActivity)
                    val view = LayoutInflater.from(this@MainActivity).inflate(R.layout.dialog_create_book_layout, null)

                    view.findViewById<Button>(R.id.btn_confirm).setOnClickListener {
                        bottomSheet.dismiss()
                    }

                    bottomSheet.setContentView(view)
                    bottomSheet.show()
                    true
                }
            }

            binding.footerContainer.addView(btn)
        }

        // 初始化WebView
        try {
            Log.d("MainActivity", "开始初始化WebView")
            binding.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

            val webSettings = binding.webView.settings
            webSettings.javaScriptEnabled = true
            webSettings.domStorageEnabled = true
            webSettings.databaseEnabled = true
            webSettings.javaScriptCanOpenWindowsAutomatically = true
            webSettings.mediaPlaybackRequiresUserGesture = false
            webSettings.cacheMode = WebSettings.LOAD_DEFAULT
            webSettings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

            val mobileUserAgent =
                "Mozilla/5.0 (Linux; Android 12; M2102J2SC) " +
                        "AppleWebKit/537.36 (KHTML, like Gecko) " +
                        "Chrome/110.0.0.0 Mobile Safari/537.36"
            webSettings.userAgentString = mobileUserAgent
            Log.d("MainActivity", "设置User-Agent: $mobileUserAgent")

            // setEnableBlinkFeatures is looked up by reflection on the runtime WebSettings class.
            // If it is absent, the exception is logged and setup carries on. The log treats
            // "-HTTP2" as turning HTTP/2 off.
            try {
                val method = webSettings.javaClass.getDeclaredMethod(
                    "setEnableBlinkFeatures",
                    String::class.java
                )
                method.isAccessible = true
                method.invoke(webSettings, "-HTTP2")
                Log.d("MainActivity", "禁用HTTP/2")
            } catch (e: Exception) {
                Log.e("MainActivity", "禁用HTTP/2失败: ${e.message}")
            }

            binding.webView.webViewClient = BrowserWebViewClient(this, 1)
            binding.webView.webChromeClient = BrowserChromeClient(this)

            Log.d("MainActivity", "WebView初始化完成")

            // 获取 WakeLock，限时 10 分钟
            wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tingshu:WebViewAudio")
            wakeLock?.acquire(10 * 60 * 1000L)

            Log.d("MainActivity", "WakeLock acquired")
        } catch (e: Exception) {
            Log.e("MainActivity", "WebView初始化失败: ${e.message}")
        }
        // This sits outside the try, so the first page is still loaded when WebView setup threw.
        if (firstUrl.isNotEmpty()) {
            loadWebPage(firstUrl)
        }
    }

    fun loadFolderContents(folderPath: String) {
        Log.d("MainActivity", "开始加载文件夹内容: $folderPath")

        // 显示加载指示
        binding.topProgress.visibility = View.VISIBLE

        // 清空当前文件列表
        fileItems.clear()
        // The adapter is emptied at once, so the old listing is not shown while the background
        // load runs.
        fileAdapter?.files = emptyList()
        fileAdapter?.notifyDataSetChanged()

        // 在后台线程加载文件夹内容
        Thread {
            try {
                // 1. 先加载文件夹
                val mainFolder = File(folderPath)
                if (mainFolder.exists() && mainFolder.isDirectory) {
                    val folders = mutableListOf<FileItem>()
                    val audioFiles = mutableListOf<FileItem>()

                    mainFolder.listFiles()?.forEach { item ->
                        if (item.isDirectory) {
                            val folder = FileItem(
                                name = item.name,
                                path = item.absolutePath,
                                isDirectory = true,
                                lastModified = item.lastModified()
                            )
                            folders.add(folder)
                        } else if (item.isFile && isAudioFile(item.name)) {
                            audioFiles.add(
                                FileItem(
                                    name = item.name,
                                    path = item.absolutePath,
                                    isDirectory = false,
                                    lastModified = item.lastModified()
                                )
                            )
                        }
                    }

                    // 合并：文件夹在前，音频文件在后
                    fileItems.addAll(folders.sortedBy { it.name.lowercase() })
                    // Folders come first, then audio files, each group sorted by name ignoring
                    // case.
                    fileItems.addAll(audioFiles.sortedBy { it.name.lowercase() })
                }

                // 2. 如果没有音频文件，从第一个子文件夹补位
                if (fileItems.none { !it.isDirectory }) {
                    // 找到第一个子文件夹
                    val firstSubFolder = fileItems.firstOrNull { it.isDirectory }

                    if (firstSubFolder != null) {
                        Log.d("MainActivity", "补位：从${firstSubFolder.name}加载音频文件")

                        // 递归加载这个子文件夹的内容
                        loadAudioFilesFromFolder(
                            File(firstSubFolder.path),
                            fileItems
                        )
                    } else {
                        // 检查主文件夹下面是否有子文件夹的子文件夹
                        mainFolder.listFiles()?.forEach { subDir ->
                            if (subDir.isDirectory && fileItems.none { !it.isDirectory }) {
                                // 递归加载子文件夹
                                loadAudioFilesFromFolder(
                                    subDir,
                                    fileItems
                                )
                            }
                        }
                    }
                }


                // 切换到主线程更新UI
                runOnUiThread {
                    // 隐藏加载指示
                    binding.topProgress.visibility = View.GONE

                    fileAdapter?.files = fileItems.toList()
                    fileAdapter?.notifyDataSetChanged()

                    Log.d("MainActivity", "文件夹内容加载完成，共${fileItems.size}个文件")

                    // 调试：打印所有加载的内容
                    fileItems.forEach { item ->
                        Log.d("MainActivity", "加载项: ${if (item.isDirectory) "📁" else "🎵"} ${item.name}")
                    }
                }

            } catch (e: Exception) {
                Log.e("MainActivity", "加载文件夹内容失败: ${e.message}")
                runOnUiThread {
                    // 隐藏加载指示
                    binding.topProgress.visibility = View.GONE
                    Toast.makeText(this@MainActivity, "加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
    // 递归加载文件夹中的音频文件
    private fun loadAudioFilesFromFolder(folder: File, targetList: MutableList<FileItem>) {
        // listFiles returns null for an unreadable path or non-directory, and then nothing is
        // added. All audio files in the current folder are added, unsorted. Descent into further
        // subfolders stops once the list holds any file.
        folder.listFiles()?.forEach { file ->
            when {
                // 如果是音频文件，添加到列表
                file.isFile && isAudioFile(file.name) -> {
                    targetList.add(
                        FileItem(
                            name = file.name,
                            path = file.absolutePath,
                            isDirectory = false,
                            lastModified = file.lastModified()
                        )
                    )
                }

                // 如果是文件夹且还没找到音频文件，递归进入
                file.isDirectory && targetList.none { !it.isDirectory } -> {
                    loadAudioFilesFromFolder(file, targetList)
                }
            }
        }
    }
    // 辅助函数：判断是否为音频文件
    private fun isAudioFile(fileName: String): Boolean {
        // Matching ignores case. This list also accepts ogg and aac, which loadLocalFiles does
        // not.
        val extensions = arrayOf("mp3", "m4a", "flac", "wav", "ogg", "aac")
        return extensions.any { fileName.lowercase().endsWith(".$it") }
    }

    fun loadLocalFiles(category: String) {
        Log.e("HHTS_LOCAL", "加载文件数据 - 类型: $category")


        // 显示加载指示
        binding.topProgress.visibility = View.VISIBLE
        // The containers are hidden while loading and shown again on both the success and failure
        // paths.
        binding.tabContainer.visibility = View.GONE
        binding.contentContainer.visibility = View.GONE

        // 清空当前文件列表
        fileItems.clear()
        fileAdapter?.files = emptyList()
        fileAdapter?.notifyDataSetChanged()

        // 在后台线程加载文件
        Thread {
            try {
                // Each category maps to a folder under the external storage root. Unknown
                // categories use AudioBooks, the same as "本地文件".
                val rootPath = when (category) {
                    "电台" -> File(Environment.getExternalStorageDirectory(), ".DATA/dt")
                    "音乐" -> File(Environment.getExternalStorageDirectory(), ".DATA/yy")
                    "戏曲" -> File(Environment.getExternalStorageDirectory(), ".DATA/xq")
                    "百度网盘" -> File(Environment.getExternalStorageDirectory(), ".DATA/bdwp")
                    "阿里网盘" -> File(Environment.getExternalStorageDirectory(), ".DATA/alwp")
                    "本地文件" -> File(Environment.getExternalStorageDirectory(), "AudioBooks")
                    else -> File(Environment.getExternalStorageDirectory(), "AudioBooks")
                }

                Log.e("HHTS_LOCAL", "目录路径: ${rootPath.absolutePath}")

                if (rootPath.exists() && rootPath.isDirectory) {
                    rootPath.listFiles()?.forEach { file ->
                        if (file.isDirectory || file.extension.lowercase() in listOf("mp3", "m4a", "wav", "flac")) {
                            fileItems.add(
                                FileItem(
                                    name = file.name,
                                    path = file.absolutePath,
                                    isDirectory = file.isDirectory,
                                    lastModified = file.lastModified()
                                )
                            )
                        }
                    }
                }

                // 排序：文件夹在前，文件在后
                fileItems.sortWith(
                    compareByDescending<FileItem> { it.isDirectory }.thenBy { it.name.lowercase() }
                )

                // 切换到主线程更新UI
                runOnUiThread {
                    // 隐藏加载指示
                    binding.topProgress.visibility = View.GONE
                    binding.tabContainer.visibility = View.VISIBLE
                    binding.contentContainer.visibility = View.VISIBLE


                    fileAdapter?.files = fileItems.toList()
                    fileAdapter?.notifyDataSetChanged()

                    Log.e("HHTS_LOCAL", "加载到 ${fileItems.size} 个文件")
                }

            } catch (e: Exception) {
                Log.e("HHTS_LOCAL", "加载本地文件失败: ${e.message}")
                runOnUiThread {
                    // 隐藏加载指示
                    binding.topProgress.visibility = View.GONE
                    binding.tabContainer.visibility = View.VISIBLE
                    binding.contentContainer.visibility = View.VISIBLE

                    Toast.makeText(this@MainActivity, "加载失败", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    // 加载网页
    fun loadWebPage(url: String) {
        Log.d("MainActivity", "加载网页: $url")
        // Callers may be on any thread. On the UI thread, runOnUiThread runs the load immediately.
        runOnUiThread {
            binding.webView.loadUrl(url)
        }
    }

}
