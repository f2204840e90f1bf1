/*
 * Only code 2 does anything; clicks on listeners built with other codes are ignored.
 */
package player

import android.content.DialogInterface

/**
 * 对话框按钮，按编号：2 取消，关闭对话框
 */
class DialogDismissListener(val type: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (type) {
            2 -> dialog.dismiss()
        }
    }
}
