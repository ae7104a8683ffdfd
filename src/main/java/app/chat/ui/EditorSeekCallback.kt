package app.chat.ui

import com.cysara.changliao.ImageEditorActivity

/**
 * Slider values of the image editor: kind 0 sets the brush width, 1 the mosaic radius (both dp).
 */
class EditorSeekCallback(
    private val activity: ImageEditorActivity,
    private val kind: Int,
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        if (kind == 0) {
            activity.editor.setStrokeWidth(progress)
        } else {
            activity.editor.setMosaicRadius(progress)
        }
    }
}
