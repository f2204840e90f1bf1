/*
 * Measures and lays out at 1080 × 1920 so rows get bound. findViewHolderForAdapterPosition finds
 * only bound rows, so the index must fall within that height. Idling the main looper then runs any
 * work the click posted.
 */
package com.yf.yuji

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.shadows.ShadowLooper

/** Lays the list out at phone size and clicks row index, or the view viewId inside it, as a user would. */
fun RecyclerView.clickRow(index: Int, viewId: Int = 0) {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    val row = findViewHolderForAdapterPosition(index)!!.itemView
    (if (viewId == 0) row else row.findViewById<View>(viewId)).performClick()
    ShadowLooper.idleMainLooper()
}
