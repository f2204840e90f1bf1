/*
 * Renders AudioBook entries as cards. Each bind loads the cover through Glide, builds a status tag
 * from the completion flag and episode count, and paints that tag with the theme color saved in
 * AppPrefs. Taps and long presses pass the bound book to the two constructor lambdas, and the
 * adapter never edits the list itself. books is a public var, and reassigning it triggers no
 * refresh here, so the caller has to notify the adapter.
 */
package com.yf.yuji.adapter

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.yf.yuji.R
import com.yf.yuji.model.AudioBook
import q3.AppPrefs
import q3.ThemeColor

class AudioBookAdapter(
    var books: List<AudioBook>,
    private val onItemClick: (AudioBook) -> Unit,
    private val onItemLongClick: (AudioBook) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.ivCover)
        val tag: TextView = view.findViewById(R.id.tvTag)
        val source: TextView = view.findViewById(R.id.tvSource)
        val title: TextView = view.findViewById(R.id.tvTitle)
        val category: TextView = view.findViewById(R.id.tvCategory)
    }

    override fun getItemCount(): Int = books.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_audio_book, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates this ViewHolder type.
        holder as ViewHolder
        val book = books[position]
        // A null or empty cover URL falls back to a fixed image address. Glide shows
        // R.drawable.icon while loading and also when the load fails.
        val img = book.coverUrl?.takeIf { it.isNotEmpty() }
            ?: "https://pic.huanting.cc/file/content/2026/6959B85969DE1.jpg"
        Glide.with(holder.itemView.context)
            .load(img)
            .placeholder(R.drawable.icon)
            .error(R.drawable.icon)
            .into(holder.cover)

        // 连载/完结状态
        holder.tag.text = if (book.isCompleted) {
            // The tag combines status and count. A completed book with totalEpisodes 12 gets the
            // completed label with 12 episodes, while a count of 0 or below drops the number and
            // shows only the status word.
            if (book.totalEpisodes > 0)
                "完结共${book.totalEpisodes}集"
            else
                "完结"
        } else {
            if (book.totalEpisodes > 0)
                "连载共${book.totalEpisodes}集"
            else
                "连载"
        }

        holder.source.text = book.source
        holder.title.text = book.title
        // An empty author string falls back to showing the category.
        holder.category.text = if (book.author.isNotEmpty()) book.author else book.category

        // ========================================================
        // ==========  【全局主题色】 ==========
        // ========================================================
        val bg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 24f
        }
        // The theme is looked up by display name on each bind. A missing preference or a name
        // matching no ThemeColor entry falls back to ThemeColor.默认粉.
        val themeName = AppPrefs.sharedPreferences.getString("主题颜色", "默认粉") ?: "默认粉"
        val theme = ThemeColor.values().find { it.displayName == themeName }
            ?: ThemeColor.默认粉

        // 设置主题色
        bg.setColor(theme.color)
        holder.tag.background = bg
        // ========================================================

        // 点击
        holder.itemView.setOnClickListener { onItemClick(book) }
        // Returning true consumes the long press, so the normal click handler does not also fire.
        holder.itemView.setOnLongClickListener {
            onItemLongClick(book)
            true
        }
    }
}
