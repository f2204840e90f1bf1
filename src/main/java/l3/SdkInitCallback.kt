/*
 * Both outcomes are only written to the log under the application's tag. The context is used
 * solely to put the package name into the success line.
 */
package l3

import android.content.Context
import android.util.Log

import com.zenriria.YFSdk

/** Answer of the ad SDK's initSdk, started by TingshuApplication.onCreate: only logged. */
class SdkInitCallback(private val context: Context) : YFSdk.InitCallback {
    override fun success() {
        Log.d("TingshuApplication", "广告SDK初始化成功: ${context.packageName}")
    }

    override fun fail(code: Int, message: String?) {
        Log.e("TingshuApplication", "广告SDK初始化失败: code=$code, message=$message")
    }
}
