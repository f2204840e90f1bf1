/*
 * Only state is URL-encoded, while the app key, redirect, scope and display values are fixed text
 * in the query; a state of "a b" is appended as a+b.
 */
package cloud

import java.net.URLEncoder

/**
 * 百度网盘授权：应用目录与授权页地址（implicit grant，回调 oob）
 */
object BaiduAuth {
    const val APP_HOME_PATH = "/apps/昊昊享听"
    const val APP_KEY = "YOUR_BAIDU_APP_KEY"

    fun getAuthorizeUrl(state: String): String =
        "https://openapi.baidu.com/oauth/2.0/authorize?response_type=token&client_id=$APP_KEY" +
            "&redirect_uri=oob&scope=basic,netdisk&display=mobile&state=" + URLEncoder.encode(state, "UTF-8")
}
