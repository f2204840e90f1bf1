package l3

import android.view.View
import com.yf.yuji.MainActivity
import com.yf.yuji.fragment.MusicFragment

/**
 * 主界面在主线程执行的界面更新，number 区分调用处
 */
class ActivityRunnable(private val activity: MainActivity, private val number: Int) : Runnable {
    override fun run() {
        when (number) {
            // 取分类广播、搜索电台、取国家分类导航开始：显示加载
            5, 17, 23 -> activity.binding.progressBar.visibility = View.VISIBLE
            // 音乐搜索开始：音乐页显示加载
            18 -> (activity.supportFragmentManager.findFragmentByTag("music_fragment") as? MusicFragment)?.takeIf { it.view != null }?.showLoadingState()
            // 国家分类添加完成：刷新电台列表
            24 -> {
                activity.radioStationAdapter.notifyDataSetChanged()
                activity.binding.progressBar.visibility = View.GONE
            }
            // 取国家分类导航失败：隐藏加载
            25 -> activity.binding.progressBar.visibility = View.GONE
        }
    }
}
