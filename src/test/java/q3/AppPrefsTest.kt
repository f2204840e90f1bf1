/*
 * Checks AppPrefs's text, preference and crypto helpers, plus ThemeManager's reading of a stored
 * theme name, with AppPrefs initialised from the Robolectric application before each test.
 */
package q3

import org.robolectric.RuntimeEnvironment
import b3.ThemeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppPrefsTest {
    @Before
    fun setUp() = AppPrefs.initialize(RuntimeEnvironment.getApplication())

    @Test
    fun themeFromStoredName() {
        // No stored name gives 默认粉, and a name matching no ThemeColor falls back to it too.
        assertEquals(ThemeColor.默认粉, ThemeManager.currentTheme())
        AppPrefs.sharedPreferences.edit().putString("主题颜色", "森林绿").commit()
        assertEquals(ThemeColor.森林绿, ThemeManager.currentTheme())
        AppPrefs.sharedPreferences.edit().putString("主题颜色", "不存在").commit()
        assertEquals(ThemeColor.默认粉, ThemeManager.currentTheme())
    }

    @Test
    fun extractMatchesTakesFirstGroupOfEachMatch() {
        val page = "<li><a href=\"/b/1\">一</a></li>\n<li><a href=\"/b/2\">二</a></li>"
        // Each match contributes its first group, joined by "|"; a pattern with no group gives the
        // whole match, and an empty pattern gives an empty string.
        assertEquals("/b/1|/b/2", AppPrefs.extractMatches(page, "href=\"(.*?)\"", "|"))
        assertEquals("<li>x</li>", AppPrefs.extractMatches("<li>x</li>", "<li>.*?</li>", "|"))
        assertEquals("", AppPrefs.extractMatches(page, "", "|"))
    }

    @Test
    fun extractByXPath() {
        val page = "<ul><li><a href=\"/b/1\">一</a></li><li><a href=\"/b/2\">二</a></li></ul>"
        assertEquals("/b/1|/b/2", AppPrefs.extract(page, "//li/a/@href", "|"))
        assertEquals("一|二", AppPrefs.extract(page, "//li/a/text()", "|"))
    }

    @Test
    fun toSimplifiedConvertsTraditional() {
        assertEquals("繁体中文书籍", AppPrefs.toSimplified("繁體中文書籍"))
    }

    @Test
    fun encryptDecryptAndSign() {
        val data = AppPrefs.encrypt("token=abc&time=1", AppPrefs.aesKey)
        assertEquals("token=abc&time=1", AppPrefs.decrypt(data, AppPrefs.aesKey))
        // A wrong key must not give the plaintext back, and text that can't be decrypted gives
        // null.
        assertTrue(AppPrefs.decrypt(data, "123") != "token=abc&time=1")
        assertNull(AppPrefs.decrypt("XYZ", "123"))
        val sign = AppPrefs.sign("code=200&time=5")
        // The sign of "code=200&time=5" verifies with code 200 and time 5, but not once the time
        // is 6.
        assertTrue(AppPrefs.verifySign("200", "5", sign))
        assertFalse(AppPrefs.verifySign("200", "6", sign))
    }
}
