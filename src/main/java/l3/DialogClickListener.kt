package l3

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.app.ActivityCompat

import com.yf.yuji.SplashActivity

import q3.AppPrefs

/**
 * The buttons of SplashActivity's dialogs. Backup route: 0 继续使用 goes on to the last stage,
 * 1 退出应用 closes. Storage: 2 确定 goes on without the permission, 3 申请权限 asks for it (the
 * answer comes back to onActivityResult / onRequestPermissionsResult), 4 不再显示 also stores the
 * flag that skips the dialog next time.
 */
class DialogClickListener(private val activity: SplashActivity, private val id: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        when (id) {
            0 -> activity.startStageFour()
            1 -> activity.finish()
            2 -> {
                AppPrefs.setStoragePermission(false)
                activity.requestNotificationThenProceed()
            }
            3 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        intent.data = Uri.parse("package:" + activity.packageName)
                        activity.startActivityForResult(intent, activity.permissionRequestCode)
                    } catch (e: Exception) {
                        Log.e("SplashActivity", "打开全部文件权限设置失败: ${e.message}")
                        activity.startActivityForResult(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), activity.permissionRequestCode)
                    }
                } else {
                    ActivityCompat.requestPermissions(activity, PermissionCoroutine.STORAGE, activity.permissionRequestCode)
                }
            }
            4 -> {
                AppPrefs.sharedPreferences.edit().putString("不再显示存储权限提示", "true").apply()
                AppPrefs.setStoragePermission(false)
                activity.requestNotificationThenProceed()
            }
        }
    }
}
