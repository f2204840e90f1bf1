package com.yf.yuji

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.PowerManager
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.yf.yuji.adapter.AudioBookAdapter
import com.yf.yuji.adapter.CategoryAdapter
import com.yf.yuji.adapter.OperaAdapter
import com.yf.yuji.adapter.RadioStationAdapter
import com.yf.yuji.databinding.ActivityMainBinding
import com.yf.yuji.model.AudioBook
import com.yf.yuji.model.CategoryItem
import com.yf.yuji.model.OperaItem
import com.yf.yuji.model.RadioStation
import com.yf.yuji.view.SimpleBottomPlayerView
import theme.ThemeManager
import player.PlayerManager

class MainActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivityMainBinding
    private lateinit var bottomPlayer: SimpleBottomPlayerView
    private val categories: List<CategoryItem> = emptyList()
    private lateinit var categoryAdapter: CategoryAdapter
    private val audioBooks: List<AudioBook> = emptyList()
    private lateinit var audioBookAdapter: AudioBookAdapter
    private val radioStations = ArrayList<RadioStation>()
    private lateinit var radioStationAdapter: RadioStationAdapter
    private val operaItems = ArrayList<OperaItem>()
    private lateinit var operaAdapter: OperaAdapter
    
    companion object {
        /**
         * Holds the live activity. It is set in onCreate and cleared in onDestroy, so callers must
         * handle null once the activity is gone.
         */
        var instance: MainActivity? = null
    }
    private var currentSite: String? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        // 应用主题
        ThemeManager.applyTheme(this)
        
        window.statusBarColor = ThemeManager.currentTheme().statusBarColor
        window.navigationBarColor = resources.getColor(R.color.background)
        
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // 初始化播放管理器
        PlayerManager.initialize(this)
        
        // 设置应用主题色（动态）
        val primaryColor = ThemeManager.currentTheme().primaryColor
        val accentColor = ThemeManager.currentTheme().accentColor
        
        // 设置Toolbar背景
        binding.appToolbar.setBackgroundColor(primaryColor)
        
        // 设置分类TabLayout背景
        binding.categoryTabs.setBackgroundColor(primaryColor)
        binding.categoryTabs.setTabTextColors(Color.WHITE, Color.BLACK)  // 未选中白色，选中黑色
        binding.categoryTabs.setSelectedTabIndicatorColor(accentColor)
        
        // 设置主分类TabLayout
        val categoryTabs = listOf("首页", "电台", "音乐", "戏曲", "文件", "网页")
        // The order here fixes the tab positions 0 to 5. onTabSelected and the file-tab check in
        // the opera listener depend on it, with 4 meaning the file tab.
        for (tabName in categoryTabs) {
            binding.categoryTabs.addTab(
                binding.categoryTabs.newTab().setText(tabName)
            )
        }
        
        // 设置二级分类RecyclerView
        categoryAdapter = CategoryAdapter(
            items = categories,
            listener = { category ->
                // 二级分类选择事件处理 - 根据当前父分类content_type处理
                val contentType = category.content_type
                android.util.Log.d("MainActivity", "选择分类: ${category.title}, content_type: $contentType, id: ${category.id}")
                when (contentType) {
                    "news" -> {
                        android.util.Log.d("MainActivity", "进入视频分类模式")
                        // 视频分类：加载视频列表
                        loadCategoryVideos(category)
                    }
                    "audio" -> {
                        android.util.Log.d("MainActivity", "进入有声书分类模式")
                        // 有声书分类：导航到分类音频列表界面
                        android.util.Log.d("MainActivity", "导航到有声书分类: ${category.title} (${category.id})")
                        navigateToAudioBookList(category)
                    }
                    else -> {
                        android.util.Log.w("MainActivity", "忽略未知分类类型: $contentType")
                    }
                }
            }
        )
        binding.secondaryList.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        binding.secondaryList.adapter = categoryAdapter
        categoryAdapter.submitList(categories)
        
        // 设置有声书列表
        audioBookAdapter = AudioBookAdapter(
            items = audioBooks,
            listener = { audioBook ->
                // 有声书点击处理
                android.util.Log.d("MainActivity", "点击有声书: ${audioBook.title}")
                playAudioBook(audioBook)
            },
            spriteListener = { _ ->
                // 精灵点击处理
                android.util.Log.d("MainActivity", "点击精灵/收藏图标")
            }
        )
        // 设置GridLayoutManager为3列
        binding.primaryList.layoutManager = GridLayoutManager(this, 3)
        binding.primaryList.adapter = audioBookAdapter
        
        // 添加滚动监听器实现分页加载
        binding.primaryList.addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            // Pages in more audiobooks near the end of the 3-column grid. With first visible 27, 9
            // visible and 39 items, 27 + 9 + 3 = 39 >= 39, so a load starts. The margin of 3 is
            // one row ahead.
            override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                
                val layoutManager = recyclerView.layoutManager as? androidx.recyclerview.widget.GridLayoutManager
                if (layoutManager != null) {
                    val visibleItemCount = layoutManager.childCount
                    val totalItemCount = layoutManager.itemCount
                    val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                    
                    // 当用户滚动到最后3个项目时，加载更多数据
                    if (dy > 0 && (visibleItemCount + firstVisibleItemPosition + 3) >= totalItemCount) {
                        // 检查是否正在加载和是否还有更多数据
                        val viewModel = (application as com.yf.yuji.YG).getAudioBookViewModel()
                        // A null value counts as loading, so no request is sent before the view
                        // model has published a state.
                        val isLoading = viewModel.isLoading.value ?: false
                        // A null value counts as no more data, so paging stays off until hasMore
                        // is known to be true.
                        val hasMore = viewModel.hasMore.value ?: false
                        
                        // onScrolled fires many times per fling. Without this check each call near
                        // the end would start another loadMoreAudioBooks.
                        if (!isLoading && hasMore) {
                            android.util.Log.d("MainActivity", "加载更多有声书数据...")
                            viewModel.loadMoreAudioBooks()
                        }
                    }
                }
            }
        })
        
        // 设置电台列表
        radioStationAdapter = RadioStationAdapter(
            radioStations,
            listener = { radioStation ->
                // 电台点击处理
                android.util.Log.d("MainActivity", "点击电台: ${radioStation.name}")
                playRadioStation(radioStation)
            },
            playListener = { radioStation ->
                android.util.Log.d("MainActivity", "点击电台: ${radioStation.name}")
            }
        )
        // 设置播放状态监听器
        PlayerManager.playStateListener = { isPlaying ->
            // 更新底部播放器UI
            runOnUiThread {
                // runOnUiThread runs at once on the main thread and posts from any other thread,
                // so these view updates are safe whichever thread PlayerManager calls from.
                updateBottomPlayer()
                
                // 更新唤醒锁状态
                updateWakeLockState()
                
            }
        }
        // 设置按钮状态变化监听器
        PlayerManager.playButtonStateListener = { buttonEnabled ->
            buttonEnabled
        }
        
        PlayerManager.previousButtonStateListener = { buttonEnabled ->
            buttonEnabled
        }
        PlayerManager.nextButtonStateListener = { buttonEnabled ->
            buttonEnabled
        }
        
        binding.playlistRecycler.layoutManager = LinearLayoutManager(this)
        binding.playlistRecycler.adapter = radioStationAdapter
        
        // 设置操作项RecyclerView
        operaAdapter = OperaAdapter(
            operaItems,
            listener = { operaItem ->
                // 操作项点击处理

                // 文件夹类型操作项点击：切换到目录列表界面并从缓存加载当前目录
                if (operaItem.type == "folder") {
                    // Only exceptions thrown during the call are caught here. A failure is shown
                    // as a toast instead of ending the activity.
                    try {
                        // 加载当前目录
                        loadCurrentDirectory(operaItem)
                        
                        // 显示操作项标题
                        android.widget.Toast.makeText(this, "${operaItem.title}目录", android.widget.Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        android.util.Log.e("MainActivity", "文件夹操作项点击处理错误: ${e.message}", e)
                        android.widget.Toast.makeText(this, "打开目录失败: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
                    }
                } else if (operaItem.type == "file") {
                    // 文件类型操作项点击：播放文件
                    if (!operaItem.directUrl.isNullOrBlank()) {
                        // 播放外链地址
                        playOperaItemByDirectUrl(operaItem)
                    } else {
                        // 没有外链地址，使用爬虫链接地址播放
                        playOperaItemByCrawlerUrl(operaItem)
                    }
                } else {
                    // 其他类型操作项点击：直接点击导航到URL
                    if (operaItem.url != null) {
                        // A url takes precedence over externalUrl. externalUrl is used only when
                        // url is null.
                        android.util.Log.d("MainActivity", "导航到播放列表URL: ${operaItem.url}")
                        // 切换到文件分类
                        if (binding.categoryTabs.selectedTabPosition != 4) {
                            // selectCategory runs only when the file tab is not already selected.
                            selectCategory(4, "文件")
                        }
                        // 清空操作项列表
                        operaItems.clear()
                        // The list is cleared before the asynchronous load, so entries from the
                        // previous level are not shown while it runs. The adapter is told because
                        // the list was changed in place.
                        operaAdapter.notifyDataSetChanged()
                        
                        // 异步加载目录列表
                        loadDirectoriesForUrl(operaItem.url, operaItem.title, operaItem)
                    } else if (!operaItem.externalUrl.isNullOrBlank()) {
                        // 备用方案：使用公共方法播放
                        playUrlFromOperaItem(operaItem)
                    } else {
                        // The item has neither a url nor a non-blank externalUrl.
                        android.util.Log.e("MainActivity", "操作项URL和外链地址都为空")
                        android.widget.Toast.makeText(this, "操作项URL为空，无法导航", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            },
            spriteListener = { operaItem ->
                // 精灵点击处理

                // 判断item类型：folder -> 返回操作
                if (operaItem.type == "folder") {
                    try {
                        // A null parentUrl means the item is at the top level, so going back leads
                        // to the root directory.
                        if (null != operaItem.parentUrl) {
                            // 有父URL，加载父目录
                            loadParentDirectory(operaItem)
                            // 显示正在返回上一级的提示信息
                            android.widget.Toast.makeText(this, "正在返回上一级: ${operaItem.parentTitle}", android.widget.Toast.LENGTH_SHORT).show()
                        } else {
                            // 无父URL，返回根目录（首页）
                            loadRootDirectory()
                            // 显示正在返回首页的提示信息
                            android.widget.Toast.makeText(this, "正在返回首页", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        android.util.Log.e("MainActivity", "导航返回失败: ${e.message}", e)
                        android.widget.Toast.makeText(this, "导航返回失败: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // file类型-> 收藏功能 "我的"图标
                    action_favorite(operaItem)
                }
            }
        )
        binding.episodeList.layoutManager = LinearLayoutManager(this)
        binding.episodeList.adapter = operaAdapter
        
        // 初始化底部播放器
        bottomPlayer = binding.bottomPlayer
        
        // 设置播放/暂停按钮点击监听器
        bottomPlayer.setOnPlayPauseClickListener {
            // The toggle stops playback rather than pausing it. Resuming goes through
            // startPlayback().
            if (PlayerManager.isPlaying()) {
                PlayerManager.stop()
            } else {
                PlayerManager.startPlayback()
            }
        }
        
        // 设置播放列表按钮点击监听器
        bottomPlayer.setOnPlaylistClickListener {
            android.util.Log.d("MainActivity", "播放列表按钮被点击")
            
            try {
                android.util.Log.d("MainActivity", "开始加载playlistFragment到内存")
                val playlistFragment = com.yf.yuji.PlaylistFragment()
                // replace() swaps out any fragment already in the container, so repeated taps do
                // not stack copies. A commit after the state is saved throws
                // IllegalStateException, which the catch below logs.
                supportFragmentManager.beginTransaction().replace(R.id.playlistFragment, playlistFragment).commit()    
            } catch (e: Exception) {
                android.util.Log.e("MainActivity", "加载播放列表失败", e)
            }
        }
        
        // 设置播放器事件监听器
        PlayerManager.addPlaybackListener {
            // Both this listener and itemChangedListener refresh the bar, so the bar follows both
            // playback events and item changes.
            runOnUiThread { updateBottomPlayer() }
        }
        PlayerManager.itemChangedListener = { _ ->
            runOnUiThread { updateBottomPlayer() }
        }
        
        // 初始化底部播放器状态
        updateBottomPlayer()
        
        // 设置分类选择监听器
        binding.categoryTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Bold text marks the selected tab. onTabUnselected reverses it.
                tab?.let { setTabTextBold(it, true) }
                // A null tab falls back to position 0, the home tab.
                val position = tab?.position ?: 0
                when (position) {
                    0 -> selectCategory(0, "首页")      // 首页
                    1 -> selectCategory(1, "电台")      // 电台
                    2 -> selectCategory(2, "音乐")      // 音乐
                    3 -> selectCategory(3, "戏曲")      // 戏曲
                    // The file tab sets currentSite to "file_main" before loading, so later file
                    // actions start from the storage main directory.
                    4 -> {
                        // 文件mime分类 - 列表形式
                        selectCategory(4, "文件")
                        // 展示储存卡文件主目录的目录列表
                        currentSite = "file_main"
                        // 进入文件栏时显示加载动画
                        loadAndDisplayFileMain()
                    }
                    5 -> selectCategory(5, "网页")      // 网页mime分类 - 网页添加的网页地址
                }
            }
            
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.let { setTabTextBold(it, false) }
            }
            
            // Reselecting a tab does nothing, so tapping the current tab does not reload its
            // content.
            override fun onTabReselected(tab: TabLayout.Tab?) {
                // 重新选择同一个tab时的处理
            }
        })
        
        // 默认选择首页
        val firstTab = binding.categoryTabs.getTabAt(0)
        // TabLayout auto-selects the first tab added, and that happens before the listener is
        // registered. The listener therefore never saw this selection, so the bold is applied here
        // by hand and selectCategory(0) is not called.
        if (firstTab != null) {
            setTabTextBold(firstTab, true)
        }
        
        // 设置创建按钮点击事件
        binding.rightIcon.setOnClickListener {
            // 在父目录下创建子目录/父节点
            action_create_parent()
        }
        
        // 设置文件夹图标点击事件（选择模式）
        binding.leftIcon.setOnClickListener {
            android.widget.Toast.makeText(this, "进入编辑模式", android.widget.Toast.LENGTH_SHORT).show()
            toggleEditMode(operaItems)
        }
        
        // 处理来自搜索 activity 的意图
        handleSearchIntent()
        
        // 布局完成后刷新底部播放器
        binding.rootLayout.post { updateBottomPlayer() }
    }
    
   
    /**
     * 重写onDestroy方法
     */
    override fun onDestroy() {
        instance = null
        // stop() is wrapped so that an exception from it cannot prevent super.onDestroy() from
        // running.
        try {
            // 停止播放
            PlayerManager.stop()
        } catch (e: Exception) {
            // 忽略在正常关闭过程中的异常
        }
        super.onDestroy()
        
        // 确保释放所有唤醒锁
        wakeLock?.let { wl ->
            if (wl.isHeld) {
                // Releasing a wake lock that is not held throws, hence the isHeld check.
                wl.release()
                android.util.Log.d("MainActivity", "WakeLock released")
            }
        }
        wakeLock = null
    }
    
    /**
     * 处理新的 Intent（用于接收搜索结果）
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so getIntent() returns the new search result instead of the
        // intent that first started the activity.
        setIntent(intent)
        handleSearchIntent()
    }

}
