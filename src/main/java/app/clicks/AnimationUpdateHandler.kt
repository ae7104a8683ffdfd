/*
 * Each animation frame is pushed into the target chosen by kind; only kind 1 is handled, where the
 * Float value becomes a ChatSkeletonView's shimmerX.
 */
package app.clicks

import android.animation.ValueAnimator
import com.cysara.changliao.ui.ChatSkeletonView

class AnimationUpdateHandler(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        val target = this.target
        when (kind) {
            1 -> {
                val value = animator.animatedValue as Float
                val view = target as ChatSkeletonView
                view.shimmerX = value
                // Setting the field does not repaint by itself; invalidate requests the redraw
                // that shows the new value.
                view.invalidate()
            }
        }
    }
}
