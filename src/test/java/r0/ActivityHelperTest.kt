/*
 * Saves two play records for one book through ActivityHelper and reads back the record list, the
 * favourite flag and the intro/outro times.
 */
package r0

import org.robolectric.RuntimeEnvironment
import com.yf.yuji.model.Episode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import q3.AppPrefs

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ActivityHelperTest {
    @Test
    fun playRecordSavedAndReadBack() {
        val context = RuntimeEnvironment.getApplication()
        AppPrefs.initialize(context)
        val helper = ActivityHelper(context, 4)
        val episode = Episode("e2", "b1", "第二集", 2, 0, "")
        helper.savePlayRecord(episode, "书", "c.jpg", "听书网", "b1", 1000L, false, 0L, 0L)
        helper.savePlayRecord(episode, "书", "c.jpg", "听书网", "b1", 5000L, true, 30000L, 60000L)
        // The second save replaces the first: one record, holding the later 5000.
        assertEquals(listOf(BookRecord("b1", "书", "c.jpg", "听书网", "e2", 5000L)), helper.getPlayRecords())
        assertTrue(helper.isFavorite("b1"))
        // The true flag and the 30000/60000 pair from the second save come back as favourite and
        // intro/outro; an unknown book gives false and (0, 0).
        assertEquals(Pair(30000L, 60000L), helper.getIntroOutro("b1"))
        assertFalse(helper.isFavorite("other"))
        assertEquals(Pair(0L, 0L), helper.getIntroOutro("other"))
    }
}
