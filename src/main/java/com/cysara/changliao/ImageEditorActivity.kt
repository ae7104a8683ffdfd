/*
 * Image editing screen that wires each tool button, slider, colour swatch and undo/redo control to
 * listener objects built with this activity, then decodes the image named by the intent at reduced
 * resolution and hands it to ImageEditorView. The editor reports history changes through
 * onHistoryChanged, which drives the undo/redo alpha. selectTool, resetTools and highlightColor
 * change only the editor's active tool and the visibility, alpha and scale of panel views. A
 * missing URI or a failed decode closes the activity.
 */
package com.cysara.changliao

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import base.BaseActivity
import app.chat.ui.BrushColorClickListener
import app.chat.ui.EditorClickListener
import app.chat.ui.EditorSeekCallback
import app.chat.ui.VideoSeekBarListener
import app.chat.ui2.EditorTool
import com.cysara.changliao.ui.ImageEditorView

class ImageEditorActivity : BaseActivity() {
    lateinit var editor: ImageEditorView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_editor)
        editor = findViewById(R.id.editorView)
        // The editor's boolean is passed straight through, so undo and redo always dim in
        // opposition.
        editor.onHistoryChanged = { canUndo -> setUndoRedoEnabled(canUndo) }

        findViewById<View>(R.id.closeButton).setOnClickListener(EditorClickListener(this, 0))
        findViewById<View>(R.id.doneButton).setOnClickListener(EditorClickListener(this, 6))

        findViewById<View>(R.id.arrowTool).setOnClickListener(EditorClickListener(this, 7))
        findViewById<View>(R.id.ellipseTool).setOnClickListener(EditorClickListener(this, 8))
        findViewById<View>(R.id.rectTool).setOnClickListener(EditorClickListener(this, 9))
        findViewById<View>(R.id.textTool).setOnClickListener(EditorClickListener(this, 10))
        findViewById<View>(R.id.lineTool).setOnClickListener(EditorClickListener(this, 1))
        findViewById<View>(R.id.mosaicTool).setOnClickListener(EditorClickListener(this, 2))
        findViewById<View>(R.id.closeToolPanelButton).setOnClickListener(EditorClickListener(this, 3))

        findViewById<SeekBar>(R.id.lineWidthSeek).setOnSeekBarChangeListener(
            VideoSeekBarListener(0, EditorSeekCallback(this, 0))
        )
        findViewById<SeekBar>(R.id.mosaicRadiusSeek).setOnSeekBarChangeListener(
            VideoSeekBarListener(0, EditorSeekCallback(this, 1))
        )

        mapOf(
            R.id.colorRed to Color.rgb(255, 59, 48),
            R.id.colorOrange to Color.rgb(255, 204, 0),
            R.id.colorGreen to Color.rgb(52, 199, 89),
            R.id.colorBlue to Color.rgb(10, 132, 255),
            R.id.colorWhite to Color.WHITE,
        ).forEach { (id, color) ->
            findViewById<View>(id).setOnClickListener(
                BrushColorClickListener(this, color, id)
            )
        }

        findViewById<View>(R.id.undoButton).setOnClickListener(EditorClickListener(this, 4))
        findViewById<View>(R.id.redoButton).setOnClickListener(EditorClickListener(this, 5))
        // Starting state: the red swatch is enlarged, undo is at full alpha and redo is dimmed.
        highlightColor(R.id.colorRed)
        setUndoRedoEnabled(true)

        val source = intent.getStringExtra("source_image_uri")?.let { Uri.parse(it) }
        // Without a source URI there is nothing to edit; finish and return skip decoding, though
        // the listeners above are already attached.
        if (source == null) {
            finish()
            return
        }
        // 先只读取尺寸，再按最长边不超过 4096 计算采样率后解码
        runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            contentResolver.openInputStream(source)?.use {
                BitmapFactory.decodeStream(it, null, bounds)
            }
            // Doubles the sample until the longest edge fits within 4096: for 10000 px, 10000 and
            // 5000 are too big and 2500 at sample 4 stops the loop. If the bounds pass got no
            // stream, outWidth and outHeight keep their default 0 and sample stays 1.
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 4096) sample *= 2
            val options = BitmapFactory.Options().apply {
                inSampleSize = sample
            }
            // A second stream is opened because the bounds pass consumed the first; a null stream
            // or null bitmap reaches error, which routes to onFailure.
            contentResolver.openInputStream(source)?.use {
                BitmapFactory.decodeStream(it, null, options)
            } ?: error("无法读取图片")
        }.onSuccess {
            editor.setImage(it)
        }.onFailure {
            // Any exception in the block, including one from openInputStream, ends here with a
            // toast and closes the editor.
            Toast.makeText(this, "图片打开失败", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Clears the active tool, hides the mosaic radius panel and returns both tool icons to full
     * alpha.
     */
    fun resetTools() {
        editor.setActiveTool(EditorTool.NONE)
        findViewById<View>(R.id.mosaicRadiusGroup).visibility = View.GONE
        findViewById<View>(R.id.lineTool).alpha = 1f
        findViewById<View>(R.id.mosaicTool).alpha = 1f
    }

    /**
     * For MOSAIC the colour row hides, the width group shows, the slider title takes its smear
     * label and the line icon dims to 0.55; any other tool gives the reverse. mosaicRadiusGroup is
     * shown for every tool.
     */
    fun selectTool(tool: EditorTool) {
        editor.setActiveTool(tool)
        findViewById<View>(R.id.mosaicRadiusGroup).visibility = View.VISIBLE
        findViewById<View>(R.id.colorGroup).visibility =
            if (tool == EditorTool.MOSAIC) View.GONE else View.VISIBLE
        findViewById<View>(R.id.lineWidthGroup).visibility =
            if (tool == EditorTool.MOSAIC) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.sliderTitleText).text =
            if (tool == EditorTool.MOSAIC) "涂抹粗细" else "笔触粗细"
        findViewById<View>(R.id.lineTool).alpha = if (tool != EditorTool.MOSAIC) 1f else 0.55f
        findViewById<View>(R.id.mosaicTool).alpha = if (tool == EditorTool.MOSAIC) 1f else 0.55f
    }

    /**
     * Scales the matching swatch to 1.25 and resets the other four to 1; an id outside these five
     * leaves all at normal size.
     */
    fun highlightColor(colorId: Int) {
        intArrayOf(R.id.colorRed, R.id.colorOrange, R.id.colorGreen, R.id.colorBlue, R.id.colorWhite)
            .forEach { id ->
                val view = findViewById<View>(id)
                view.scaleX = if (id == colorId) 1.25f else 1f
                view.scaleY = if (id == colorId) 1.25f else 1f
            }
    }

    /**
     * true gives undo alpha 1 and redo 0.5, false swaps them.
     */
    fun setUndoRedoEnabled(canUndo: Boolean) {
        findViewById<View>(R.id.undoButton).alpha = if (canUndo) 1f else 0.5f
        findViewById<View>(R.id.redoButton).alpha = if (canUndo) 0.5f else 1f
    }
}
