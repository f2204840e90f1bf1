package com.yf.yuji.adapter

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import n3.LyricLine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LyricsAdapterTest {
    @Test
    fun currentLineIsHighlightedAndATapHandsOnItsLine() {
        val lines = listOf(LyricLine(0, "一"), LyricLine(5000, "二"), LyricLine(9000, "三"))
        val tapped = mutableListOf<Pair<Int, LyricLine>>()
        val adapter = LyricsAdapter { i, line -> tapped.add(i to line) }
        adapter.lines = lines
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val rv = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }
        activity.setContentView(rv)
        adapter.setCurrentIndex(1)
        adapter.setCurrentIndex(7) // out of range: the highlight stays
        // Runs the main looper's pending work so the RecyclerView lays out and binds its rows
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle()

        val rows = (0 until rv.childCount).map { rv.getChildAt(it) as TextView }
        assertEquals(listOf("一", "二", "三"), rows.map { it.text.toString() })
        // textSize is in pixels; dividing by scaledDensity gives sp, so only the current row
        // (index 1) reads 18 while the others read 15.
        assertEquals(listOf(15f, 18f, 15f), rows.map { it.textSize / activity.resources.displayMetrics.scaledDensity })
        assertEquals(listOf(0.6f, 1f, 0.6f), rows.map { it.alpha })
        rows[2].performClick()
        // The tap reports the row's index together with its line.
        assertEquals(listOf(2 to lines[2]), tapped)
    }
}
