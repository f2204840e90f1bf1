/*
 * A holder with no behavior of its own. Its views are lateinit and throw if read before they are
 * assigned. The dialog and the three callbacks are nullable and may stay unset.
 */
package r3

import android.app.Dialog
import android.view.View
import android.widget.TextView

/**
 * The update dialog of SplashActivity.showUpdateDialog: its views, and what its buttons run
 * (DialogClickAction calls the three callbacks).
 */
class UpdateDialogHolder {
    var dialog: Dialog? = null
    lateinit var tvTitle: TextView
    lateinit var tvSubTitle: TextView
    lateinit var tvContent: TextView
    lateinit var btnToDo: TextView
    lateinit var btnIgnore: View
    lateinit var btnOut: View
    lateinit var btnDismiss: View
    lateinit var vLine: View
    var onToDoClick: (() -> Unit)? = null
    var onOutClick: (() -> Unit)? = null
    var onDismissClick: (() -> Unit)? = null
}
