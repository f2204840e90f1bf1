// Stand-in for the app's own server (not reachable here): answers the splash's config and update
// check and ProfileActivity's user info and card-key redeem, in the app's protocol (form fields
// "data" = AppPrefs.encrypt(params), "sign" = AppPrefs.sign(params); answers {code, msg, time,
// sign, data = AppPrefs.encrypt(json)}). It serves the config it is given (stubs/app-config.json
// by default: the site list "docs" and the offered release "update"); user info always answers a
// user who is not a member, and a redeem is always refused.
package appserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

import org.json.JSONObject

import q3.AppPrefs

object AppServer {
    private var server: HttpServer? = null

    @Volatile
    private var config = JSONObject()

    /** Serves [configText] from now on; starts the server on 127.0.0.1 once. Gives its base URL. */
    @Synchronized
    fun start(configText: String = File("stubs/app-config.json").readText(), port: Int = 0): String {
        config = JSONObject(configText)
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).also {
            for (path in listOf("/config", "/update", "/info", "/kamiTopup")) it.createContext(path, ::handle)
            it.start()
            server = it
        }
        return "http://127.0.0.1:${running.address.port}/"
    }

    private fun handle(exchange: HttpExchange) {
        val form = parse(exchange.requestBody.readBytes().toString(Charsets.UTF_8), true)
        val params = AppPrefs.decrypt(form["data"] ?: "", AppPrefs.aesKey)
        val answer = if (params == null || AppPrefs.sign(params) != form["sign"]) {
            reply("401", "签名错误", null)
        } else {
            val query = parse(params, false)
            when (exchange.requestURI.path) {
                "/config" -> reply("200", "成功", config.toString())
                "/update" -> {
                    val update = config.optJSONObject("update") ?: JSONObject()
                    val offered = if (update.optString("version") != query["version"]) update else JSONObject()
                    reply("200", "成功", offered.toString())
                }
                "/info" -> reply("200", "成功", JSONObject()
                    .put("uid", query["token"] ?: "")
                    .put("name", "")
                    .put("vipExpTime", "0")
                    .put("vipExpDate", "")
                    .put("acctno", "")
                    .put("phone", "")
                    .toString())
                else -> reply("400", "卡密无效或已被使用", null)
            }
        }
        val bytes = answer.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun reply(code: String, msg: String, data: String?): String {
        val time = (System.currentTimeMillis() / 1000).toString()
        val json = JSONObject().put("code", code).put("msg", msg).put("time", time)
            .put("sign", AppPrefs.signData(code + time))
        if (data != null) json.put("data", AppPrefs.encrypt(data, AppPrefs.aesKey))
        return json.toString()
    }

    /** "a=1&b=2" as a map; the form body is URL-encoded, the decrypted params are not. */
    private fun parse(text: String, decode: Boolean): Map<String, String> = text.split("&").filter { "=" in it }.associate {
        val (key, value) = it.substringBefore("=") to it.substringAfter("=")
        if (decode) URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8") else key to value
    }
}
