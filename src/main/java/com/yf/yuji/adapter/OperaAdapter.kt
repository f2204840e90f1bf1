/*
 * Binds Opera items to item_audio_book rows: a Glide cover, an episode tag, source, title and a
 * "category | artist" line, with a row click that hands the item to clickListener. The tag
 * background is rebuilt on every bind from the theme color name stored in AppPrefs, so a changed
 * preference shows up as rows are bound again.
 */
package com.yf.yuji.adapter

import android.annotation.SuppressLint
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.yf.yuji.R
import com.yf.yuji.model.Opera
import l3.FileActionListener
import q3.AppPrefs
import q3.ThemeColor

class OperaAdapter(
    private var items: ArrayList<Opera>,
    private val clickListener: FileActionListener,
    favoriteClickListener: FileActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // 定义一个伴生对象来存储静态变量
    companion object {
        const val initialValue = 0
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only ever creates OperaViewHolder, so this cast holds for every
        // holder this adapter receives.
        val holder = holder as OperaViewHolder
        val item = items[position]

        // 1. 获取需要的控件
        val tag = holder.tagText

        // 2. 定义路径 (封面为空时使用默认封面图)
        val imageUrl = item.coverUrl?.takeIf { it.isNotEmpty() } ?: "https://pic.huanting.cc/file/content/2026/6959B85969DE1.jpg"

        // The launcher foreground shows while the cover loads and also stays in place when loading
        // fails.
        Glide.with(holder.itemView.context)
            .load(imageUrl)
            .placeholder(R.drawable.ic_launcher_foreground)
            .error(R.drawable.ic_launcher_foreground)
            .into(holder.coverImage)

        // 加载文字
        tag.text = if (item.isCompleted) "完结共${item.totalEpisodes}集" else "连载共${item.totalEpisodes}集"
        holder.sourceText.text = item.source
        holder.titleText.text = item.title
        // For example, category X and artist Y give "X | Y".
        holder.categoryText.text = "${item.category} | ${item.artist}"


        // 【设置主题色背景】创建形状并应用
        val shape = GradientDrawable().apply {
            setShape(GradientDrawable.RECTANGLE)
            cornerRadius = 24f // 这里可以调整圆角的大小
        }
        // 从 SharedPreferences 中获取保存的主题颜色名称
        val prefs = AppPrefs.sharedPreferences
        // The preference is read again on every bind; a missing key and a null value both resolve
        // to 默认粉.
        val colorName = prefs.getString("主题颜色", "默认粉") ?: "默认粉"
        // 遍历枚举值，找到匹配的颜色
        val themeColor = ThemeColor.values().find { it.displayName == colorName } ?: ThemeColor.默认粉
        // A stored name that matches no ThemeColor displayName also falls back to ThemeColor.默认粉,
        // so the tag always gets a color.
        shape.setColor(themeColor.color)
        // A new GradientDrawable per bind gives each tag its own background, so setting one row's
        // color never changes another row's.
        tag.background = shape

        // 点击事件
        holder.itemView.setOnClickListener {
            clickListener.onFileClick(item)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_audio_book, parent, false)
        return OperaViewHolder(view)
    }

    // 列表项视图
    inner class OperaViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val coverImage: ImageView
        val tagText: TextView
        val sourceText: TextView
        val titleText: TextView
        val categoryText: TextView

        init {
            coverImage = view.findViewById(R.id.ivCover)
            tagText = view.findViewById(R.id.tvTag)
            sourceText = view.findViewById(R.id.tvSource)
            titleText = view.findViewById(R.id.tvTitle)
            categoryText = view.findViewById(R.id.tvCategory)
        }
    }
}
