package com.cysara.changliao.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The bars of a voice message. Their heights come from the message seed (the event id), so a
 * message always shows the same shape; the played part is drawn in the accent colour.
 */
class AudioWaveformView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val barCount = 24
    private val heights = FloatArray(barCount) { 0.5f }
    private var progress = 0f
    private val playedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(36, 129, 204) }
    private val restPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(170, 178, 189) }

    fun setMessageSeed(seed: String?) {
        var value = (seed ?: "").hashCode().toLong() and 0xffffffffL
        for (i in 0 until barCount) {
            // A small linear congruential step per bar keeps the shape stable for one seed.
            value = (value * 1103515245L + 12345L) and 0x7fffffffL
            heights[i] = 0.25f + (value % 75L) / 100f
        }
        progress = 0f
        invalidate()
    }

    /** The played fraction, 0 … 1. */
    fun setProgress(value: Float) {
        progress = value.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width == 0 || height == 0) return
        val slot = width.toFloat() / barCount
        val barWidth = slot * 0.6f
        val radius = barWidth / 2
        for (i in 0 until barCount) {
            val barHeight = height * heights[i]
            val left = i * slot + (slot - barWidth) / 2
            val top = (height - barHeight) / 2
            val paint = if ((i + 0.5f) / barCount <= progress) playedPaint else restPaint
            canvas.drawRoundRect(left, top, left + barWidth, top + barHeight, radius, radius, paint)
        }
    }
}
