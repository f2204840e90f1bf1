/*
 * Binds Episode rows showing a 1-based number, title, a paid-chapter notice, formatted duration
 * and a playing marker. The row whose id equals playingId gets green text and an animated
 * indicator. Every other row gets grey text, and any animation running on it is stopped. episodes
 * and playingId are public vars, so after changing either one the caller must notify the adapter
 * before rows redraw. A click on a row passes its Episode to onEpisodeClick.
 */
package com.yf.yuji.adapter

import android.graphics.drawable.AnimationDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.yf.yuji.R
import com.yf.yuji.model.Episode

class EpisodeAdapter(
    var episodes: List<Episode>,
    var playingId: String?,
    private val onEpisodeClick: (Episode) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val index: TextView = view.findViewById(R.id.tvIndex)
        val title: TextView = view.findViewById(R.id.tvTitle)
        val subtitle: TextView = view.findViewById(R.id.tvSubtitle)
        val duration: TextView = view.findViewById(R.id.tvDuration)
        val playingIndicator: ImageView = view.findViewById(R.id.ivPlayingIndicator)
    }

    override fun getItemCount(): Int = episodes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_episode_playlist_style, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ViewHolder
        val episode = episodes[position]
        // Numbering follows list position, so the first row always shows 1 whatever the episode
        // data holds.
        val index = (position + 1).toString()
        holder.index.text = index
        holder.title.text = episode.title

        // 收费章节提示
        if (!episode.isFree) {
            holder.subtitle.text = "收费章节，请去蜻蜓官网收听"
            holder.subtitle.visibility = View.VISIBLE
        } else {
            holder.subtitle.visibility = View.GONE
        }

        // 时长格式化
        val sec = episode.duration / 1000
        val min = sec / 60
        val hour = min / 60
        val show = if (hour > 0) "%02d:%02d:%02d".format(hour, min % 60, sec % 60) else "%02d:%02d".format(min, sec % 60)
        holder.duration.text = show

        // 正在播放
        if (episode.id == playingId) {
            holder.playingIndicator.visibility = View.VISIBLE
            holder.playingIndicator.setImageResource(R.drawable.play_image)
            // start() is posted to the view's queue so it runs after this bind pass, once the new
            // drawable is set.
            holder.playingIndicator.post { (holder.playingIndicator.drawable as AnimationDrawable).start() }
            holder.title.setTextColor(0xFF4CAF50.toInt())
            holder.index.setTextColor(0xFF4CAF50.toInt())
        } else {
            holder.playingIndicator.visibility = View.GONE
            (holder.playingIndicator.drawable as? AnimationDrawable)?.let { if (it.isRunning) it.stop() }
            // Text colors are set explicitly because a recycled holder may still carry the green
            // playing colors.
            holder.title.setTextColor(0xFF333333.toInt())
            holder.index.setTextColor(0xFF888888.toInt())
        }

        // 点击播放
        holder.itemView.setOnClickListener { onEpisodeClick(episode) }
    }

}
