/*
 * Pinch-zoom handler for ZoomImageView. Each step multiplies the view's scale, clamps it to
 * between 1 and `maxScale`, applies the change to `displayMatrix` around the pinch point,
 * recenters the image and pushes the matrix to the view.
 */
package app.chat.ui2

import android.view.ScaleGestureDetector

class ZoomScaleListener(
    private val imageView: ZoomImageView
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        // The parent is told not to take over the touch stream during the pinch. Returning false
        // when there is no drawable makes the detector skip this gesture.
        imageView.parent?.requestDisallowInterceptTouchEvent(true)
        return imageView.drawable != null
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // The matrix already holds the old scale, so it gets only the relative step. For example,
        // scale 2 with factor 1.8 gives 3.6, which a `maxScale` of 3 clamps to 3, so the step is
        // 1.5.
        val newScale = (imageView.scale * detector.scaleFactor).coerceIn(1f, imageView.maxScale)
        val factor = newScale / imageView.scale
        imageView.scale = newScale
        imageView.displayMatrix.postScale(
            factor,
            factor,
            detector.focusX,
            detector.focusY
        )
        imageView.centerImage()
        imageView.imageMatrix = imageView.displayMatrix
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        // A gesture ending below 1.05× is treated as unzoomed and snaps back to fit the view.
        if (imageView.scale < 1.05f) {
            imageView.fitToView()
        }
    }
}
