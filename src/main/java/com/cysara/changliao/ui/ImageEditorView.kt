/*
 * Holds a bitmap that is scaled down to fit the view and centred through imageToView, with
 * viewToImage as its inverse. Touch points are mapped into image pixels. A mark being drawn lives
 * in current, and its path in currentPath, until the finger lifts and the mark is committed to
 * marks. Undo moves the last mark onto undone and redo moves it back, while any new commit clears
 * undone. onDraw replays the marks under the fit matrix, clipped to the image, and export replays
 * them on a full-size copy. Sizes given in dp become image pixels when a mark starts.
 */
package com.cysara.changliao.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import app.chat.ui2.EditorTool
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

/**
 * Annotates a bitmap: arrows, ellipses, rectangles, text, free-hand lines and mosaic strokes in the
 * chosen colour and width, with undo/redo. Marks are kept in image pixels, so [export] draws them
 * onto the full-size image exactly as they are seen, fitted into the view.
 */
class ImageEditorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Every mark draws in image coordinates. The editor is passed in for its shared paint and
     * shader helpers.
     */
    private abstract class Mark {
        abstract fun draw(canvas: Canvas, editor: ImageEditorView)
    }

    /** ARROW, ELLIPSE and RECT from [start] to [end]. */
    private class ShapeMark(val tool: EditorTool, val color: Int, val width: Float, val start: PointF, val end: PointF) : Mark() {
        override fun draw(canvas: Canvas, editor: ImageEditorView) {
            val paint = editor.strokePaint(color, width)
            val bounds = RectF(
                minOf(start.x, end.x), minOf(start.y, end.y),
                maxOf(start.x, end.x), maxOf(start.y, end.y)
            )
            // Any tool other than ELLIPSE or RECT is drawn as an arrow.
            when (tool) {
                EditorTool.ELLIPSE -> canvas.drawOval(bounds, paint)
                EditorTool.RECT -> canvas.drawRect(bounds, paint)
                else -> {
                    canvas.drawLine(start.x, start.y, end.x, end.y, paint)
                    // The head points back along the shaft, with its two wings set 28° to either
                    // side of the shaft's angle.
                    val angle = atan2((end.y - start.y).toDouble(), (end.x - start.x).toDouble())
                    // The head is four times the line width, but never under 12 image pixels. A
                    // width of 2 gives 12, and a width of 5 gives 20.
                    val head = max(width * 4f, 12f)
                    val wing = Math.toRadians(28.0)
                    val arrowHead = Path().apply {
                        moveTo(end.x, end.y)
                        lineTo((end.x - head * cos(angle - wing)).toFloat(), (end.y - head * sin(angle - wing)).toFloat())
                        lineTo((end.x - head * cos(angle + wing)).toFloat(), (end.y - head * sin(angle + wing)).toFloat())
                        close()
                    }
                    // The head is filled in the mark's colour, using the paint's default fill
                    // style, while the shaft is stroked.
                    canvas.drawPath(arrowHead, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = this@ShapeMark.color })
                }
            }
        }
    }

    /** Free-hand brush line. */
    private class LineMark(val color: Int, val width: Float, val path: Path) : Mark() {
        override fun draw(canvas: Canvas, editor: ImageEditorView) {
            canvas.drawPath(path, editor.strokePaint(color, width))
        }
    }

    /** Free-hand stroke that shows the pixelated image under it. */
    private class MosaicMark(val radius: Float, val path: Path) : Mark() {
        override fun draw(canvas: Canvas, editor: ImageEditorView) {
            // Without an image there is no shader, so the mosaic stroke draws nothing.
            val shader = editor.mosaicShader() ?: return
            canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.shader = shader
                style = Paint.Style.STROKE
                // The stroke width is the diameter, so the brush covers radius on each side of the
                // path.
                strokeWidth = radius * 2f
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            })
        }
    }

    private class TextMark(val text: String, val color: Int, val size: Float, val at: PointF) : Mark() {
        override fun draw(canvas: Canvas, editor: ImageEditorView) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = this@TextMark.color
                textSize = size
                // The glow uses a contrasting colour, black for white text and white for anything
                // else, with a radius of a tenth of the text size.
                setShadowLayer(size / 10f, 0f, 0f, if (this@TextMark.color == Color.WHITE) Color.BLACK else Color.WHITE)
            }
            var y = at.y
            // The first baseline sits at at.y, and each following line goes 1.2 times the size
            // lower.
            for (line in text.split('\n')) {
                canvas.drawText(line, at.x, y, paint)
                y += size * 1.2f
            }
        }
    }

    private var image: Bitmap? = null
    /**
     * A pixelated copy of the image that is built lazily by mosaicShader() and reset whenever the
     * image changes.
     */
    private var mosaicImage: Bitmap? = null
    private val imageToView = Matrix()
    private val viewToImage = Matrix()
    private val marks = ArrayList<Mark>()
    private val undone = ArrayList<Mark>()
    private var current: Mark? = null
    private var currentPath: Path? = null
    /**
     * The touch-down point in view pixels, used only for the movement threshold.
     */
    private var downX = 0f
    private var downY = 0f
    private var moved = false
    private val density = resources.displayMetrics.density

    var activeTool: EditorTool = EditorTool.NONE
        private set
    var brushColor: Int = Color.rgb(255, 59, 48)
        private set

    /** Brush width in dp (the line-width slider). */
    var strokeWidthDp: Float = 8f
        private set

    /** Mosaic brush radius in dp (the mosaic slider). */
    var mosaicRadiusDp: Float = 20f
        private set

    /** Called with canUndo() after each mark, undo and redo. */
    var onHistoryChanged: ((Boolean) -> Unit)? = null

    fun setImage(bitmap: Bitmap) {
        image = bitmap
        // Both the pixelated copy and the history belong to the previous image, so they are
        // cleared.
        mosaicImage = null
        marks.clear()
        undone.clear()
        current = null
        // Before layout the view has no size and fitImage leaves an identity matrix. onSizeChanged
        // then fits the image again.
        fitImage()
        invalidate()
    }

    fun setActiveTool(tool: EditorTool) {
        activeTool = tool
    }

    fun setBrushColor(color: Int) {
        brushColor = color
    }

    fun setStrokeWidth(widthDp: Int) {
        // Widths are clamped to at least 1 dp, and mosaic radii in the next setter to at least 2
        // dp.
        strokeWidthDp = widthDp.coerceAtLeast(1).toFloat()
    }

    fun setMosaicRadius(radiusDp: Int) {
        mosaicRadiusDp = radiusDp.coerceAtLeast(2).toFloat()
    }

    fun canUndo(): Boolean = marks.isNotEmpty()

    fun canRedo(): Boolean = undone.isNotEmpty()

    /**
     * This gives the same answer as canUndo, so undoing every mark reports no edits.
     */
    fun hasEdits(): Boolean = marks.isNotEmpty()

    fun undo(): Boolean {
        if (marks.isEmpty()) return false
        // The undone mark goes to the end of undone, so redo brings marks back in the reverse
        // order of undo.
        undone.add(marks.removeAt(marks.lastIndex))
        invalidate()
        historyChanged()
        return true
    }

    fun redo(): Boolean {
        if (undone.isEmpty()) return false
        marks.add(undone.removeAt(undone.lastIndex))
        invalidate()
        historyChanged()
        return true
    }

    /**
     * The full-size image with every mark drawn on it, or null before an image is set.
     */
    fun export(): Bitmap? {
        val source = image ?: return null
        // Marks are stored in image pixels, so they are drawn here with no matrix, onto an
        // ARGB_8888 copy of the source.
        val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawBitmap(source, 0f, 0f, null)
        for (mark in marks) mark.draw(canvas, this)
        return result
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitImage()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val source = image ?: return
        canvas.save()
        canvas.concat(imageToView)
        canvas.drawBitmap(source, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
        // The clip applies after the image is drawn, so marks that run past the image do not paint
        // over the letterbox.
        canvas.clipRect(0f, 0f, source.width.toFloat(), source.height.toFloat())
        for (mark in marks) mark.draw(canvas, this)
        current?.draw(canvas, this)
        canvas.restore()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false here lets touches pass through to the parent when there is nothing to
        // draw with.
        if (image == null || activeTool == EditorTool.NONE) return false
        val point = toImage(event.x, event.y)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // This keeps a scrolling parent from taking over the gesture midway.
                parent?.requestDisallowInterceptTouchEvent(true)
                downX = event.x
                downY = event.y
                moved = false
                current = when (activeTool) {
                    // newPath also stores the path in currentPath, which ACTION_MOVE then extends.
                    EditorTool.LINE -> LineMark(brushColor, imagePx(strokeWidthDp), newPath(point))
                    EditorTool.MOSAIC -> MosaicMark(imagePx(mosaicRadiusDp), newPath(point))
                    // The text tool creates no mark on touch-down, and ACTION_UP decides whether
                    // to ask for text.
                    EditorTool.TEXT -> null
                    else -> ShapeMark(activeTool, brushColor, imagePx(strokeWidthDp), point, PointF(point.x, point.y))
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Once the finger has moved more than 6dp from the down point, moved stays true
                // for the rest of the gesture. At a density of 3 that is 18 px.
                if (hypot(event.x - downX, event.y - downY) > 6f * density) moved = true
                when (val mark = current) {
                    is ShapeMark -> mark.end.set(point.x, point.y)
                    is LineMark, is MosaicMark -> currentPath?.lineTo(point.x, point.y)
                }
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                val mark = current
                val path = currentPath
                current = null
                currentPath = null
                when {
                    // Text is placed only on a tap, so a drag with the text tool adds nothing.
                    activeTool == EditorTool.TEXT -> if (!moved) askText(point)
                    // A shape needs a drag, and a tap leaves no shape.
                    mark is ShapeMark -> if (moved) commit(mark)
                    // Line and mosaic marks are committed after a tap as well as after a drag.
                    mark != null -> {
                        // A tap without moving still leaves a dot.
                        if (!moved) path?.lineTo(point.x + 0.1f, point.y)
                        commit(mark)
                    }
                }
                invalidate()
            }
            // A cancelled gesture throws away the mark being drawn without committing it.
            MotionEvent.ACTION_CANCEL -> {
                current = null
                currentPath = null
                invalidate()
            }
        }
        return true
    }

    private fun askText(at: PointF) {
        val input = EditText(context).apply { hint = "输入文字" }
        val color = brushColor
        // Colour and size are captured at the tap, so changing the brush while the dialog is open
        // has no effect on this text. A stroke width of 8 gives 24dp, converted to image pixels.
        val size = imagePx(16f + strokeWidthDp)
        AlertDialog.Builder(context)
            .setTitle("添加文字")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val text = input.text.toString()
                // Blank input commits nothing.
                if (text.isNotBlank()) {
                    commit(TextMark(text, color, size, at))
                    // commit() does not redraw, so the redraw happens here. The touch path redraws
                    // on ACTION_UP instead.
                    invalidate()
                }
            }
            .show()
    }

    private fun commit(mark: Mark) {
        marks.add(mark)
        // A new mark clears the redo history.
        undone.clear()
        historyChanged()
    }

    private fun historyChanged() {
        // The listener only receives whether undo is possible.
        onHistoryChanged?.invoke(canUndo())
    }

    private fun newPath(start: PointF): Path = Path().apply {
        moveTo(start.x, start.y)
        currentPath = this
    }

    private fun strokePaint(color: Int, width: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = width
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * The image scaled down to blocks and back up without filtering; made on first use.
     */
    private fun mosaicShader(): Shader? {
        val source = image ?: return null
        val pixelated = mosaicImage ?: run {
            // Blocks are the longest side divided by 48, but at least 4 px. A 1920×1080 image
            // gives 40 px blocks and a 48×27 intermediate image, which is scaled back up without
            // filtering.
            val block = max(4, max(source.width, source.height) / 48)
            // max(1, …) keeps very small images from scaling to zero pixels.
            val small = Bitmap.createScaledBitmap(source, max(1, source.width / block), max(1, source.height / block), false)
            Bitmap.createScaledBitmap(small, source.width, source.height, false).also { mosaicImage = it }
        }
        return BitmapShader(pixelated, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    }

    /** Converts a size in dp on screen into image pixels at the current fit. */
    private fun imagePx(dp: Float): Float {
        val values = FloatArray(9)
        imageToView.getValues(values)
        // The X scale of the matrix is the fit factor, and falls back to 1 if it is not positive.
        // At a density of 3 and a fit of 0.5, 8dp becomes 8*3/0.5 = 48 image pixels.
        val scale = values[Matrix.MSCALE_X].takeIf { it > 0f } ?: 1f
        return dp * density / scale
    }

    private fun toImage(x: Float, y: Float): PointF {
        val point = floatArrayOf(x, y)
        viewToImage.mapPoints(point)
        return PointF(point[0], point[1])
    }

    private fun fitImage() {
        imageToView.reset()
        val source = image
        if (source != null && width > 0 && height > 0) {
            // The smaller ratio makes the whole image fit. A 4000×3000 image in a 1080×1920 view
            // gives min(0.27, 0.64) = 0.27, and a vertical offset of (1920−810)/2 = 555.
            val fit = minOf(width.toFloat() / source.width, height.toFloat() / source.height)
            imageToView.setScale(fit, fit)
            imageToView.postTranslate((width - source.width * fit) / 2f, (height - source.height * fit) / 2f)
        }
        // Inverting on every call keeps viewToImage in step, including the identity case when
        // there is no image or no size yet.
        imageToView.invert(viewToImage)
    }
}
