package l3

/**
 * 列表项点击回调（音乐、戏曲、电台列表的条目与收藏按钮），参数为被点击的条目
 */
fun interface FileActionListener {
    fun onFileClick(item: Any)
}
