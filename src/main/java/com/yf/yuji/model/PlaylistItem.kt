/*
 * Describes one playlist entry; only id, title and audio URL must be given.
 */
package com.yf.yuji.model

data class PlaylistItem(
    val id: String,
    val title: String,
    val audioUrl: String,
    val coverUrl: String = "",
    val artist: String = "",
    val type: PlaylistItemType = PlaylistItemType.MUSIC,
    val category: String = ""
)
