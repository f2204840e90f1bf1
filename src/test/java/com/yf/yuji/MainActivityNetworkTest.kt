package com.yf.yuji

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.yf.yuji.model.Episode
import java.io.File
import n3.PlayerManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import q3.AppPrefs
import r0.ActivityHelper
import stubs.SiteServer

/** MainActivity's network jobs, over the network to the content-sites stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MainActivityNetworkTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        SiteServer.start()
        AppPrefs.initialize(RuntimeEnvironment.getApplication())
        val config = File(SiteServer.dir, "app-config.json").readText()
        AppPrefs.sharedPreferences.edit().putString("网站数据", config).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() = PlayerManager.stopPlayback()

    private fun waitFor(condition: () -> Boolean) {
        repeat(300) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(20)
        }
    }

    private fun RecyclerView.clickRow(index: Int) {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun homeTabLoadsCategoriesPagesAndTheShelf() {
        assertEquals("酷我畅听", activity.currentSite)
        assertEquals(3, activity.categoryAdapter.itemCount)
        assertEquals("玄幻", activity.categoryAdapter.getSelectedName())
        waitFor { activity.audioBookList.size == 3 }
        assertEquals(listOf("斗破苍穹", "凡人修仙传", "诛仙"), activity.audioBookList.map { it.title })
        MainActivityScrollListener(activity).onScrolled(activity.binding.primaryList, 0, 10)
        waitFor { activity.audioBookList.size > 3 }
        assertEquals(2, activity.currentPage)
        assertEquals(listOf("斗破苍穹", "凡人修仙传", "诛仙", "雪中悍刀行", "完美世界"), activity.audioBookList.map { it.title })

        activity.binding.secondaryList.clickRow(1)
        waitFor { activity.audioBookList.firstOrNull()?.title == "三国演义" }
        assertEquals(listOf("三国演义", "水浒传", "隋唐演义"), activity.audioBookList.map { it.title })

        ActivityHelper(activity, 4).savePlayRecord(Episode("e1", "20001", "第1集", 1, 0, ""), "三国演义", "", "酷我畅听", "20001", 0, false, 0, 0)
        activity.binding.filterContainer.getChildAt(0).performClick()
        assertEquals("播放记录", activity.categoryAdapter.getSelectedName())
        assertEquals(listOf("20001"), activity.audioBookAdapter.books.map { it.id })
    }
}
