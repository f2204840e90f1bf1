package com.yf.yuji.model

/**
 * 单集数据类
 */
data class Episode(
    val id: String,                 // 集数唯一标识
    val bookId: String,             // 所属书籍 ID
    val title: String,              // 集数标题
    val episodeNumber: Int,         // 集数编号
    val duration: Long,             // 时长
    val audioUrl: String,           // 音频播放 URL
    val isDownloaded: Boolean = false, // 是否已下载到本地
    val playProgress: Long = 0,     // 上次播放进度
    val isFree: Boolean = true      // 是否免费
)
