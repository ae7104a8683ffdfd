package app.chat.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import app.util.FileCacheUtils
import com.cysara.changliao.ProfileActivity
import com.cysara.changliao.R
import java.util.Locale

/**
 * Saves the profile's avatar to the gallery. Without an avatar picture the avatar shown is the
 * first letter of [displayName] on a circle, and that is drawn and saved as PNG. Runs on the
 * calling thread (AvatarSaver calls it on IO).
 */
class AvatarSaveTask(
    private val activity: ProfileActivity,
    private val displayName: String,
) {
    suspend operator fun invoke(): Result<Unit> = runCatching {
        val avatarUrl = activity.group?.avatarUrl?.takeIf { it.isNotBlank() }
        if (avatarUrl != null) {
            ImageSaver.saveImageBlocking(activity, FileCacheUtils.resolveUrl(avatarUrl))
        } else {
            val avatar = drawInitialAvatar()
            GalleryWriter.insert(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/png", "png") {
                avatar.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            avatar.recycle()
        }
    }

    private fun drawInitialAvatar(): Bitmap {
        val size = 512
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(activity, R.color.app_primary) }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, circle)
        val letter = displayName.trim().firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?"
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            textSize = size * 0.45f
            textAlign = Paint.Align.CENTER
        }
        val baseline = size / 2f - (text.descent() + text.ascent()) / 2f
        canvas.drawText(letter, size / 2f, baseline, text)
        return bitmap
    }
}
