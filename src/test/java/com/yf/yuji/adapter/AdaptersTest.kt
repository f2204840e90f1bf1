/*
 * Binds the app's list adapters in a bare RecyclerView hosted by a plain Activity, then checks
 * each row's texts, icons and click callbacks. rows returns only the rows that were laid out, so
 * the h1000dp qualifier gives every test row room on screen. Icons are compared by the resource id
 * each drawable was created from. The book test reads its theme colour from AppPrefs.
 */
package com.yf.yuji.adapter

import android.app.Activity
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.yf.yuji.R
import com.yf.yuji.model.AudioBook
import com.yf.yuji.model.Episode
import com.yf.yuji.model.FileItem
import com.yf.yuji.model.PlayRecord.Source
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import q3.AppPrefs
import q3.ThemeColor

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "h1000dp")
class AdaptersTest {

    /**
     * Builds a new Activity on each call; idling the looper lets the RecyclerView measure and bind
     * its rows.
     */
    private fun rows(adapter: RecyclerView.Adapter<*>): List<View> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val rv = RecyclerView(activity)
        rv.layoutManager = LinearLayoutManager(activity)
        rv.adapter = adapter
        activity.setContentView(rv)
        shadowOf(Looper.getMainLooper()).idle()
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Gives the drawable's source resource id, so two icons made from the same resource compare
     * equal.
     */
    private fun View.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun episodeListShowsEpisodesAndMarksThePlayingOne() {
        val episodes = listOf(
            Episode("e1", "b", "第一集", 1, 65_000, "u1"),
            Episode("e2", "b", "第二集", 2, 3_725_000, "u2", isFree = false)
        )
        val clicked = mutableListOf<Episode>()
        val rows = rows(EpisodeAdapter(episodes, "e2") { clicked += it })

        assertEquals(2, rows.size)
        assertEquals(listOf("1", "2"), rows.map { it.text(R.id.tvIndex) })
        assertEquals(listOf("第一集", "第二集"), rows.map { it.text(R.id.tvTitle) })
        // Durations are in ms. 65,000 is 65 s, shown as "01:05". 3,725,000 is 3,725 s, or 1 h 2
        // min 5 s, shown with hours as "01:02:05".
        assertEquals(listOf("01:05", "01:02:05"), rows.map { it.text(R.id.tvDuration) })
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.tvSubtitle).visibility)
        // Only the episode with isFree = false shows the subtitle.
        assertEquals(View.VISIBLE, rows[1].findViewById<View>(R.id.tvSubtitle).visibility)

        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.ivPlayingIndicator).visibility)
        val indicator = rows[1].findViewById<ImageView>(R.id.ivPlayingIndicator)
        assertEquals(View.VISIBLE, indicator.visibility)
        // The id passed as playing, "e2", gets a visible indicator whose animation is already
        // running.
        assertTrue((indicator.drawable as AnimationDrawable).isRunning)

        rows[0].performClick()
        // The row click hands back the Episode bound to that row.
        assertEquals(listOf(episodes[0]), clicked)
    }

    @Test
    fun fileRowsTakeTheFirstMatchingKindForIconsAndSizeLine() {
        val files = arrayListOf(
            FileItem("r", "书", "/sdcard/书", isFolder = true, isPlayRecord = true, playRecordSource = Source.BAIDU),
            FileItem("login_ali", "没有登陆网盘，点我登陆", "", isFolder = true),
            FileItem("p", "..", "/", isFolder = true, isParent = true),
            FileItem("d", "书", "/书", isFolder = true),
            FileItem("a", "01.MP3", "/书/01.MP3", isFolder = false, size = 1_572_864, source = Source.ALI),
            FileItem("t", "目录.txt", "/书/目录.txt", isFolder = false, size = 1536)
        )
        // Each row takes the first kind it matches. Row 0 is both a play record and a folder, row
        // 1 is a login entry by its id, and row 2 is a parent link.
        val rows = rows(FileAdapter(files, {}, {}))

        // The play-record row keeps the folder icon, but its arrow shows the record's source. The
        // file with source ALI gets ypwj as its icon and alwp as its arrow.
        assertEquals(listOf(R.drawable.wjj, R.drawable.alwp, R.drawable.fhwjj, R.drawable.wjj, R.drawable.ypwj,
            android.R.drawable.ic_menu_gallery), rows.map { it.icon(R.id.ivFileIcon) })
        assertEquals(listOf(R.drawable.bdwp, android.R.drawable.ic_menu_more, android.R.drawable.ic_menu_more,
            android.R.drawable.ic_menu_more, R.drawable.alwp, android.R.drawable.ic_menu_more),
            rows.map { it.icon(R.id.ivArrow) })
        assertEquals(View.GONE, rows[1].findViewById<View>(R.id.tvFileSize).visibility)
        // Row 1, the login entry, hides its size line, so it is left out here. Sizes in bytes
        // become "1.5 MB" for 1,572,864 and "1 KB" for 1,536.
        assertEquals(listOf("/sdcard/书", "返回上级", "文件夹", "1.5 MB", "1 KB"),
            rows.filterIndexed { i, _ -> i != 1 }.map { it.text(R.id.tvFileSize) })
    }

    @Test
    fun bookTagShowsStatusAndCountInTheStoredThemeColour() {
        AppPrefs.initialize(RuntimeEnvironment.getApplication())
        // The colour name stored under this key must match a ThemeColor entry, and the tag
        // background takes that entry's colour.
        AppPrefs.sharedPreferences.edit().putString("主题颜色", "森林绿").commit()
        val books = listOf(
            AudioBook("1", "三体", "", "", "科幻", 20, isCompleted = true),
            AudioBook("2", "凡人", "忘语", "", "仙侠", 0)
        )
        val rows = rows(AudioBookAdapter(books, {}, {}))

        // A completed book shows its status with the episode count; an ongoing one shows the
        // status alone.
        assertEquals(listOf("完结共20集", "连载"), rows.map { it.text(R.id.tvTag) })
        // The second line shows the author when one is given, and the category otherwise.
        assertEquals(listOf("科幻", "忘语"), rows.map { it.text(R.id.tvCategory) })
        val tag = rows[0].findViewById<View>(R.id.tvTag).background as GradientDrawable
        assertEquals(ThemeColor.森林绿.color, tag.color!!.defaultColor)
    }
}
