/*
 * Decides whether the splash can skip the storage request, and stores the answer in the activity's
 * permissionGranted flag for later steps. The flag is written before any branching. A granted
 * result is also persisted in AppPrefs before the notification step begins.
 */
package l3

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.yf.yuji.SplashActivity

import q3.AppPrefs

/**
 * The splash's storage step. With all-files access (API 30+) or the storage permissions already
 * held, it goes on to the notification step; otherwise API 30+ shows the storage dialog, and older
 * versions ask, the answer coming to onRequestPermissionsResult.
 */
class PermissionCoroutine(private val activity: SplashActivity) {
    fun request() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.permissionGranted = Environment.isExternalStorageManager()
        } else {
            // Before API 30, both read and write must be granted. If either one is missing, both
            // are requested together.
            activity.permissionGranted = STORAGE.all {
                ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
            }
        }
        Log.d("SplashActivity", "存储权限: ${activity.permissionGranted}")
        when {
            activity.permissionGranted -> {
                AppPrefs.setStoragePermission(true)
                activity.requestNotificationThenProceed()
            }
            // All-files access cannot be asked for through the runtime permission prompt, so on
            // API 30+ the activity's own dialog is shown instead.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> activity.showStoragePermissionDialog()
            else -> ActivityCompat.requestPermissions(activity, STORAGE, activity.permissionRequestCode)
        }
    }

    companion object {
        /**
         * Also used as the request list, so the permissions checked and the permissions requested
         * are always the same.
         */
        val STORAGE = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}
