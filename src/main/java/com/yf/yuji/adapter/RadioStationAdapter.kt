/*
 * Shows RadioStation rows in item_radio_station with cover, name, time, program and a favorite
 * heart filled according to each station's isFavorite. Row and heart clicks send the bound station
 * to two separate FileActionListener callbacks. The station whose id equals currentStationId shows
 * its indicator with the animation running; every other row hides the indicator and stops its
 * animation.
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
import com.yf.yuji.model.RadioStation
import l3.FileActionListener

class RadioStationAdapter(
    private val items: ArrayList<RadioStation>,
    private val itemClickListener: FileActionListener,
    private val favoriteClickListener: FileActionListener  // 收藏点击回调
) : RecyclerView.Adapter<RadioStationAdapter.ViewHolder>() {

    // 记录当前正在播放的电台ID
    var currentStationId: String? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val coverImage: ImageView = view.findViewById(R.id.ivCover)
        val nameText: TextView = view.findViewById(R.id.tvName)
        val timeText: TextView = view.findViewById(R.id.tvTime)
        val programText: TextView = view.findViewById(R.id.tvProgram)
        val favoriteIcon: ImageView = view.findViewById(R.id.ivFavorite)
        val playingIndicator: ImageView = view.findViewById(R.id.ivPlayingIndicator)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_radio_station, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        // 加载图片
        Glide.with(holder.coverImage.context)
            .load(item.coverUrl)
            .into(holder.coverImage)

        // 加载文字
        holder.nameText.text = item.name
        holder.timeText.text = item.time
        holder.programText.text = item.program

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
        if (item.id == currentStationId) {
            holder.playingIndicator.visibility = View.VISIBLE
            // 启动动画
            val animationDrawable = holder.playingIndicator.drawable as? android.graphics.drawable.AnimationDrawable
            animationDrawable?.let {
                if (!it.isRunning) it.start()
            }
        } else {
            // Stopping here matters because a holder recycled from the playing row could otherwise
            // keep its animation running while hidden.
            holder.playingIndicator.visibility = View.GONE

            // 停止动画
            val animationDrawable = holder.playingIndicator.drawable as? android.graphics.drawable.AnimationDrawable
            animationDrawable?.let {
                if (it.isRunning) it.stop()
            }
        }
    }

    override fun getItemCount(): Int = items.size
}
