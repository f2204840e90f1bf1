/*
 * Only kind 0 forwards the chip's text to onItemClick; any other kind leaves the click without
 * effect, and the clicked view is not read.
 */
package search

import android.view.View

/** A chip's click hands its text to the chip group's callback. */
class ChipClickListener(val text: String, val kind: Int, val onItemClick: (String) -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> onItemClick(text)
        }
    }
}
