/*
 * Holds one entry of a file browser, which can be a file, folder, parent link or drive, with
 * optional play-record source tags, and sorts names into audio, image or other by extension.
 */
package com.yf.yuji.model

data class FileItem(
    val id: String,
    val name: String,
    val path: String,
    val isFolder: Boolean,
    val isParent: Boolean = false,
    val isDrive: Boolean = false,
    val size: Long = 0,
    val lastModified: Long = 0,
    val isPlayRecord: Boolean = false,
    val playRecordSource: PlayRecord.Source? = null,
    val source: PlayRecord.Source? = null
) {
    enum class FileType {
        AUDIO,
        IMAGE,
        OTHER
    }
    
    companion object {
        private val audioExtensions = listOf("mp3", "wav", "ogg", "m4a", "flac", "aac", "wma")
        private val imageExtensions = listOf("jpg", "jpeg", "png", "gif", "bmp", "webp")
        
        fun getFileType(name: String): FileType {
            // With no dot the whole name is taken as the extension, so "cover.JPG" gives IMAGE,
            // "notes" gives OTHER and a bare "mp3" counts as AUDIO.
            val extension = name.substringAfterLast('.').lowercase()
            return when (extension) {
                in audioExtensions -> FileType.AUDIO
                in imageExtensions -> FileType.IMAGE
                else -> FileType.OTHER
            }
        }
    }
}
