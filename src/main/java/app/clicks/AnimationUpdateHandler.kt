package app.clicks

import android.animation.ValueAnimator
import com.cysara.changliao.ui.ChatSkeletonView
import fields.DropdownDelegate
import fields.IconDelegate

/**
 * kind selects both the cast of target and which property takes the animated Float. A target of
 * the wrong type throws ClassCastException on the first frame.
 */
class AnimationUpdateHandler(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        val target = this.target
        when (kind) {
            0 -> {
                val bar = target as ScrubberBar
                bar.scrubScale = animator.animatedValue as Float
                // Only the bar bounds are redrawn, not the whole view.
                bar.invalidate(bar.barBounds)
            }
            1 -> {
                val value = animator.animatedValue as Float
                val view = target as ChatSkeletonView
                view.shimmerX = value
                view.invalidate()
            }
            else -> {
                // Every kind other than 0 and 1 fades the end icon.
                val delegate: IconDelegate = target as DropdownDelegate
                val value = animator.animatedValue as Float
                delegate.endIconView.setAlpha(value)
            }
        }
    }
}
