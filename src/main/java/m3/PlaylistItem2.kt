package m3

/**
 * 滑动播放页的一页：歌曲 id、标题、歌手、封面，url 为加载歌词所用的地址
 */
data class PlaylistItem2(
    val bookId: String,
    val bookTitle: String,
    val bookAuthor: String = "",
    val bookCover: String = "",
    val url: String = ""
)
