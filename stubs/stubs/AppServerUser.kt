// Stand-in for the user part of the app's own server (the account and membership service): the
// routes "info" (user info) and "kamiTopup" (card-key redeem) that ProfileActivity posts to under
// AppPrefs.baseUrl, on SiteServer's 127.0.0.1 / localhost. Requests carry data = AES(params) and
// sign = md5(params&key=…); answers carry code, msg, time, sign = md5(code=…&time=…&key=…) and the
// AES-encrypted user. Membership is a purchase: every user is answered as a non-member (vipExpTime
// 0) and every card key is refused. Other paths on these hosts go to the routes registered before.
package stubs

import org.json.JSONObject
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object AppServerUser {
    // The app's default communication key (AppPrefs.aesKey)
    private val key = System.getProperty("stubs.aesKey", "yuji-aes-key")

    private var registered = false

    @Synchronized
    fun start() {
        if (registered) return SiteServer.start()
        registered = true
        val hosts = arrayOf("127.0.0.1", "localhost")
        val before = hosts.associateWith { SiteServer.routes[it] }
        hosts.forEach { h -> SiteServer.addRoutes({ r -> answer(r) ?: before[h]?.invoke(r) }, h) }
        SiteServer.start()
    }

    private fun answer(r: SiteServer.Req): JSONObject? {
        val route = r.path.substringAfterLast('/')
        if (route != "info" && route != "kamiTopup") return null
        val params = decrypt(r.p("data") ?: "")
        if (params == null || md5("$params&key=$key") != r.p("sign")?.lowercase()) return reply("400", "签名错误")
        val q = params.split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val token = q["token"].orEmpty()
        if (token.isEmpty()) return reply("401", "请先登录")
        if (route == "kamiTopup") return reply("201", if (q["kami"].isNullOrEmpty()) "请输入卡密" else "卡密无效")
        val uid = md5(token).take(8)
        val user = JSONObject().put("uid", uid).put("name", "用户$uid").put("acctno", "").put("phone", "")
            .put("vipExpTime", "0").put("vipExpDate", "").put("email", "").put("invID", "")
        return reply("200", "成功").put("data", crypt(Cipher.ENCRYPT_MODE, user.toString().toByteArray()).joinToString("") { "%02X".format(it) })
    }

    private fun reply(code: String, msg: String): JSONObject {
        val time = (System.currentTimeMillis() / 1000).toString()
        return JSONObject().put("code", code).put("msg", msg).put("time", time).put("sign", md5("code=$code&time=$time&key=$key"))
    }

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun crypt(mode: Int, bytes: ByteArray): ByteArray = Cipher.getInstance("AES/ECB/PKCS5Padding").run {
        init(mode, SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.toByteArray()), "AES"))
        doFinal(bytes)
    }

    private fun decrypt(hex: String): String? = try {
        String(crypt(Cipher.DECRYPT_MODE, ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }))
    } catch (e: Exception) {
        null
    }
}
