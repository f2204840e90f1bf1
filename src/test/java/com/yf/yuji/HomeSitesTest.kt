package com.yf.yuji

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import q3.AppPrefs
import stubs.SiteServer

/** Each site of the served config, from its button: its list, page two, and its first book played. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HomeSitesTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        SiteServer.start()
        AppPrefs.initialize(RuntimeEnvironment.getApplication())
        File(RuntimeEnvironment.getApplication().cacheDir, "episodes").deleteRecursively()
        // A fresh player, as at the start of the app.
        PlayerManager.stop()
        PlayerManager.clearPlaylist()
        AppPrefs.sharedPreferences.edit().putString("网站数据", File(SiteServer.dir, "app-config.json").readText()).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { activity.audioBookList.size == 3 }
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

    /** Clicks the site's button, pages once, opens the first book and waits for its first chapter to play. */
    private fun listPageAndPlay(site: String) {
        val bar = activity.binding.filterContainer
        (0 until bar.childCount).map { bar.getChildAt(it) as MaterialButton }.first { it.text == site }.performClick()
        val titles = { activity.audioBookList.map { it.title } }
        waitFor { titles() == listOf("斗破苍穹", "凡人修仙传", "诛仙") }
        assertEquals(listOf("斗破苍穹", "凡人修仙传", "诛仙"), titles())
        MainActivityScrollListener(activity).onScrolled(activity.binding.primaryList, 0, 10)
        waitFor { titles().size > 3 }
        assertEquals(listOf("斗破苍穹", "凡人修仙传", "诛仙", "雪中悍刀行", "完美世界"), titles())

        activity.binding.primaryList.clickRow(0)
        Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        waitFor { PlayerManager.isPlaying() && PlayerManager.getCurrentAudioUrl().isNotEmpty() }
        assertEquals("斗破苍穹 第1集", PlayerManager.currentEpisode!!.title)
        assertTrue(PlayerManager.isPlaying())
        assertTrue(PlayerManager.getCurrentAudioUrl().endsWith("10001001.mp3"))
    }

    @Test
    fun kuwoBookOpenedFromTheListPlays() = listPageAndPlay("酷我畅听")

    @Test
    fun freeSiteListsItsBooksAndOneOfThemPlays() = listPageAndPlay("免费听书")

    @Test
    fun finishedSiteListsItsBooksAndOneOfThemPlays() = listPageAndPlay("完结听书")

    @Test
    fun zhongwenSiteListsItsBooksAndOneOfThemPlays() = listPageAndPlay("中文听书")

    @Test
    fun ruleDrivenSiteListsItsBooksAndOneOfThemPlays() = listPageAndPlay("通用网站")
}
