package com.yf.yuji.model

import java.io.Serializable

/**
 * 有声小说数据类
 */
data class AudioBook(
    val id: String,                 // 书籍唯一标识
    val title: String,              // 书名
    val author: String,             // 作者
    val coverUrl: String,           // 封面图 URL
    val category: String,           // 分类
    val totalEpisodes: Int,         // 总集数
    val currentEpisode: Int = 1,    // 当前播放到第几集
    val isCompleted: Boolean = false, // 是否完结
    val description: String = "",   // 简介
    val narrator: String = "",      // 播讲人
    val playCount: Long = 0,        // 播放次数
    val rating: Float = 0f,         // 评分
    val source: String = ""         // 数据来源
) : Serializable
