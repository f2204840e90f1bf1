/*
 * Compares the finger's screen height at release with its height at touch-down and sets the sheet
 * state once per gesture. Moves in between are ignored, so the sheet does not follow the finger.
 */
package ui

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * 拖动条的触摸监听：上滑展开，下滑收起（已收起时关闭），点按在展开和半展开之间切换
 */
class BottomSheetDialogListener(private val behavior: BottomSheetBehavior<*>) : View.OnTouchListener {
    /**
     * Screen y of the last touch-down; using rawY keeps it independent of the handle moving.
     */
    private var downY = 0f

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> downY = event.rawY
            MotionEvent.ACTION_UP -> {
                val dy = event.rawY - downY
                // 20 dp in pixels, so at density 3 the threshold is 60 px. A smaller movement
                // counts as a tap.
                val slop = 20 * v.resources.displayMetrics.density
                // With a 60 px threshold: releasing 100 px higher expands the sheet. Releasing 100
                // px lower half-expands an expanded sheet and hides any other. A 10 px shift turns
                // expanded into half-expanded and anything else into expanded.
                behavior.state = when {
                    dy < -slop -> BottomSheetBehavior.STATE_EXPANDED
                    dy > slop && behavior.state == BottomSheetBehavior.STATE_EXPANDED -> BottomSheetBehavior.STATE_HALF_EXPANDED
                    dy > slop -> BottomSheetBehavior.STATE_HIDDEN
                    behavior.state == BottomSheetBehavior.STATE_EXPANDED -> BottomSheetBehavior.STATE_HALF_EXPANDED
                    else -> BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
        // Consuming every event, the down included, keeps the matching up event coming to this
        // listener.
        return true
    }
}
