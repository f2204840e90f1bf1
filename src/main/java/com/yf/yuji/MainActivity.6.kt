package com.yf.yuji

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.yf.yuji.adapter.AudioBookAdapter
import com.yf.yuji.databinding.ActivityMainBinding
import com.yf.yuji.model.AudioBook
import com.yf.yuji.model.FileItem
import com.yf.yuji.model.PlayRecord
import com.yf.yuji.model.PlaylistItem
import com.yf.yuji.model.PlaylistItemType
import java.io.File
import player.PlayRecordStore
import player.PlayerManager
import okhttp3.OkHttpClient
import cloud.AliyunAuth
import cloud.BaiduAuth
import config.AppPrefs

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var audioBookAdapter: AudioBookAdapter
    private lateinit var firstResultLauncher: ActivityResultLauncher<Intent>
    private lateinit var activityLauncher: ActivityResultLauncher<Intent>
    private var audioBookList = ArrayList<AudioBook>()

    // 标志：是否从播放记录点击进入
    private var isFromPlayRecord = false

    // 文件浏览相关变量
    private val fileItems = ArrayList<FileItem>() // 文件列表
    private var currentPath2 = "" // 当前路径（用于显示）
    private val categoryList = ArrayList<String>() // 分类列表（用于堆栈）
    private val actualPathStack = ArrayList<String>() // 实际路径堆栈（用于加载内容）

    private fun handleItemClick(item: FileItem) {
        if (item.id == "permission") {
            // 跳转到权限设置
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.data = Uri.parse("package:$packageName")
                    startActivity(intent)
                } catch (e: Exception) {
                    val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                    startActivity(intent)
                }
            } else {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), 1001
                )
            }
        } else if (item.isPlayRecord) {
            // 播放记录点击 - 查找对应的PlayRecord实体
            val playRecord = PlayRecordStore.load(this).find { it.id == item.id }

            if (playRecord != null) {
                Log.d(
                    "MainActivity",
                    "${playRecord.fileName}" +
                            "${playRecord.source}" +
                            "${playRecord.fullPathLabel}"
                )
                Log.d("MainActivity", "${item.name}, ${item.path}")

                // 标记从播放记录进入
                isFromPlayRecord = true
                Log.d("MainActivity", "设置isFromPlayRecord为true")

                when (playRecord.source) {
                    PlayRecord.Source.LOCAL -> {
                        // 本地文件：直接进入所在目录
                        val cleanPath = playRecord.path.substringBeforeLast('/')

                        // 设置文件路径堆栈
                        categoryList.clear()
                        actualPathStack.clear()

                        // 初始化根目录
                        categoryList.add(">")
                        actualPathStack.add(AppPrefs.localRoot + "")

                        // 如果记录中有fullPathLabel，从中恢复路径堆栈
                        if (playRecord.fullPathLabel.isNotEmpty()) {
                            val pathParts = playRecord.fullPathLabel.split(">")
                            var currentCategoryPath = ">"
                            var currentActualPath = AppPrefs.localRoot + ""

                            for (part in pathParts) {
                                if (part.isNotEmpty()) {
                                    currentCategoryPath += part + ">"
                                    currentActualPath += "/" + part

                                    categoryList.add(currentCategoryPath)
                                    actualPathStack.add(currentActualPath)
                                }
                            }

                            currentPath2 = currentCategoryPath
                        } else {
                            // 如果没有fullPathLabel，至少添加当前目录
                            currentPath2 = ""+ playRecord.directoryName + ">"
                            categoryList.add("")
                            actualPathStack.add(cleanPath)
                        }

                        // 输出调试信息
                        Log.d("MainActivity", "本地文件 - 文件路径栈: $categoryList")
                        Log.d("MainActivity", "本地文件 - 实际路径栈: $actualPathStack")

                        showStatusText()
                        loadFolderContents(cleanPath)
                    }

                    PlayRecord.Source.BAIDU -> {
                        // 百度网盘：直接进入所在目录
                        val cleanPath = playRecord.path.substringBeforeLast('/')

                        // 设置文件路径堆栈
                        categoryList.clear()
                        actualPathStack.clear()

                        // 初始化根目录
                        categoryList.add(">")
                        actualPathStack.add("/baidu/")

                        // 如果记录中有fullPathLabel，从中恢复路径堆栈
                        if (playRecord.fullPathLabel.isNotEmpty()) {
                            val pathParts = playRecord.fullPathLabel.split(">")
                            var currentCategoryPath = ">"

                            for (part in pathParts) {
                                if (part.isNotEmpty()) {
                                    currentCategoryPath += part + ">"

                                    categoryList.add(currentCategoryPath)
                                    actualPathStack.add(part)
                                }
                            }

                            currentPath2 = currentCategoryPath
                        } else {
                            // 如果没有fullPathLabel，至少添加当前目录
                            currentPath2 = "" + playRecord.directoryName + ">"
                            categoryList.add("")
                            actualPathStack.add(cleanPath)
                        }

                        // 输出调试信息
                        Log.d("MainActivity", categoryList.toString())
                        Log.d("MainActivity", actualPathStack.toString())

                        showStatusText()
                        loadFolderContents(cleanPath)
                    }

                    PlayRecord.Source.ALI -> {
                        // 阿里网盘：直接进入所在目录
                        val cleanPath = playRecord.path.substringBeforeLast('/')

                        // 设置文件路径堆栈
                        categoryList.clear()
                        actualPathStack.clear()

                        // 初始化根目录
                        categoryList.add(">")
                        actualPathStack.add("")

                        // 如果记录中有fullPathLabel，从中恢复路径堆栈
                        if (playRecord.fullPathLabel.isNotEmpty()) {
                            val pathParts = playRecord.fullPathLabel.split(">")
                            var currentCategoryPath = ">"

                            for (part in pathParts) {
                                if (part.isNotEmpty()) {
                                    currentCategoryPath += part + ">"

                                    categoryList.add(currentCategoryPath)
                                    actualPathStack.add(cleanPath)
                                }
                            }

                            currentPath2 = currentCategoryPath
                        } else {
                            // 如果没有fullPathLabel，至少添加当前目录
                            currentPath2 = "" + playRecord.directoryName + ">"
                            categoryList.add("")
                            actualPathStack.add(cleanPath)
                        }

                        // 输出调试信息
                        Log.d("MainActivity", "阿里网盘 - 文件路径栈: $categoryList")
                        Log.d("MainActivity", "${actualPathStack}")

                        showStatusText()
                        loadFolderContents(cleanPath)
                    }
                }
            }
        } else if (item.isParent) {
            // 点击返回上级目录
            Log.d("MainActivity", "点击返回上级目录")
            Log.d("MainActivity", "返回前 - 文件路径栈: $categoryList")
            Log.d("MainActivity", "返回前 - 实际路径栈: $actualPathStack")
            Log.d("MainActivity", "返回前 - 当前路径: $currentPath2")
            Log.d("MainActivity", "返回前 - 路径栈大小: ${categoryList.size}")
            Log.d("MainActivity", "是否从播放记录进入: $isFromPlayRecord")

            // 检查是否从播放记录进入（单一目录）
            if (isFromPlayRecord) {
                // 直接返回到本地文件根目录
                Log.d("MainActivity", "")
                currentPath2 = ""
                categoryList.clear()
                actualPathStack.clear()
                categoryList.add(">")
                showStatusText()
                loadLocalFiles("")
                isFromPlayRecord = false // 重置标志
                Log.d("MainActivity", "重置isFromPlayRecord为false")
                return
            }

            // 检查当前路径是否属于网盘
            val isBaiduDrive = currentPath2.startsWith("")
            val isAliDrive = currentPath2.startsWith("")

            // 如果实际路径堆栈只有一个根目录，说明已经在根目录，不能再返回

            if (actualPathStack.size > 1) {
                currentPath2 = categoryList.removeAt(categoryList.size - 1)
                actualPathStack.removeAt(actualPathStack.size - 1)
                val parentPath = actualPathStack.last()
                Log.d("MainActivity", "返回后 - 上级路径: $parentPath")
                Log.d("MainActivity", "返回后 - 文件路径栈: $categoryList")
                Log.d("MainActivity", "返回后 - 实际路径栈: $actualPathStack")
                Log.d("MainActivity", "返回后 - 当前路径: $currentPath2")

                // 回到根目录时清空显示路径
                var actualParentPath = parentPath
                if (parentPath == "") {
                    actualParentPath = ""
                    currentPath2 = ""
                }

                showStatusText()
                loadFolderContents(actualParentPath)
            } else if (isBaiduDrive) {
                // 从百度网盘根目录返回本地文件根目录
                Log.d("MainActivity", "")
                currentPath2 = ""
                categoryList.clear()
                actualPathStack.clear()
                categoryList.add(">")
                actualPathStack.add("/baidu/")
                showStatusText()
                loadLocalFiles("")
            } else if (isAliDrive) {
                // 从阿里网盘根目录返回本地文件根目录
                Log.d("MainActivity", "阿里网盘，返回到根目录")
                currentPath2 = ""
                categoryList.clear()
                actualPathStack.clear()
                categoryList.add(">")
                actualPathStack.add("")
                showStatusText()
                loadLocalFiles("")
            } else {
                // 已经在根目录，返回到本地文件根目录
                val parentPath = AppPrefs.localRoot + ""
                currentPath2 = ""
                Log.d("MainActivity", "栈中只有根目录，返回根目录: $parentPath")
                categoryList.clear()
                actualPathStack.clear()
                categoryList.add(">")
                actualPathStack.add(parentPath)
                showStatusText()
                loadFolderContents(parentPath)
            }
        } else if (item.isFolder) {
            // 点击进入文件夹
            Log.d("MainActivity", "点击进入文件夹: " + item.name + "" + item.path)
            Log.d("MainActivity", "进入前 - 文件路径栈: $categoryList")
            Log.d("MainActivity", "进入前 - 实际路径栈: $actualPathStack")
            Log.d("MainActivity", "进入前 - 当前路径: $currentPath2")
            Log.d("MainActivity", "进入前 - isFromPlayRecord: $isFromPlayRecord")

            // 将当前路径添加到路径堆栈
            categoryList.add(currentPath2)

            // 向实际路径堆栈添加原始路径
            actualPathStack.add(item.path)

            // 更新当前路径显示
            if (item.isDrive) {
                // 网盘显示格式
                 currentPath2 = "${currentPath2}${item.name}>"
            } else {
                // 本地文件显示格式
                 currentPath2 = "${currentPath2}${item.name}>"
            }
            Log.d("MainActivity", "进入后 - 文件路径栈: $categoryList")
            Log.d("MainActivity", "进入后 - 实际路径栈: $actualPathStack")
            Log.d("MainActivity", "进入后 - 当前路径: $currentPath2")

            // 更新显示并加载文件夹内容
            showStatusText()
            loadFolderContents(item.path)
        } else if (item.id == "login" && (item.name == "没有登陆网盘，点我登陆" || item.name == "获取文件列表失败，点我重新登陆")) {
            // 处理百度网盘登录点击
            val authorizeUrl = BaiduAuth.getAuthorizeUrl(BaiduAuth.APP_HOME_PATH)
            val REDIRECT_URI = "oob"
            val SCOPE = "basic,netdisk" // 获取用户信息和网盘文件读写权限
            val DISPLAY = "mobile" // 获取适用于手机browser的UI
            val CONFIRM_LOGIN = "1" // 需要二次确认授权
            val APP_KEY = "YOUR_BAIDU_APP_KEY"
            val url = "https://openapi.baidu.com/oauth/2.0/authorize" + ("?response_type=token" +
                    "&client_id=" + APP_KEY +
                    "&redirect_uri=" + REDIRECT_URI +
                    "&scope=" + SCOPE +
                    "&display=" + DISPLAY +
                    "&confirm_login=" + CONFIRM_LOGIN)
            Log.d("MainActivity", "跳转到百度网盘登录页面: $url")
            val intent = Intent(this@MainActivity, BrowserActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("title", "")

            firstResultLauncher.launch(intent)
        } else if (item.id == "login_ali" && (item.name == "没有登陆网盘，点我登陆" || item.name == "获取文件列表失败，点我重新登陆")) {
            // 处理阿里网盘登录点击
            val client: OkHttpClient = AliyunAuth.getClient()
            val url = "https://openapi.alipan.com/oauth/authorize?client_id=YOUR_ALIPAN_CLIENT_ID&redirect_uri=oob&scope=user:base,file:all:read&response_type=code&state=123"
            Log.d("MainActivity", "跳转到阿里网盘登录页面: $url")
            val intent = Intent(this@MainActivity, BrowserActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("title", "")
            activityLauncher.launch(intent)
        } else if (FileItem.getFileType(item.name) == FileItem.FileType.AUDIO) {
            // 点击音频文件 - 构建播放列表并播放
            // 使用路径来判断文件来源
            Log.d("MainActivity", "播放音频文件: " + item.name + "" + item.path)

            try {
                // 使用路径来判断文件来源
                val isBaiduPath = item.path.contains("/baidu/")
                val isAliPath = item.path.contains("")

                // 将当前目录的所有音频文件构建为播放列表
                val playlistItems = ArrayList<PlaylistItem>()
                var targetIndex = 0

                if (isBaiduPath) {
                    // 百度网盘
                    Log.d("MainActivity", "百度网盘音频文件")
                    for ((index, fileItem) in fileItems.withIndex()) {
                        if (!fileItem.isFolder && !fileItem.isParent &&
                            FileItem.getFileType(fileItem.name) == FileItem.FileType.AUDIO) {
                            val playlistItem = PlaylistItem(
                                id = fileItem.id,
                                fileName = fileItem.name,
                                path = fileItem.path,
                                coverArtUrl = "",
                                durationLabel = "",
                                type = PlaylistItemType.MUSIC,
                                remark = ""
                            )
                            playlistItems.add(playlistItem)
                            if (fileItem.path == item.path) {
                                targetIndex = playlistItems.size - 1
                            }
                        }
                    }
                    Log.d("MainActivity", "" + playlistItems.size)
                    if (playlistItems.isNotEmpty()) {
                        Log.d("MainActivity", "设置百度网盘播放列表 - 大小: " + playlistItems.size + "" + targetIndex)
                        val previousBook = PlayerManager.getCurrentBook()

                        PlayerManager.setPlaylist(playlistItems, targetIndex)

                        val cleanForNetworkPath = currentPath2.removeSuffix(">")

                        PlayRecordStore.save(
                            this,
                            PlayRecord(
                                id = item.id,
                                path = item.path,
                                source = PlayRecord.Source.BAIDU,
                                fileName = item.name,
                                fullPathLabel = currentPath2.removeSuffix("").trimEnd(*charArrayOf()).removeSuffix(">"),
                                lastPlayTime = System.currentTimeMillis(),
                                directory = cleanForNetworkPath
                            )
                        )
                    } else {
                        Toast.makeText(this, "当前目录没有音频文件", Toast.LENGTH_SHORT).show()
                    }
                } else if (isAliPath) {
                    // 阿里网盘
                    Log.d("MainActivity", "阿里网盘音频文件")

                    for ((index, fileItem) in fileItems.withIndex()) {
                        if (!fileItem.isFolder && !fileItem.isParent &&
                            FileItem.getFileType(fileItem.name) == FileItem.FileType.AUDIO) {
                            val remark = ""
                            val playlistItem = PlaylistItem(
                                id = fileItem.id,
                                fileName = fileItem.name,
                                path = fileItem.path,
                                coverArtUrl = "",
                                durationLabel = "",
                                type = PlaylistItemType.MUSIC,
                                remark = remark
                            )
                            playlistItems.add(playlistItem)
                            if (fileItem.path == item.path) {
                                targetIndex = playlistItems.size - 1
                            }
                        }
                    }
                    Log.d("MainActivity", "阿里网盘音频文件数量: ${playlistItems.size}")

                    if (playlistItems.isNotEmpty()) {
                        Log.d("MainActivity", "设置阿里网盘播放列表 - 大小: " + playlistItems.size + "" + targetIndex)
                        val previousBook = PlayerManager.getCurrentBook()

                        PlayerManager.setPlaylist(playlistItems, targetIndex)
                        var cloudFileId = ""
                        if (item.path.contains("")) {
                            val parts = item.path.removeSuffix("").split("/")
                            if (parts.isNotEmpty()) {
                                cloudFileId = parts.get(0)
                            }
                        }

                        val cleanForNetworkPath = currentPath2.removeSuffix(">")

                        PlayRecordStore.save(
                            this,
                            PlayRecord(
                                id = item.id,
                                path = item.path,
                                source = PlayRecord.Source.ALI,
                                fileName = item.name,
                                fullPathLabel = currentPath2.removeSuffix("").trimEnd(*charArrayOf()).removeSuffix(">"),
                                lastPlayTime = System.currentTimeMillis(),
                                directoryName = cloudFileId,
                                directory = cleanForNetworkPath
                            )
                        )
                    } else {
                        Toast.makeText(this, "当前目录没有音频文件", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // 本地文件
                    val currentDirectory = if (item.path.contains('/')) item.path.substringBeforeLast('/') else item.path
                    Log.d("MainActivity", "本地文件，当前目录: $currentDirectory")

                    // 直接从本地文件系统扫描目录中的音频文件，而不是使用fileItems列表
                    val audioFiles = ArrayList<FileItem>()
                    val directory = File(currentDirectory)

                    if (directory.exists() && directory.isDirectory) {
                        directory.listFiles()?.forEach { file ->
                            if (file.isFile && FileItem.getFileType(file.name) == FileItem.FileType.AUDIO) {
                                val audioFileItem = FileItem(
                                    id = file.absolutePath,
                                    name = file.name,
                                    path = file.absolutePath,
                                    isFolder = false,
                                    isParent = false,
                                    size = file.length(),
                                    modifiedTime = file.lastModified(),
                                    sourceType = PlayRecord.Source.LOCAL
                                )
                                audioFiles.add(audioFileItem)
                            }
                        }
                    }
                    Log.d("MainActivity", "扫描到本地音频文件数量: ${audioFiles.size}")

                    var targetIndex = 0

                    // 将当前目录的所有音频文件构建为播放列表
                    for ((index, fileItem) in audioFiles.withIndex()) {
                        var remark = ""
                        // 同目录下的cover.jpg作为封面
                        val cover = File(fileItem.path.substringBeforeLast('/'), "cover.jpg")
                        val coverPath = if (cover.exists()) "file://${cover.absolutePath}" else "android.resource://com.yf.yuji/drawable/music_fad"

                        val playlistItem = PlaylistItem(
                            id = fileItem.path,
                            fileName = fileItem.name,
                            path = "file://${fileItem.path}",
                            coverArtUrl = coverPath,
                            durationLabel = "",
                            type = PlaylistItemType.MUSIC,
                            remark = remark
                        )
                        playlistItems.add(playlistItem)
                        if (fileItem.path == item.path) {
                            targetIndex = index
                        }
                    }

                    // 设置播放列表并保存播放记录
                    if (playlistItems.isNotEmpty()) {
                        Log.d("MainActivity", "设置本地播放列表 - 大小: " + playlistItems.size + "" + targetIndex)
                        val previousBook = PlayerManager.getCurrentBook()

                        PlayerManager.setPlaylist(playlistItems, targetIndex)

                        val cleanForHistory = currentPath2.removeSuffix(">")

                        PlayRecordStore.save(
                            this,
                            PlayRecord(
                                id = item.path,
                                path = item.path,
                                source = PlayRecord.Source.LOCAL,
                                fileName = item.name,
                                fullPathLabel = currentDirectory.removeSuffix("/"),
                                lastPlayTime = System.currentTimeMillis(),
                                directory = cleanForHistory
                            )
                        )
                    } else {
                        Toast.makeText(this, "当前目录没有音频文件", Toast.LENGTH_SHORT).show()
                    }
                }

                // 显示底部播放器
                binding.bottomPlayer.visibility = View.VISIBLE
                Log.d("MainActivity", "")
                updateBottomPlayer()
            } catch (e: Exception) {
                Log.e("MainActivity", "播放音频文件异常: ${e.message}")
                e.printStackTrace()
                Toast.makeText(this, "播放音频文件失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        } else {
            // 点击其他类型文件，显示提示
            Toast.makeText(this, "不支持的文件类型: ${item.name}", Toast.LENGTH_SHORT).show()
        }
    }

}
