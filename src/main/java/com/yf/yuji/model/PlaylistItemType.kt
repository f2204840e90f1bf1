/*
 * Lists the kinds a playlist item can be; PlaylistItem defaults to MUSIC.
 */
package com.yf.yuji.model

enum class PlaylistItemType {
    AUDIO_BOOK,
    RADIO,
    MUSIC,
    OPERA
}
