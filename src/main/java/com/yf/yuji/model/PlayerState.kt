/*
 * Models the player's state as a closed set: idle, loading, playing or paused with book, episode
 * and progress, or failed with a message.
 */
package com.yf.yuji.model

sealed class PlayerState {
    object Idle : PlayerState()
    object Loading : PlayerState()
    data class Playing(
        val book: AudioBook,
        val episode: Episode,
        val currentPosition: Long,
        val duration: Long
    ) : PlayerState()
    /**
     * Holds the same four fields as Playing.
     */
    data class Paused(
        val book: AudioBook,
        val episode: Episode,
        val currentPosition: Long,
        val duration: Long
    ) : PlayerState()
    data class Error(val message: String) : PlayerState()
}
