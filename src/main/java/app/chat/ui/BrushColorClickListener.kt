/*
 * Click handler that sets the image editor's brush to its fixed color, then highlights the swatch
 * at its index.
 */
package app.chat.ui

import android.view.View
import com.cysara.changliao.ImageEditorActivity

class BrushColorClickListener(
    private val activity: ImageEditorActivity,
    private val color: Int,
    private val index: Int,
) : View.OnClickListener {

    override fun onClick(v: View) {
        activity.editor.setBrushColor(color)
        activity.highlightColor(index)
    }
}
