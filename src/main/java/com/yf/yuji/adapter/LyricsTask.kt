/*
 * Adapts PlayerManager.loadLyricsForPlayback to Runnable so it can be handed to a thread or
 * executor.
 */
package com.yf.yuji.adapter

import n3.LyricLine
import n3.PlayerManager

/**
 * 在后台线程加载一页的歌词，结果交给 callback
 */
class LyricsTask(private val url: String, private val callback: (List<LyricLine>) -> Unit) : Runnable {
    override fun run() = PlayerManager.loadLyricsForPlayback(url, callback)
}
