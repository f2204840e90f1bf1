/*
 * Displays lyric lines with one current line emphasized by bright color, larger text and full
 * opacity, while the other lines fade by their distance from it. setCurrentIndex moves the
 * highlight and redraws only the old and new rows. Replacing lines needs a separate notify call
 * from the caller. A click on a line reports its position and LyricLine to the listener.
 */
package com.yf.yuji.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.RecyclerView
import com.yf.yuji.R
import n3.LyricLine
import kotlin.math.abs

class LyricsAdapter(
    private val listener: (Int, LyricLine) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var lines: List<LyricLine> = emptyList()
    /**
     * -1 means no line is highlighted yet, and it stops the first setCurrentIndex call from
     * notifying an old row.
     */
    private var currentIndex = -1

    /**
     * Both colors are public and read on each bind, so a change only shows on rows as they are
     * rebound.
     */
    var normalColor = "#80FFFFFF".toColorInt() // 半透明白
    var highlightColor = "#FFFFFF".toColorInt() // 高亮白色

    private val normalSize = 15f
    private val highlightSize = 18f

    fun setCurrentIndex(index: Int) {
        // Unchanged or out-of-range indexes are ignored. An index of 5 with only 3 lines leaves
        // the highlight where it was.
        if (index == currentIndex || index < 0 || index >= lines.size) return
        val old = currentIndex
        currentIndex = index
        if (old >= 0 && old < lines.size) notifyItemChanged(old)
        notifyItemChanged(currentIndex)
    }

    override fun getItemCount(): Int = lines.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_lyric_line, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ViewHolder
        val line = lines[position]
        holder.text.text = line.text

        if (position == currentIndex) {
            holder.text.setTextColor(highlightColor)
            holder.text.textSize = highlightSize
            holder.text.alpha = 1f
        } else {
            holder.text.setTextColor(normalColor)
            holder.text.textSize = normalSize
            // Alpha fades with distance. With currentIndex 10, rows 9 and 11 get 0.6, rows 8 and
            // 12 get 0.4, and all others get 0.3. While currentIndex is -1, row 0 counts as
            // distance 1.
            val distance = abs(position - currentIndex)
            holder.text.alpha = when (distance) {
                1 -> 0.6f
                2 -> 0.4f
                else -> 0.3f
            }
        }

        holder.itemView.setOnClickListener {
            listener(position, line)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.tvLyricText)
    }
}
