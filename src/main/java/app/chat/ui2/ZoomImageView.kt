package app.chat.ui2

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * Image view of the preview pager: the image is fitted to the view, pinch (ZoomScaleListener) or a
 * double tap zooms it up to [maxScale], a drag pans it while zoomed, and a single tap is a click.
 * [scale] is relative to the fitted size (1 = fitted).
 */
class ZoomImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {
    var scale = 1f
    var maxScale = 4f
    val displayMatrix = Matrix()

    /** False while the superclass constructor may already set a drawable. */
    private var ready = false

    private val scaleDetector = ScaleGestureDetector(context, ZoomScaleListener(this))
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = performClick()

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (drawable == null) return false
            if (scale > 1.05f) {
                fitToView()
            } else {
                val target = minOf(2.5f, maxScale)
                displayMatrix.postScale(target / scale, target / scale, e.x, e.y)
                scale = target
                centerImage()
                imageMatrix = displayMatrix
            }
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (scale <= 1f || scaleDetector.isInProgress) return false
            displayMatrix.postTranslate(-distanceX, -distanceY)
            centerImage()
            imageMatrix = displayMatrix
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
        ready = true
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        if (ready) fitToView()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitToView()
    }

    /**
     * Shows the whole image centred in the view at scale 1.
     */
    fun fitToView() {
        scale = 1f
        displayMatrix.reset()
        val image = drawable
        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()
        if (image != null && viewWidth > 0f && viewHeight > 0f && image.intrinsicWidth > 0 && image.intrinsicHeight > 0) {
            val fit = minOf(viewWidth / image.intrinsicWidth, viewHeight / image.intrinsicHeight)
            displayMatrix.setScale(fit, fit)
            displayMatrix.postTranslate(
                (viewWidth - image.intrinsicWidth * fit) / 2f,
                (viewHeight - image.intrinsicHeight * fit) / 2f
            )
        }
        imageMatrix = displayMatrix
    }

    /**
     * Moves the image so it never leaves a gap at an edge: a side smaller than the view is centred,
     * a larger one is kept against both edges.
     */
    fun centerImage() {
        val image = drawable ?: return
        val rect = RectF(0f, 0f, image.intrinsicWidth.toFloat(), image.intrinsicHeight.toFloat())
        displayMatrix.mapRect(rect)
        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()
        val dx = when {
            rect.width() <= viewWidth -> (viewWidth - rect.width()) / 2f - rect.left
            rect.left > 0f -> -rect.left
            rect.right < viewWidth -> viewWidth - rect.right
            else -> 0f
        }
        val dy = when {
            rect.height() <= viewHeight -> (viewHeight - rect.height()) / 2f - rect.top
            rect.top > 0f -> -rect.top
            rect.bottom < viewHeight -> viewHeight - rect.bottom
            else -> 0f
        }
        displayMatrix.postTranslate(dx, dy)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // While zoomed the pager must not take the drag as a page swipe.
        if (scale > 1f || event.pointerCount > 1) {
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
