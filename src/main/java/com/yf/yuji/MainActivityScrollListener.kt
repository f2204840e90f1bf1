/*
 * Drives infinite scrolling for MainActivity's book grid: near the end of a downward scroll it
 * sets isLoadingMore, shows the spinner, advances currentPage and calls loadBookList for the
 * selected category.
 */
package com.yf.yuji

import android.util.Log
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MainActivityScrollListener(private val activity: MainActivity) :
	RecyclerView.OnScrollListener() {
	override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
		super.onScrolled(recyclerView, dx, dy)
		if (dy > 0) {
			val lm = recyclerView.layoutManager as GridLayoutManager
			val total = lm.itemCount
			val last = lm.findLastVisibleItemPosition()

			// Fires within three items of the end: with 30 items, reaching position 27 loads more,
			// and the flag blocks repeats until it is cleared.
			if (!activity.isLoadingMore && last >= total - 3) {
				try {
					activity.isLoadingMore = true
					Log.d("MainActivity", "开始加载更多数据，当前页码: ${activity.currentPage}")
					activity.binding.listProgress.visibility = View.VISIBLE
					activity.binding.headerContainer.visibility = View.GONE

					val category = activity.categoryAdapter.getSelected()
					// No selected category, or one with an empty id, resets the flag and spinner
					// and requests nothing.
					if (category?.id.isNullOrEmpty()) {
						Log.e("MainActivity", "加载更多数据失败: 当前分类为空")
						activity.isLoadingMore = false
						activity.binding.listProgress.visibility = View.GONE
						return
					}

					// 增加页码
					activity.currentPage += 1
					Log.d(
						"MainActivity",
						"加载更多数据，页码: ${activity.currentPage}, 分类: ${category.id}"
					)
					activity.loadBookList(activity.currentPage, category.id)
				} catch (e: Exception) {
					Log.e("MainActivity", "加载更多数据失败: ${e.message}")
					activity.isLoadingMore = false
					activity.binding.listProgress.visibility = View.GONE
				}
			}
		}
	}
}
