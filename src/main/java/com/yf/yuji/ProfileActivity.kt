/*
 * Shows the user's profile screen and keeps it in sync with a remote account API. Two companion
 * suspend functions send signed, encrypted POST requests. One refreshes the user record into
 * AppPrefs. The other redeems a card code and, on success, runs that refresh. The activity never
 * reads network results directly: updateProfileViews redraws from whatever AppPrefs holds, first
 * from cached values in onCreate and again after each refresh attempt in onResume, so the refresh
 * has to finish writing before the redraw.
 */
package com.yf.yuji

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import b3.ThemeManager
import com.bumptech.glide.Glide
import com.yf.yuji.databinding.ActivityProfileBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import l3.DialogButtonListener
import l3.ProfileClickListener
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import q3.AppPrefs
import q3.ThemeColor
import java.util.concurrent.TimeUnit

class ProfileActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any view access; calling updateProfileViews before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityProfileBinding

    // 卡密充值及用户信息刷新
    companion object {
        /**
         * Needs no activity state and can be called from any coroutine, but OkHttp's execute()
         * blocks the calling thread and this function does not switch dispatchers, so the caller
         * must run it off the main thread. Network errors and non-JSON bodies surface as
         * exceptions to the caller rather than as an empty result.
         */
        suspend fun redeemKami(activity: ProfileActivity, kami: String): String {
            // A fresh client with 10-second connect, read and write limits is built on every call.
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build()
            // Seconds, not milliseconds: for example, 1700000000123 ms becomes "1700000000".
            val time = (System.currentTimeMillis() / 1000).toString()
            val params = "token=" + AppPrefs.token + "&kami=" + kami + "&time=" + time
            // The signature is computed over the plaintext parameter string, while the server
            // receives only the encrypted form of that string alongside the signature.
            val sign = AppPrefs.sign(params)
            val data = AppPrefs.encrypt(params, AppPrefs.aesKey)
            val url = AppPrefs.apiBase + "kamiTopup"
            val body = FormBody.Builder()
                .add("data", data)
                .add("sign", sign)
                .build()
            val request = Request.Builder().url(url).post(body).build()
            val response = client.newCall(request).execute()
            val responseString = response.body?.string() ?: ""
            android.util.Log.d("ProfileActivity", "$responseString")
            var resultMsg = ""
            if (responseString.isNotEmpty()) {
                val json = org.json.JSONObject(responseString)
                val code = json.optString("code", "")
                val msg = json.optString("msg", "")
                val signValue = json.optString("sign", "")
                val timeValue = json.optString("time", "")
                android.util.Log.d("ProfileActivity", "$code, msg: $msg, time: $timeValue, sign: $signValue")
                // The refresh is awaited here, so by the time the message is returned, AppPrefs
                // already reflects the redeemed value.
                if (code == "200") {
                    // 兑换成功，刷新用户信息
                    loadUserInfo()
                }
                // The server's msg text is returned even when the code is not "200". An empty body
                // yields an empty string, so callers cannot tell an empty reply from an empty
                // message.
                resultMsg = msg?.toString() ?: ""
            }
            return resultMsg
        }

        /**
         * Uses the same request envelope as redeemKami, without the card code. Results are written
         * only into AppPrefs, and nothing is returned. Signature, decryption and code failures are
         * only logged and leave the stored values untouched. Network and JSON-parse exceptions
         * propagate, which is why onResume wraps the call.
         */
        suspend fun loadUserInfo() {
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build()
            val time = (System.currentTimeMillis() / 1000).toString()
            val params = "token=" + AppPrefs.token + "&time=" + time
            val sign = AppPrefs.sign(params)
            val data = AppPrefs.encrypt(params, AppPrefs.aesKey)
            val url = AppPrefs.apiBase + "info"
            val body = FormBody.Builder()
                .add("data", data)
                .add("sign", sign)
                .build()
            val request = Request.Builder().url(url).post(body).build()
            val response = client.newCall(request).execute()
            val responseString = response.body?.string() ?: ""
            android.util.Log.d("ProfileActivity", "$responseString")
            // 返回不为空时解析返回码，验签后解密获取用户信息
            if (responseString.isNotEmpty()) {
                val json = org.json.JSONObject(responseString)
                val code = json.optString("code", "")
                val signValue = json.optString("sign", "")
                val timeValue = json.optString("time", "")
                android.util.Log.d("ProfileActivity", "$code, time: $timeValue, sign: $signValue")
                when (code) {
                    "200" -> {
                        // 1.验签
                        val isValidSign = AppPrefs.verifySign(code, timeValue, signValue)
                        if (isValidSign) {
                            // 2. 解密
                            val encryptedData = json.optString("data", "")
                            Log.d("ProfileActivity", encryptedData)
                            val decryptedData = AppPrefs.decrypt(encryptedData, AppPrefs.aesKey)
                            Log.d("ProfileActivity", "$decryptedData")
                            // 3. 解密成功后解析并保存用户信息
                            if (decryptedData != null) {
                                // Each field falls back to an empty string when absent, so a
                                // partial record overwrites previously stored values with blanks.
                                val userJson = org.json.JSONObject(decryptedData)
                                // 储存用户信息
                                AppPrefs.uid = userJson.optString("uid", "")
                                AppPrefs.name = userJson.optString("name", "")
                                // Whatever is stored here is overwritten below by one of the three
                                // tier images, so the avatar shown always comes from the expiry
                                // check.
                                AppPrefs.avatar = userJson.optString("", "")
                                AppPrefs.vipExpTime = userJson.optString("vipExpTime", "")
                                AppPrefs.vipExpDate = userJson.optString("vipExpDate", "")
                                AppPrefs.points = userJson.optString("", "")
                                AppPrefs.acctNo = userJson.optString("acctno", "")
                                AppPrefs.phone = userJson.optString("phone", "")
                                val email = userJson.optString("email", "")
                                val invID = userJson.optString("invID", "")
                                android.util.Log.d("ProfileActivity", "${AppPrefs.uid}, vipExpTime=${AppPrefs.vipExpTime}")
                                // 通过vipExpTime判断VIP信息 然后设置头像
                                // 与当前时间戳比较判断是否为VIP会员
                                val vipExpTimeLong = AppPrefs.vipExpTime.toLongOrNull() ?: 0L
                                val currentTime = System.currentTimeMillis() / 1000
                                android.util.Log.d("ProfileActivity", "会员状态判断: vipExpTime=$vipExpTimeLong, currentTime=$currentTime")
                                // This exact string is checked before the numeric comparison, so
                                // it gets vip3 and a cleared date even though its value would also
                                // pass the greater-than test. Otherwise, for example, an expiry of
                                // 1800000000 against a current time of 1700000000 gives vip2,
                                // while 1600000000 gives vip1 and clears the date.
                                if (AppPrefs.vipExpTime == "9999999999") {
                                    // 永久会员
                                    AppPrefs.avatar = "vip3.png"
                                    AppPrefs.vipExpDate = ""
                                    android.util.Log.d("ProfileActivity", "设置为永久会员")
                                } else if (vipExpTimeLong > currentTime) {
                                    // VIP会员
                                    AppPrefs.avatar = "vip2.png"
                                    android.util.Log.d("ProfileActivity", "设置为VIP会员头像")
                                } else {
                                    // 免费用户
                                    AppPrefs.avatar = "vip1.png"
                                    AppPrefs.vipExpDate = ""
                                    android.util.Log.d("ProfileActivity", "设置为免费用户")
                                }
                            } else {
                                android.util.Log.e("ProfileActivity", "")
                            }
                        } else {
                            android.util.Log.e("ProfileActivity", "")
                        }
                    }
                    else -> { android.util.Log.e("ProfileActivity", "$code") }
                }
            } else {
                android.util.Log.e("ProfileActivity", "")
            }
        }
    }

    /**
     * Touches views, so it must run on the main thread after binding is set. It reads only
     * AppPrefs and the package info, so it can be called repeatedly to redraw after any refresh.
     */
    @SuppressLint("SetTextI18n")
    fun updateProfileViews() {
        // 获取版本号
        val versionName = try {
            val pm = AppPrefs.appContext.packageManager
            val pInfo = pm.getPackageInfo(AppPrefs.appContext.packageName, 0)
            // Falls back to "1.0.0" when the package has no version name or cannot be found.
            pInfo.versionName ?: "1.0.0"
        } catch (e: PackageManager.NameNotFoundException) {
            "1.0.0"
        }

        // A non-empty token is the only signal of being signed in; stored user fields are shown
        // only on this branch.
        if (AppPrefs.token.isNotEmpty()) {
            // 登录后
            // 用户名：优先 acctNo，其次 phone，最后 uid
            val userName = when {
                AppPrefs.acctNo.isNotEmpty() -> AppPrefs.acctNo
                AppPrefs.phone.isNotEmpty() -> AppPrefs.phone
                else -> AppPrefs.uid
            }
            binding.tvUserName.text = userName
            // 设置为当前App的版本号
            binding.tvUserInfo.text = versionName
            // 头像
            if (AppPrefs.avatar.isNotEmpty()) {
                // The three tier names map to bundled drawables. Any other non-empty value is
                // handed to Glide as a load source, with a circular crop and ic_profile shown
                // while loading or on failure. An empty avatar leaves whatever image is already
                // displayed.
                when (AppPrefs.avatar) {
                    "vip1.png" -> binding.ivAvatar.setImageResource(R.drawable.vip1)
                    "vip2.png" -> binding.ivAvatar.setImageResource(R.drawable.vip2)
                    "vip3.png" -> binding.ivAvatar.setImageResource(R.drawable.vip3)
                    else -> {
                        Glide.with(this)
                            .load(AppPrefs.avatar)
                            .circleCrop()
                            .placeholder(R.drawable.ic_profile)
                            .error(R.drawable.ic_profile)
                            .into(binding.ivAvatar)
                    }
                }
            }
            // VIP 到期信息
            if (AppPrefs.vipExpDate.isNotEmpty() && AppPrefs.vipExpDate != "") {
                binding.tvVipStatus.text = AppPrefs.vipExpDate
            } else {
                binding.tvVipStatus.text = AppPrefs.vipExpDate.ifEmpty { "" }
            }
            // 积分
            binding.tvPoints.text = AppPrefs.points.ifEmpty { "" }

            // 登录后显示退出登录按钮
            binding.btnLogout.visibility = Button.VISIBLE
            binding.btnLogout.text = ""
        } else {
            // 未登录时
            binding.tvUserName.text = ""
            binding.tvUserInfo.text = "登录之后更精彩~"
            binding.tvVipStatus.text = ""
            binding.tvPoints.text = "0"
            binding.ivAvatar.setImageResource(R.drawable.ic_profile)
            // 未登录时显示退出登录按钮
            binding.btnLogout.visibility = Button.VISIBLE
            binding.btnLogout.text = ""
        }
    }

    /**
     * The theme is applied before the layout is inflated so the inflated views pick it up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 应用主题设置
        ThemeManager.applyTheme(this)
        window.statusBarColor = ThemeManager.currentTheme().statusBarColor
        // 设置导航栏颜色
        window.navigationBarColor = resources.getColor(R.color.background)
        binding = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // 读取当前主题色
        val themeKey = AppPrefs.sharedPreferences.getString("", "") ?: ""
        // If the stored key matches no theme's display name, the default pink theme is used, and
        // its color tints both the toolbar and the logout button.
        val themeColor = ThemeColor.values().find { it.displayName == themeKey } ?: ThemeColor.默认粉
        val colorInt = themeColor.color
        // 设置背景色
        binding.toolbar.setBackgroundColor(colorInt)
        // 设置按钮背景色
        binding.btnLogout.setBackgroundColor(colorInt)

        binding.toolbar.title = ""
        // The title is cleared before the toolbar becomes the action bar; the enabled up arrow is
        // the navigation button handled by code 0 below.
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // 初始化UI内容
        updateProfileViews()
        // 返回按钮
        binding.toolbar.setNavigationOnClickListener(ProfileClickListener(this, 0))
        binding.tvSignIn.setOnClickListener(ProfileClickListener(this, 6))
        binding.llUserInfo.setOnClickListener(ProfileClickListener(this, 7))
        binding.llVip.setOnClickListener(DialogButtonListener(3))
        binding.llPoints.setOnClickListener(DialogButtonListener(3))
        binding.llOrder.setOnClickListener(ProfileClickListener(this, 8))
        binding.llDownload.setOnClickListener(ProfileClickListener(this, 9))
        binding.llHistory.setOnClickListener(ProfileClickListener(this, 10))
        binding.llSettings.setOnClickListener(ProfileClickListener(this, 1))
        binding.llFeedback.setOnClickListener(ProfileClickListener(this, 2))
        binding.llAbout.setOnClickListener(ProfileClickListener(this, 3))
        binding.llFaq.setOnClickListener(ProfileClickListener(this, 4))
        // 退出登录
        binding.btnLogout.setOnClickListener(ProfileClickListener(this, 5))

    }

    /**
     * Runs on every return to the screen, so profile data is re-fetched each time it becomes
     * visible while signed in.
     */
    override fun onResume() {
        super.onResume()
        // 获取最新用户信息
        if (AppPrefs.token.isNotEmpty()) {
            // lifecycleScope resumes on the main thread, so updateProfileViews after withContext
            // can touch views. The coroutine is cancelled if the activity is destroyed first.
            lifecycleScope.launch {
                // 离线、超时或返回格式错误时保留已存的用户信息
                try {
                    // Moved to IO because loadUserInfo makes a blocking network call.
                    withContext(Dispatchers.IO) { loadUserInfo() }
                } catch (e: Exception) {
                    Log.e("ProfileActivity", "获取用户信息失败: ${e.message}")
                }
                // Runs whether the refresh succeeded or failed, redrawing from whatever AppPrefs
                // now holds.
                updateProfileViews()
            }
        } else {
            updateProfileViews()
        }
    }
}
