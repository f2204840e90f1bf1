/*
 * Checks that FileItem.getFileType classifies a name by its extension whatever the letter case,
 * and that a bare extension with no dot, such as "mp3", is expected to count as well.
 */
package com.yf.yuji

import com.yf.yuji.model.FileItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FileItemTest {
    @Test
    fun fileTypeFromName() {
        assertEquals(FileItem.FileType.AUDIO, FileItem.getFileType("Song.MP3"))
        assertEquals(FileItem.FileType.AUDIO, FileItem.getFileType("mp3"))
        // Jpeg in mixed case still maps to IMAGE, and a .txt name falls through to OTHER.
        assertEquals(FileItem.FileType.IMAGE, FileItem.getFileType("cover.Jpeg"))
        assertEquals(FileItem.FileType.OTHER, FileItem.getFileType("notes.txt"))
    }
}
