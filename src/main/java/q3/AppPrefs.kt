/*
 * A process-wide singleton that must be initialized with a Context before any property is read,
 * since every stored property reads sharedPreferences on each access. String settings are
 * delegated to the app_settings file through stored, which falls back to a default computed on
 * each read. The other functions are stateless helpers: XPath and regex extraction, MD5 hex
 * digests, request signing with aesKey, and AES keyed by the MD5 of a passphrase.
 */
package q3

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import com.hankcs.hanlp.HanLP
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import java.io.File
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * 应用设置：本地存储（app_settings）、用户信息、路径，以及加解密、签名、匹配等工具方法
 */
object AppPrefs {
    lateinit var appContext: Context
    lateinit var sharedPreferences: SharedPreferences

    fun initialize(context: Context) {
        // Holding the application context keeps an Activity from being retained; a null
        // applicationContext falls back to the given context.
        appContext = context.applicationContext ?: context
        sharedPreferences = appContext.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    }

    // 以字符串保存的设置项
    private fun stored(key: String, default: () -> String = { "" }) = object : ReadWriteProperty<AppPrefs, String> {
        // The default is computed on every read while the key is absent, so baseUrl follows a
        // changed apiBase until baseUrl itself is saved.
        override fun getValue(thisRef: AppPrefs, property: KProperty<*>) =
            sharedPreferences.getString(key, null) ?: default()

        // apply writes asynchronously, but the next read already sees the new value in
        // SharedPreferences' in-memory copy.
        override fun setValue(thisRef: AppPrefs, property: KProperty<*>, value: String) =
            sharedPreferences.edit().putString(key, value).apply()
    }

    // 服务器地址（可在设置中改为本机）
    var apiBase by stored("apiBase") { "http://localhost:8080/" }
    // 当前网站地址，未选网站时为服务器地址
    var baseUrl by stored("baseUrl") { apiBase }
    var encoding by stored("encoding")
    var parser by stored("parser")
    var noticeMessage by stored("noticeMessage")
    // 通讯加密密钥
    var aesKey by stored("aesKey") { "yuji-aes-key" }

    // 用户信息
    var token by stored("token")
    var uid by stored("uid")
    var name by stored("name")
    var phone by stored("phone")
    var avatar by stored("avatar")
    var acctNo by stored("acctNo")
    var points by stored("points")
    var vipExpDate by stored("vipExpDate")
    var vipExpTime by stored("vipExpTime")

    val appId: String get() = appContext.packageName

    val currentVersion: String
        get() = try {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }

    // 有全部文件权限时使用外部存储的昊昊听书文件夹，否则使用内部存储；以分隔符结尾
    val rootPath: String
        get() {
            // The flag is stored as a string; anything other than a case-insensitive true,
            // including an absent key, means internal storage.
            val granted = sharedPreferences.getString("存储权限", "false").toBoolean()
            val dir = if (granted) File(Environment.getExternalStorageDirectory(), "昊昊听书") else appContext.filesDir
            // The directory is created on every read, and the result of mkdirs is ignored.
            dir.mkdirs()
            return dir.path + File.separator
        }

    // 本地书籍根目录
    val localRoot: String get() = rootPath + "我的书籍"

    fun setStoragePermission(granted: Boolean) {
        sharedPreferences.edit().putString("存储权限", granted.toString()).apply()
    }

    // 繁体转简体
    fun toSimplified(text: String): String = HanLP.convertToSimplifiedChinese(text)

    /**
     * XPath 匹配，结果用 separator 连接。以 /@属性 结尾取属性值，以 /text() 结尾取文字，其余取元素源码
     */
    fun extract(source: String, xpath: String, separator: String): String {
        // An empty xpath returns an empty string without parsing.
        if (xpath.isEmpty()) return ""
        return try {
            val doc = Jsoup.parse(source)
            // Matches a trailing /@name; e.g. //a/@href selects //a and reads each href.
            val attr = Regex("/@([\\w-]+)$").find(xpath)
            when {
                // attr.range.first is the index of the slash, so the substring removes the /@name
                // suffix.
                attr != null -> doc.selectXpath(xpath.substring(0, attr.range.first))
                    .map { it.attr(attr.groupValues[1]) }
                xpath.endsWith("/text()") -> doc.selectXpath(xpath.removeSuffix("/text()")).map(Element::text)
                else -> doc.selectXpath(xpath).map(Element::outerHtml)
            }.joinToString(separator)
        } catch (e: Exception) {
            // Any parse or selector error returns an empty string.
            android.util.Log.e("AppPrefs", "XPath匹配失败: ${e.message}")
            ""
        }
    }

    /**
     * 正则匹配，每个匹配取第一个分组（无分组取整个匹配），结果用 separator 连接
     */
    fun extractMatches(source: String, pattern: String, separator: String): String {
        if (pattern.isEmpty()) return ""
        return try {
            // DOT_MATCHES_ALL lets the dot span line breaks in the HTML; e.g. the pattern
            // id="(\d+)" on two tags with separator "," gives both ids joined by a comma.
            Regex(pattern, RegexOption.DOT_MATCHES_ALL).findAll(source)
                .map { if (it.groupValues.size > 1) it.groupValues[1] else it.value }
                .joinToString(separator)
        } catch (e: Exception) {
            android.util.Log.e("AppPrefs", "正则匹配失败: ${e.message}")
            ""
        }
    }

    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    // 请求签名：md5(数据 + &key= + 密钥)
    fun sign(data: String): String = md5(data + "&key=" + aesKey)

    // 验证服务器返回的签名
    fun verifySign(code: String, time: String, sign: String): Boolean =
        sign.equals(sign("code=$code&time=$time"), ignoreCase = true)

    // AES 加密（密钥取 md5），结果为大写十六进制
    fun encrypt(text: String, key: String): String =
        cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.toByteArray()).joinToString("") { "%02X".format(it) }

    // AES 解密，失败返回 null
    fun decrypt(text: String, key: String): String? = try {
        // Two hex characters make one byte, so an odd length drops the last character; bad hex or
        // a padding error returns null through the catch.
        val bytes = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        // Both this String constructor and toByteArray in encrypt use the platform default
        // charset.
        String(cipher(Cipher.DECRYPT_MODE, key).doFinal(bytes))
    } catch (e: Exception) {
        null
    }

    private fun cipher(mode: Int, key: String): Cipher =
        Cipher.getInstance("AES/ECB/PKCS5Padding").apply {
            // MD5 gives 16 bytes, so a passphrase of any length becomes a 128-bit AES key.
            init(mode, SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.toByteArray()), "AES"))
        }
}
