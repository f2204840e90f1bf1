/*
 * Describes an opera title with episode count, completion state and a mutable favorite flag.
 */
package com.yf.yuji.model

data class Opera(
    val id: String,
    val title: String,
    val artist: String,
    val coverUrl: String,
    val category: String,
    val totalEpisodes: Int,
    val isCompleted: Boolean,
    val source: String,
    var isFavorite: Boolean = false
)
