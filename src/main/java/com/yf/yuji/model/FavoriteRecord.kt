package com.yf.yuji.model

/**
 * 收藏记录数据类
 */
data class FavoriteRecord(
    val id: Int,
    val bookId: String,
    val bookTitle: String,
    val bookCover: String,
    val bookSource: String,
    val episodeId: String,
    val episodeTitle: String,
    val date: String
)
