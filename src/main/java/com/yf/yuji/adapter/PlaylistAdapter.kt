/*
 * Lists PlaylistItem rows with a 1-based number, title, artist and an optional favorite heart,
 * marking the row at currentIndex as playing. The playing row gets an animated background behind a
 * fixed icon plus highlighted title and number colors. Row clicks report only the position, while
 * heart clicks report the item and its position; whether a heart is filled is asked of
 * isFavoriteProvider by item id on each bind.
 */
package com.yf.yuji.adapter

import android.annotation.SuppressLint
import android.graphics.drawable.AnimationDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.yf.yuji.R
import com.yf.yuji.model.PlaylistItem

class PlaylistAdapter(
    private val items: List<PlaylistItem>,
    private var currentIndex: Int,
    private val itemClickListener: (Int) -> Unit,
    private val favoriteClickListener: (PlaylistItem, Int) -> Unit,
    private val showFavorite: Boolean = true,
    private val isFavoriteProvider: ((String) -> Boolean)? = null
) : RecyclerView.Adapter<PlaylistAdapter.ViewHolder>() {

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.apply {
            // Positions start at 0, so the first row displays 1.
            indexText.text = (position + 1).toString()
            titleText.text = item.title
            // An empty artist shows 未知歌手 instead of a blank line.
            artistText.text = item.artist.takeIf { it.isNotEmpty() } ?: "未知歌手"

            // 播放状态显示
            if (position == currentIndex) {
                playingIndicator.visibility = View.VISIBLE

                // 【1. 设置背景图动画】
                playingIndicator.setBackgroundResource(R.drawable.play_qys)

                // 【2. 设置播放时的图标】
                playingIndicator.setImageResource(R.drawable.play_image)

                // 【3. 启动背景动画】
                // 因为设置了 background，所以不要操作 drawable，要操作 background
                val animationDrawable = playingIndicator.background as? AnimationDrawable
                // The image resource set just above stays static on top; only the background
                // frames animate, and a background that is not an AnimationDrawable is left still.
                if (animationDrawable != null && !animationDrawable.isRunning) {
                    animationDrawable.start()
                }
                // 高亮文字
                titleText.setTextColor(0xFF4CAF50.toInt())
                indexText.setTextColor(0xFF4CAF50.toInt())
            } else {
                playingIndicator.visibility = View.GONE
                // 普通文字
                titleText.setTextColor(0xFF333333.toInt())
                indexText.setTextColor(0xFF888888.toInt())
            }

            // 2. 爱心
            if (showFavorite) {
                // 从 provider 获取收藏状态
                val isFav = isFavoriteProvider?.invoke(item.id) ?: false
                favoriteIcon.setImageResource(
                    if (isFav) R.drawable.ic_favorite_filled else R.drawable.ic_favorite
                )
                favoriteIcon.visibility = View.VISIBLE
                favoriteIcon.setOnClickListener {
                    favoriteClickListener(item, position)
                }
            } else {
                favoriteIcon.visibility = View.GONE
                // Clearing the listener keeps a recycled holder from calling back for a row it no
                // longer shows.
                favoriteIcon.setOnClickListener(null)
            }
            // Both click lambdas capture the position at bind time and report that number when
            // tapped.
            itemView.setOnClickListener {
                itemClickListener(position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_playlist, parent, false)
        )
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val indexText: TextView = view.findViewById(R.id.tvIndex)
        val titleText: TextView = view.findViewById(R.id.tvTitle)
        val artistText: TextView = view.findViewById(R.id.tvArtist)
        val playingIndicator: ImageView = view.findViewById(R.id.ivPlayingIndicator)
        val favoriteIcon: ImageView = view.findViewById(R.id.ivFavorite)
    }

    override fun getItemCount() = items.size
}
