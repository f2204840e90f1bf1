/*
 * Forwards a click to one of the holder's callbacks chosen by id. The callback is read at click
 * time, so it can be set after construction; a null callback or an unknown id does nothing.
 */
package r3

import android.view.View

/** A button of the update dialog: 0 立即更新, 1 退出, 2 关闭, each running the holder's callback. */
class DialogClickAction(private val holder: UpdateDialogHolder, private val id: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (id) {
            0 -> holder.onToDoClick?.invoke()
            1 -> holder.onOutClick?.invoke()
            2 -> holder.onDismissClick?.invoke()
        }
    }
}
