/*
 * Shows a list of Music items in a RecyclerView, inflating item_music rows and filling the cover,
 * name, artist, favorite icon and a playing indicator on each bind. Row clicks and favorite-icon
 * clicks pass the bound Music to two separate FileActionListener callbacks. The row whose id
 * equals currentMusicId shows the indicator with its animation running; every other row hides it.
 */
package com.yf.yuji.adapter

import android.graphics.drawable.AnimationDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.yf.yuji.R
import com.yf.yuji.model.Music
import l3.FileActionListener

class MusicAdapter(
    private val items: ArrayList<Music>,
    private val itemClickListener: FileActionListener,
    private val favoriteClickListener: FileActionListener  // 收藏点击回调
) : RecyclerView.Adapter<MusicAdapter.ViewHolder>() {

    // 记录当前播放音乐的ID
    var currentMusicId: String? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val coverImage: ImageView = view.findViewById(R.id.ivCover)
        val nameText: TextView = view.findViewById(R.id.tvName)
        val artistText: TextView = view.findViewById(R.id.tvArtist)
        val favoriteIcon: ImageView = view.findViewById(R.id.ivFavorite)
        val playingIndicator: ImageView = view.findViewById(R.id.ivPlayingIndicator)  // 播放标识
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_music, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        // 加载图片 - 使用Glide
        Glide.with(holder.coverImage.context)
            .load(item.coverUrl)
            .into(holder.coverImage)

        // 加载文字
        holder.nameText.text = item.name
        holder.artistText.text = item.artist

        // 设置收藏图标
        holder.favoriteIcon.setImageResource(
            if (item.isFavorite) R.drawable.ic_favorite_filled
            else R.drawable.ic_favorite
        )

        // 点击事件
        holder.itemView.setOnClickListener {
            itemClickListener.onFileClick(item)
        }

        holder.favoriteIcon.setOnClickListener {
            favoriteClickListener.onFileClick(item)
        }

        // 播放状态显示
        if (item.id == currentMusicId) {
            holder.playingIndicator.visibility = View.VISIBLE
            // 启动动画
            val animationDrawable = holder.playingIndicator.drawable as? AnimationDrawable
            animationDrawable?.let {
                if (!it.isRunning) it.start()
            }
        } else {
            holder.playingIndicator.visibility = View.GONE

            // 停止动画
            val animationDrawable = holder.playingIndicator.drawable as? AnimationDrawable
            animationDrawable?.let {
                if (it.isRunning) it.stop()
            }
        }
    }

    override fun getItemCount(): Int = items.size
}
