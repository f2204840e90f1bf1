/*
 * Records one played file with its path and source; the source picks both a display label and an
 * icon name.
 */
package com.yf.yuji.model

data class PlayRecord(
    val id: String,
    val path: String,
    val source: Source,
    val fileName: String,
    val directoryName: String,
    val playTime: Long,
    val driveId: String = "",
    val fullPathLabel: String = ""
) {
    enum class Source {
        LOCAL,
        BAIDU,
        ALI
    }

    fun getSourceName(): String {
        return when (source) {
            Source.LOCAL -> "本地文件"
            Source.BAIDU -> "百度网盘"
            Source.ALI -> "阿里网盘"
        }
    }

    /**
     * Gives the icon as a resource name string rather than a resource id.
     */
    fun getIconResource(): String {
        return when (source) {
            Source.LOCAL -> "wjj"
            Source.BAIDU -> "bdwp"
            Source.ALI -> "alwp"
        }
    }
}
