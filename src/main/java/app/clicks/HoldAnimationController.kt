package app.clicks

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View

/**
 * The pulse animations of the two hold controls (ids on_hold and on_hold_block; ClickHandler kind
 * 4): tapping one stops both and starts the tapped one's pulse.
 */
class HoldAnimationController(val holdView: View, val holdBlockView: View) {
    val holdAnimator: ValueAnimator = pulse(holdView)
    val holdBlockAnimator: ValueAnimator = pulse(holdBlockView)

    /** Stops both pulses and shows both controls fully opaque again. */
    fun resetAnimations() {
        holdAnimator.cancel()
        holdBlockAnimator.cancel()
        holdView.alpha = 1f
        holdBlockView.alpha = 1f
    }

    private fun pulse(view: View): ValueAnimator =
        ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.35f).apply {
            duration = 600L
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
        }
}
