/*
 * Holds one music track; only isFavorite can change after construction.
 */
package com.yf.yuji.model

class Music(
    val id: String,
    val name: String,
    val artist: String,
    val coverUrl: String,
    val playUrl: String = "",
    var isFavorite: Boolean = false
)
