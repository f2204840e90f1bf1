package com.yf.yuji

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.yf.yuji.databinding.ActivityMainBinding
import com.yf.yuji.model.AudioBook
import com.yf.yuji.model.FileItem
import com.yf.yuji.model.Website
import player.PlayerManager

class MainActivity : AppCompatActivity() {

    lateinit var binding: ActivityMainBinding
    val websites = ArrayList<Website>()
    var currentPath2: String? = null

    var lastBackPressTime: Long = 0

    fun saveWebsites() {
        getSharedPreferences("WebWebsites", MODE_PRIVATE).edit().apply {
            // Each website becomes one JSON object in an array; an empty list is saved as "[]".
            val json = websites.map { """{"name":"${it.name}","url":"${it.url}","removeAds":${it.removeAds}}""" }
            putString("websites", json.joinToString(",", "[", "]"))
            apply()
        }
    }

    override fun onBackPressed() {
        when {
            // A matched branch skips the rest, so with no web history back goes to the exit check,
            // not tab 0.
            binding.categoryTabs.selectedTabPosition == 5 ->{//网页标签
                if(binding.webView.canGoBack()){
                    binding.webView.goBack()
                    return
                }
            }
            // 处理分类标签逻辑
            binding.categoryTabs.selectedTabPosition == 4 -> { // 文件标签
                // At these root paths this branch still matched, so back reaches the exit check
                // instead of selecting tab 0.
                if (currentPath2 != ">" &&
                    currentPath2 != ">我的书籍>" &&
                    currentPath2 != ">百度网盘>" &&
                    currentPath2 != ">阿里网盘>") {
                    // 在文件标签页的非根目录中，执行返回上级目录
                    handleItemClick(FileItem(
                        type="parent",
                        label="..",
                        path="",
                        isDirectory=true,
                        isBack = true
                    ))
                    return
                }
            }
            binding.categoryTabs.selectedTabPosition != 0 -> { // 其他标签
                binding.categoryTabs.selectTab(binding.categoryTabs.getTabAt(0))
                return
            }
        }

        // 双击退出逻辑
        val currentTime = System.currentTimeMillis()
        // Presses at 10000 and 11500 ms exit; at 10000 and 12500 the toast shows again.
        if (currentTime - lastBackPressTime < 2000) {
            // Release failures are ignored so exit still proceeds.
            try {
                val currentBook: AudioBook? = PlayerManager.currentBook
                PlayerManager.release()
            } catch (e: Exception) {
            }
            super.onBackPressed()
        } else {
            lastBackPressTime = currentTime
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show()
        }
    }
}
