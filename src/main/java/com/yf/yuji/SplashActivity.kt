/*
 * Runs the splash screen: it applies the saved theme and shows a slogan and a progress bar, then
 * writes an encryption and preferences self-test to the log. After that it starts two coroutines,
 * one for the splash flow task and one for the permission request. Storage permission results
 * arrive either as a runtime grant or, for all-files access, as an activity result. Both paths
 * save the outcome in AppPrefs and then call requestNotificationThenProceed, which starts stage
 * one. Helper classes are handed this activity and can reach its internal members (progress,
 * stages, update and backup-route dialogs, navigation) and its shared state such as retryCount and
 * the pending update fields.
 */
package com.yf.yuji

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import b3.ThemeManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import l3.DialogButtonListener
import l3.DialogClickListener
import l3.LazyFactory
import l3.LoadDataCoroutine
import l3.PermissionCoroutine
import l3.SplashFlowTask
import l3.StageCoroutine
import l3.UpdateCheckCoroutine
import l3.UpdateDialogListener

import q3.AppPrefs
import q3.ThemeColor

import q4.CryptoUtil

import r3.DialogClickAction
import r3.UpdateDialogHolder

@SuppressLint("CustomSplashScreen")
class SplashActivity : AppCompatActivity() {
    private lateinit var tvProgress: TextView
    private lateinit var progressBar: ProgressBar
    private var progressWeight: Double = 0.0
    internal var retryCount: Int = 0
    internal var permissionGranted: Boolean = false
    /**
     * Built on first access through the Kotlin lazy delegate, not when the activity is created.
     */
    internal val httpClient by lazy(LazyFactory(5))
    internal lateinit var sloganText: TextView
    /**
     * Must not be empty, because onCreate reads index 0 for the first slogan.
     */
    internal val slogans = listOf("开车必备", "跑步装备", "消磨时间", "陪你入睡")  // 标语
    /**
     * Used for two results: the runtime storage request in onRequestPermissionsResult and the
     * all-files access screen in onActivityResult.
     */
    internal val permissionRequestCode = 1001
    /**
     * Tells the notification permission result apart from the storage one in
     * onRequestPermissionsResult.
     */
    private val notificationRequestCode = 1002    // 声明为类成员变量
    private val appName = "我的书籍"
    internal var pendingUpdateUrl = ""
    internal var pendingVersion = ""
    /**
     * Runs before onCreate, so AppPrefs is ready before onCreate reads it. Any exception is
     * swallowed, so a prefs failure never stops the activity from starting.
     */
    override fun attachBaseContext(newBase: Context) {
        // 1. 安全地准备数据
        try {
            AppPrefs.initialize(newBase.applicationContext)  // 确保传application context
        } catch (e: Exception) {
            // 忽略异常
        }

        // 2. 调用 super
        super.attachBaseContext(newBase)
    }
    @SuppressLint("CustomSplashScreen")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is read before setTheme and super.onCreate, because the splash style has to be
        // set before the window is created.
        val themeColor = ThemeManager.currentTheme()
        setTheme(R.style.Theme_昊昊享听_Splash)

        super.onCreate(savedInstanceState)
        ThemeManager.applyTheme(this)
        setContentView(R.layout.activity_splash)
        window.decorView.setBackgroundColor(themeColor.color)
        window.statusBarColor = themeColor.statusBarColor
        window.navigationBarColor = themeColor.color
        tvProgress = findViewById(R.id.tvProgress)
        progressBar = findViewById(R.id.progressBar)
        sloganText = findViewById(R.id.tvSlogan)
        // 设置初始标语
        sloganText.text = slogans[0]
        // The self-test block below only writes to the log. Its result does not change what the
        // splash screen does next.
        Log.d("SplashActivity", "========== 世纪加密测试 ==========")

        val testText = "你好"
        Log.d("SplashActivity", "原文: $testText")
        Log.d("SplashActivity", "加解密是否可用: ${CryptoUtil.isAvailable && CryptoUtil.instance != null}")
        // When the crypto helper is not available, the encryption step is skipped and encrypted
        // stays null.
        val cryptoInstance = if (CryptoUtil.isAvailable) CryptoUtil.instance else null
        val encrypted: String? = if (cryptoInstance != null) {
            // The instance method is called by reflection. If the method is missing or the call
            // throws, the error is logged and null is returned. A result that is not a String also
            // becomes null through as?.
            try {
                // 调用实例方法
                cryptoInstance.javaClass.getMethod("getCom", String::class.java)
                    .invoke(CryptoUtil.instance, testText) as? String
            } catch (e: Exception) {
                Log.e("世纪_加解密", "加密失败: ${e.message}")
                null
            }
        } else {
            Log.e("世纪_加解密", "加密实例未初始化")
            null
        }
        Log.d("SplashActivity", "加密结果: $encrypted")

        // The round trip is checked only when encryption gave a string. It passes when decrypting
        // gives back the original text exactly.
        if(encrypted != null)
        {
            val decrypted = CryptoUtil.decrypt(encrypted)
            Log.d("SplashActivity", "解密结果: $decrypted")
            Log.d("SplashActivity", "测试${if (decrypted == testText) "成功" else "失败"}")
        } else {
            Log.e("SplashActivity", "加密失败，返回null")
        }
        Log.d("SplashActivity", "APPID: ${AppPrefs.appId}")
        // Secret values are logged masked as *** rather than read from prefs.
        Log.d("SplashActivity", "APPKEY: ***")
        Log.d("SplashActivity", "版本索引: Androidts")
        Log.d("SplashActivity", "RC4KEY: ***")

        Log.d("SplashActivity", "当前版本: ${AppPrefs.currentVersion}")
        Log.d("SplashActivity", "api: ${AppPrefs.apiBase}")
        Log.d("SplashActivity", "文件夹地址: ${AppPrefs.rootPath}")

        // 测试工具方法
        Log.d("SplashActivity", "MD5测试 - 原文: test123, 结果: ${AppPrefs.md5("test123")}")
        Log.d("SplashActivity", "数据签名测试 - 数据: test123, 签名: ${AppPrefs.sign("test123")}")
        Log.d("SplashActivity", "签名验证测试 - 结果: ${AppPrefs.verifySign("code123", "time123", "testsign")}")

        Log.d("SplashActivity", "=================================")

        // The flow task and the permission request below run as two separate launches on the main
        // dispatcher. This code does not make either one wait for the other.
        CoroutineScope(Dispatchers.Main).launch {
            SplashFlowTask(this@SplashActivity).execute()

        }
        CoroutineScope(Dispatchers.Main).launch {
            PermissionCoroutine(this@SplashActivity).request()
        }
    }
    /**
     * Touches views, so it must be called on the main thread. For example, (40, "加载中") shows "40%
     * 加载中".
     */
    internal fun updateProgress(percent: Int, msg: String) {
        progressBar.progress = percent
        tvProgress.text = "$percent% $msg"
    }
    /**
     * finish removes the splash screen from the back stack. The fade transition is set after
     * startActivity and finish so that it applies to this switch.
     */
    internal fun navigateToMain() {
        startActivity(Intent(this@SplashActivity, MainActivity::class.java))
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Moves to the IO dispatcher and returns whatever the loader's execute returns. The caller
     * suspends until that finishes.
     */
    internal suspend fun loadData(url: String, key: String) = withContext(Dispatchers.IO) {
        LoadDataCoroutine(this@SplashActivity, url, key).execute()
    }

    /**
     * Starts the check and returns at once, so the caller gets no result back.
     */
    internal fun checkUpdate(url: String, version: String) {
        CoroutineScope(Dispatchers.Main).launch {
            UpdateCheckCoroutine(this@SplashActivity, url, version).execute()
        }
    }

    /**
     * Builds a full-screen dialog that cannot be cancelled and tints its update button with the
     * saved theme colour. Each button is wired to a click action with a numeric code.
     */
    internal fun showUpdateDialog(content: String) {
        val updateDialog = UpdateDialogHolder()
        // 按主题色给更新按钮着色
        val themeName = AppPrefs.sharedPreferences.getString("主题颜色", "默认粉") ?: "默认粉"
        // A missing or unknown theme name falls back to 默认粉.
        val themeColor = ThemeColor.values().find { it.displayName == themeName } ?: ThemeColor.默认粉
        // Drops the alpha byte from the ARGB hex string. For example, 0xFFE91E63 gives "ffe91e63",
        // then substring(2) gives "e91e63", so the result is "#e91e63".
        val colorHex = "#" + Integer.toHexString(themeColor.color).substring(2)

        val dialog = Dialog(this)
        updateDialog.dialog = dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        updateDialog.dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = LayoutInflater.from(this).inflate(R.layout.eui_update, null)
        updateDialog.dialog?.setContentView(view)
        // The dialog cannot be cancelled with back or an outside touch, so the user has to use one
        // of its buttons.
        updateDialog.dialog?.setCancelable(false)
        updateDialog.dialog?.setCanceledOnTouchOutside(false)
        updateDialog.dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        updateDialog.dialog?.window?.setWindowAnimations(R.style.eui_update)
        val ivTop: ImageView = view.findViewById(R.id.ivTop)
        updateDialog.tvTitle = view.findViewById(R.id.tvTitle)
        updateDialog.tvSubTitle = view.findViewById(R.id.tvSubTitle)
        updateDialog.tvContent = view.findViewById(R.id.tvContent)
        updateDialog.btnToDo = view.findViewById(R.id.btnToDo)
        updateDialog.btnIgnore = view.findViewById(R.id.btnIgnore)
        updateDialog.btnOut = view.findViewById(R.id.btnOut)
        updateDialog.btnDismiss = view.findViewById(R.id.btnDismiss)
        updateDialog.vLine = view.findViewById(R.id.vLine)
        if (colorHex.isNotEmpty()) {
            try {
                // If the button background is not a GradientDrawable, as? gives null and the
                // button keeps its own colour. Colour parse errors are caught and printed.
                val drawable = updateDialog.btnToDo.background as? GradientDrawable
                drawable?.setColor(Color.parseColor(colorHex))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            updateDialog.btnToDo.setTextColor(Color.parseColor("#FFFFFF"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        updateDialog.btnToDo.text = "立即更新"
        // Only the update, ignore and exit buttons stay visible. The divider and the dismiss
        // button are hidden.
        updateDialog.btnOut.visibility = View.VISIBLE
        updateDialog.vLine.visibility = View.GONE
        updateDialog.btnDismiss.visibility = View.GONE
        updateDialog.tvTitle.text = "发现新版本"
        updateDialog.tvSubTitle.text = "请及时更新"
        updateDialog.tvContent.text = content
        updateDialog.btnToDo.setOnClickListener(DialogClickAction(updateDialog, 0))
        updateDialog.btnIgnore.setOnClickListener(DialogButtonListener(updateDialog, 5))
        updateDialog.btnOut.setOnClickListener(DialogClickAction(updateDialog, 1))
        updateDialog.btnDismiss.setOnClickListener(DialogClickAction(updateDialog, 2))
        // These callbacks are kept on the holder, separate from the view listeners above. The
        // dismiss callback only closes the dialog.
        updateDialog.onToDoClick = UpdateDialogListener(updateDialog, this, 0)
        updateDialog.onOutClick = UpdateDialogListener(updateDialog, this, 1)
        updateDialog.onDismissClick = { updateDialog.dialog?.dismiss() }
        updateDialog.dialog?.show()
    }

    /**
     * Each stage starter makes a new StageCoroutine for this activity and launches it on the main
     * dispatcher without waiting for it.
     */
    internal fun startStageTwo() {
        CoroutineScope(Dispatchers.Main).launch {
            StageCoroutine(this@SplashActivity).runStageTwo()
        }
    }

    internal fun startStageThree() {
        CoroutineScope(Dispatchers.Main).launch {
            StageCoroutine(this@SplashActivity).runStageThree()
        }
    }

    internal fun startStageFour() {
        CoroutineScope(Dispatchers.Main).launch {
            StageCoroutine(this@SplashActivity).runStageFour()
        }
    }

    /**
     * Saves the notice text in AppPrefs before showing the dialog. The dialog cannot be cancelled,
     * so the user must pick continue (code 0) or exit (code 1).
     */
    internal fun showBackupRouteDialog() {
        Log.d("SplashActivity", "进入备用路线")
        AppPrefs.noticeMessage = "抱歉,您当前进入的是备用线路,祝您听书愉快!"
        val builder = AlertDialog.Builder(this)
        builder.setTitle("提示")
        builder.setMessage("抱歉，您当前进入的是备用线路，祝您听书愉快！")
        builder.setPositiveButton("继续使用", DialogClickListener(this, 0))
        builder.setNegativeButton("退出应用", DialogClickListener(this, 1))
        builder.setCancelable(false)
        builder.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty grant array, as when the request is interrupted, counts as denied. Granted or
        // not, the flow moves on to the notification step.
        if (requestCode == permissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                Log.d("SplashActivity", "权限申请成功")
                AppPrefs.setStoragePermission(true)
            } else {
                Log.e("SplashActivity", "权限申请失败")
                AppPrefs.setStoragePermission(false)
            }
            requestNotificationThenProceed()
        } else if (requestCode == notificationRequestCode) {
            val granted = grantResults.isNotEmpty() &&
                    grantResults.all { it == PackageManager.PERMISSION_GRANTED }

            if (granted) {
                Log.d("SplashActivity", "通知权限申请成功")
            } else {
                Log.e("SplashActivity", "通知权限申请失败")
            }

            // Stage one starts here because requestNotificationThenProceed returned early while it
            // waited for this result.
            CoroutineScope(Dispatchers.Main).launch {
                StageCoroutine(this@SplashActivity).runStageOne()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Below Android 11 the storage flag is left as it is and the flow simply moves on.
        if (requestCode == permissionRequestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    Log.d("SplashActivity", "MANAGE_EXTERNAL_STORAGE权限获取成功")
                    AppPrefs.setStoragePermission(true)
                } else {
                    Log.e("SplashActivity", "MANAGE_EXTERNAL_STORAGE权限获取失败")
                    AppPrefs.setStoragePermission(false)
                }
            }
            requestNotificationThenProceed()
        }
    }
    /**
     * On Android 13 and above, if notification permission is missing, it requests the permission
     * and returns. Stage one is then started from the permission result, so it is launched only
     * once.
     */
    fun requestNotificationThenProceed() {
        // 检查通知权限（Android 13+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val notificationPermission = Manifest.permission.POST_NOTIFICATIONS

            if (ContextCompat.checkSelfPermission(this, notificationPermission)
                != PackageManager.PERMISSION_GRANTED
            ) {
                Log.d("SplashActivity", "请求通知权限")
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(notificationPermission),
                    notificationRequestCode
                )
                return  // 等待用户操作结果
            }
        }

        // 无需请求通知权限，直接继续
        CoroutineScope(Dispatchers.Main).launch {
            StageCoroutine(this@SplashActivity).runStageOne()
        }
    }

    /**
     * The "never show" setting is stored as a string. A missing value is read as "false", and
     * toBoolean is true only for "true", ignoring case. When the hint is turned off, storage is
     * recorded as denied and the flow continues without the dialog.
     */
    fun showStoragePermissionDialog() {
        val neverShow = AppPrefs.sharedPreferences.getString("不再显示存储权限提示", "false")
        if((neverShow ?: "false").toBoolean())
        {
            AppPrefs.setStoragePermission(false)
            requestNotificationThenProceed()
            return
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("存储权限提示")
            .setMessage("您没有开启全部文件权限，使用内部存储的数据库目录，卸载应用将删除记录。")
            .setCancelable(false)
            .setPositiveButton("确定", DialogClickListener(this,2))
            .setNegativeButton("申请权限", DialogClickListener(this,3))
            .setNeutralButton("不再显示", DialogClickListener(this,4))
            .create()

        // The dialog cannot be cancelled. Its three buttons pass codes 2, 3 and 4 to
        // DialogClickListener.
        dialog.show()
    }
}
