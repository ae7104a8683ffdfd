/*
 * Draws rows of grey placeholder bubbles with a shine gradient painted over each bubble and
 * avatar. The gradient is shifted by shimmerX times the width on every frame. show() starts a
 * ValueAnimator that runs from -1 to 2 over 1.2 s and repeats forever. hide() and detaching from
 * the window both cancel that animator and drop it.
 */
package com.cysara.changliao.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import app.clicks.AnimationUpdateHandler

/**
 * Placeholder message bubbles shown while a chat's first page loads, with a light band sweeping
 * across them. shimmerX is the band's position as a fraction of the width (-1 … 2).
 */
class ChatSkeletonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    var shimmerX: Float = -1f

    private val density = resources.displayMetrics.density
    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(226, 229, 233) }
    private val shinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shineMatrix = Matrix()
    private val rect = RectF()
    private var animator: ValueAnimator? = null

    /** Shows the placeholder and starts the sweep. */
    fun show() {
        visibility = VISIBLE
        // Calling show() again while the sweep is running does not start a second animator.
        if (animator?.isRunning == true) return
        animator = ValueAnimator.ofFloat(-1f, 2f).apply {
            duration = 1200L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener(AnimationUpdateHandler(1, this@ChatSkeletonView))
            start()
        }
    }

    /** Stops the sweep and hides the placeholder. */
    fun hide() {
        animator?.cancel()
        // Dropping the reference lets the next show() build a new animator.
        animator = null
        visibility = GONE
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The band is a third of the width, and coerceAtLeast(1) keeps the gradient from being
        // zero-width before layout. For example, a width of 900 px gives a 300 px band that goes
        // from transparent to translucent white and back. CLAMP keeps everything outside the band
        // transparent.
        val band = w.coerceAtLeast(1) / 3f
        shinePaint.shader = LinearGradient(
            0f, 0f, band, 0f,
            intArrayOf(Color.TRANSPARENT, Color.argb(140, 255, 255, 255), Color.TRANSPARENT),
            null, Shader.TileMode.CLAMP,
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rowHeight = 64 * density
        val bubbleHeight = 40 * density
        val avatar = 36 * density
        val margin = 12 * density
        var top = margin
        var row = 0
        // At shimmerX -1 the band sits a full width to the left. At 2 it is two widths to the
        // right, so the band is only visible while shimmerX is between about -1/3 and 1.
        shineMatrix.setTranslate(shimmerX * width, 0f)
        shinePaint.shader?.setLocalMatrix(shineMatrix)
        // A row is drawn only when its whole bubble fits, so a view shorter than 12dp + 40dp draws
        // nothing.
        while (top + bubbleHeight < height) {
            // Rows alternate between incoming (left) and outgoing (right) bubbles of varied width.
            val outgoing = row % 3 == 1
            // The width fraction is 0.35 + (row*37 % 30)/100, which stays between 0.35 and 0.64.
            // Row 0 gives 0.35, row 1 gives 0.42 and row 2 gives 0.49.
            val bubbleWidth = width * (0.35f + (row * 37 % 30) / 100f)
            if (outgoing) {
                rect.set(width - margin - bubbleWidth, top, width - margin, top + bubbleHeight)
            } else {
                canvas.drawCircle(margin + avatar / 2, top + avatar / 2, avatar / 2, basePaint)
                // Each shape is drawn twice: first in solid grey, then with the moving shine over
                // it.
                canvas.drawCircle(margin + avatar / 2, top + avatar / 2, avatar / 2, shinePaint)
                // An incoming bubble starts after the avatar and two margins.
                rect.set(margin * 2 + avatar, top, margin * 2 + avatar + bubbleWidth, top + bubbleHeight)
            }
            canvas.drawRoundRect(rect, 12 * density, 12 * density, basePaint)
            canvas.drawRoundRect(rect, 12 * density, 12 * density, shinePaint)
            top += rowHeight
            row++
        }
    }
}
