/*
 * Maps each image-editor button, by kind, to a tool choice, an undo or redo on the editor, or
 * closing the screen. Each instance handles one button. Done exports the edited bitmap, writes it
 * on the IO dispatcher, then sets the result and finishes back on the main thread.
 */
package app.chat.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.chat.ui2.EditorTool
import com.cysara.changliao.ImageEditorActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Buttons of the image editor. 0 cancel, 1 brush, 2 mosaic, 3 close the tool panel, 4 undo, 5 redo,
 * 6 done (the edited image is written to cacheDir/edited as JPEG and returned as the result's data
 * Uri and "edited_image_uri" extra), 7 arrow, 8 ellipse, 9 rectangle, 10 text.
 */
class EditorClickListener(
    private val activity: ImageEditorActivity,
    private val kind: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                activity.setResult(Activity.RESULT_CANCELED)
                activity.finish()
            }
            1 -> activity.selectTool(EditorTool.LINE)
            2 -> activity.selectTool(EditorTool.MOSAIC)
            3 -> activity.resetTools()
            4 -> {
                activity.editor.undo()
                // After each undo or redo, the buttons' enabled state is refreshed from the
                // editor.
                activity.setUndoRedoEnabled(activity.editor.canUndo())
            }
            5 -> {
                activity.editor.redo()
                activity.setUndoRedoEnabled(activity.editor.canUndo())
            }
            6 -> saveAndFinish(view)
            7 -> activity.selectTool(EditorTool.ARROW)
            8 -> activity.selectTool(EditorTool.ELLIPSE)
            9 -> activity.selectTool(EditorTool.RECT)
            else -> activity.selectTool(EditorTool.TEXT)
        }
    }

    private fun saveAndFinish(view: View) {
        val edited = activity.editor.export()
        // With nothing to export, the screen closes without a result, which the caller receives as
        // RESULT_CANCELED.
        if (edited == null) {
            activity.finish()
            return
        }
        // The button stays disabled while the write runs, so a second tap cannot start another
        // save. It is enabled again only on failure.
        view.isEnabled = false
        activity.lifecycleScope.launch {
            val saved = withContext(Dispatchers.IO) {
                runCatching {
                    val dir = File(activity.cacheDir, "edited").apply { mkdirs() }
                    val file = File(dir, "IM-${System.currentTimeMillis()}.jpg")
                    // Quality is 92 of 100. use closes the stream even if compress throws, and
                    // runCatching turns any error into the failure branch.
                    file.outputStream().use { edited.compress(Bitmap.CompressFormat.JPEG, 92, it) }
                    edited.recycle()
                    file
                }
            }
            saved.onSuccess { file ->
                val uri = Uri.fromFile(file)
                // The result carries a file Uri into the app's cache, both as data and as a string
                // extra.
                activity.setResult(Activity.RESULT_OK, Intent().setData(uri).putExtra("edited_image_uri", uri.toString()))
                activity.finish()
            }.onFailure {
                view.isEnabled = true
                Toast.makeText(activity, "图片保存失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
