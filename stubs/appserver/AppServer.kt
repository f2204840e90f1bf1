// Stand-in for the app's own server (not reachable here): a route set of stubs.SiteServer for the
// host 127.0.0.1 (AppPrefs.apiBase = "http://127.0.0.1/"), answering the splash's config and update
// check and ProfileActivity's user info and card-key redeem in the app's protocol: form fields
// "data" = AppPrefs.encrypt(params, aesKey) and "sign" = AppPrefs.sign(params); answers {code,
// msg, time, sign = AppPrefs.sign("code=…&time=…"), data = AppPrefs.encrypt(json, aesKey)}. It
// serves the config it is given (stubs/app-config.json by default: the site list "docs" and the
// offered release "update"); user info always answers a user who is not a member, and a redeem
// is always refused.
package appserver

import java.io.File

import org.json.JSONObject

import q3.AppPrefs

import stubs.SiteServer

object AppServer {
    /** Serves [configText] from now on (kept as a system property, seen by every class loader). */
    fun start(configText: String = File(SiteServer.dir, "app-config.json").readText()): String {
        System.setProperty("stubs.appConfig", configText)
        SiteServer.addRoutes(::handle, "127.0.0.1")
        SiteServer.start()
        return "http://127.0.0.1/"
    }

    private fun handle(r: SiteServer.Req): JSONObject {
        val params = AppPrefs.decrypt(r.p("data") ?: "", AppPrefs.aesKey)
        if (params == null || AppPrefs.sign(params) != r.p("sign")) return reply("401", "签名错误", null)
        // The decrypted params are "a=1&b=2", not URL-encoded.
        val query = params.split("&").associate { it.substringBefore("=") to it.substringAfter("=", "") }
        val config = JSONObject(System.getProperty("stubs.appConfig") ?: "{}")
        return when (r.path) {
            "/config" -> reply("200", "成功", config)
            "/update" -> {
                val update = config.optJSONObject("update") ?: JSONObject()
                reply("200", "成功", if (update.optString("version") != query["version"]) update else JSONObject())
            }
            "/info" -> reply("200", "成功", JSONObject().put("uid", query["token"] ?: "").put("name", "")
                .put("vipExpTime", "0").put("vipExpDate", "").put("acctno", "").put("phone", ""))
            "/kamiTopup" -> reply("400", "卡密无效或已被使用", null)
            else -> reply("404", "接口不存在", null)
        }
    }

    private fun reply(code: String, msg: String, data: JSONObject?): JSONObject {
        val time = (System.currentTimeMillis() / 1000).toString()
        val json = JSONObject().put("code", code).put("msg", msg).put("time", time)
            .put("sign", AppPrefs.sign("code=$code&time=$time"))
        if (data != null) json.put("data", AppPrefs.encrypt(data.toString(), AppPrefs.aesKey))
        return json
    }
}
