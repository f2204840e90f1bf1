/*
 * Holds one radio station's details; only isFavorite can change after construction.
 */
package com.yf.yuji.model

class RadioStation(
    val id: String,
    val name: String,
    val frequency: String,
    val time: String,
    val program: String,
    val coverUrl: String,
    val playUrl: String = "", // 播放连接
    var isFavorite: Boolean = false
)
