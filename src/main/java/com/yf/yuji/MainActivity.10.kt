package com.yf.yuji

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import network.RadioCallback
import com.yf.yuji.adapter.AudioBookAdapter
import com.yf.yuji.adapter.CategoryAdapter
import com.yf.yuji.databinding.ActivityMainBinding
import com.yf.yuji.model.Category
import com.yf.yuji.model.RadioStation
import java.util.ArrayList
import ui.ActivityRunnable
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    // 核心适配器
    lateinit var audioBookAdapter: AudioBookAdapter
    lateinit var categoryAdapter: CategoryAdapter
    // 核心数据
    val radioStations = ArrayList<RadioStation>()
    // 视图绑定
    lateinit var binding: ActivityMainBinding

    // 解析分类导航JSON
    fun loadCategoryNav2(html: String) {
        // Any JSON error is only logged, so the adapter keeps its previous categories.
        try {
            Log.d("MainActivity", "开始取分类导航，源码长度: ${html.length}")
            val categories = ArrayList<Category>()
            // 解析JSONObject再取categories数组
            val jsonObject = JSONObject(html)
            // A missing "categories" array returns before setData, leaving the old list shown.
            val categoriesArray = jsonObject.optJSONArray("categories") ?: return
            Log.d("MainActivity", "分类数组长度: ${categoriesArray.length()}")
            for (i in 0 until categoriesArray.length()) {
                // Non-object entries are skipped, not fatal.
                val catObj = categoriesArray.optJSONObject(i) ?: continue
                val catName = catObj.optString("name", "")
                val catId = catObj.optString("categoryId", "")
                // 排除空分类
                if (catName.isNotEmpty() && catId.isNotEmpty()) {
                    // optString defaults to "", so entries lacking a name or categoryId never
                    // reach the adapter.
                    categories.add(Category(catId, catName))
                    Log.d("MainActivity", "添加分类: $catName ($catId)")
                }
            }
            // 更新分类适配器
            categoryAdapter.setData(categories)
            Log.d("MainActivity", "取分类导航完成，共添加 ${categories.size} 个分类")
        } catch (e: Exception) {
            Log.e("MainActivity", "取分类导航失败: ${e.message}")
        }
    }

    fun loadCategoryStations(categoryId: String) {
        try {
            Log.d("MainActivity", "开始取分类广播，ID: $categoryId")
            // Posted to the UI thread before the request starts.
            runOnUiThread(ActivityRunnable(this, 5))
            val pageSize = 50
            // Only page 1 is requested, so at most 50 stations per category.
            val requestUrl = "https://m.ximalaya.com/radio-first-page-app/search?locationId=0&locationTypeId=0&pageNum=1&pageSize=${pageSize}&categoryId=${categoryId}"
            val request = Request.Builder().url(requestUrl)
                .build()
            // enqueue returns at once. Network failures and responses go to RadioCallback, not to
            // the catch below, which only sees errors building the request.
            OkHttpClient().newCall(request).enqueue(RadioCallback(this))
        } catch (e: Exception) {
            Log.e("MainActivity", "取分类广播失败: ${e.message}")
        }
    }

    // 解析国家分类JSON
    fun loadCountryCategoryNav(html: String) {
        try {
            Log.d("MainActivity", "开始取国家分类导航，源码长度: ${html.length}")
            // If the array is missing, the return below skips both the clear and runnables 24 and
            // 25.
            runOnUiThread(ActivityRunnable(this, 23))

            // 解析JSONObject再取categories数组
            val jsonObject = JSONObject(html)
            val categoriesArray = jsonObject.optJSONArray("categories") ?: return
            Log.d("MainActivity", "分类数组长度: ${categoriesArray.length()}")

            // 清空原有电台列表
            radioStations.clear()

            // 获取选中的一级分类名称，用于电台的desc字段
            val selectedCategory = categoryAdapter.getSelected()
            // With no selected category, desc is "".
            val categoryName = selectedCategory?.name ?: ""

            // 解析国家分类数据，以电台格式展示
            for (i in 0 until categoriesArray.length()) {
                val catObj = categoriesArray.optJSONObject(i) ?: continue
                val countryName = catObj.optString("name", "")
                val countryImg = catObj.optString("img", "")
                val countryId = catObj.optString("categoryId", "")
                // 排除空分类
                if (countryName.isNotEmpty() && countryId.isNotEmpty()) {
                    // 创建电台对象，以国家分类数据填充
                    val radioStation = RadioStation(
                        id = countryId,               // 使用分类ID作为电台ID
                        name = countryName,            // 使用分类名称作为电台名称
                        cover = "",
                        desc = categoryName,              // 选中的一级分类名称
                        programName = "",
                        classification = countryImg,    // 图标
                        audioUrl = countryId,           // 使用分类ID作为课程URL
                        isPaid = false
                    )
                    radioStations.add(radioStation)
                    Log.d("MainActivity", "添加国家分类: $countryName ($countryId, $countryImg)")

                }
            }
            // Posted only after every entry has been added.
            runOnUiThread(ActivityRunnable(this, 24))
        } catch (e: Exception) {
            Log.e("MainActivity", "取国家分类导航失败: ${e.message}")
            e.printStackTrace()
            runOnUiThread(ActivityRunnable(this, 25))
        }
    }


}
