/*
 * Reads the picked image on the IO dispatcher, sends it as a multipart part named "avatar", then
 * chains the upload and the profile update into one Result. The local profile and the screen
 * change only when both steps succeed; every other outcome ends in a toast.
 */
package screens

import android.net.Uri
import android.widget.Toast
import app.core.LayoutHelper
import com.cysara.changliao.AccountCenterActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The image picked in the account center becomes the avatar: it is uploaded, then the profile is
 * saved with the new avatar URL (PUT api/auth/me) and shown.
 */
class PickedImageUploadTask(
    val activity: AccountCenterActivity,
    val uri: Uri,
    continuation: Any?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val repository = activity.repository
        val mimeType = activity.contentResolver.getType(uri) ?: "image/jpeg"
        val bytes = withContext(Dispatchers.IO) {
            // An exception or a null stream becomes null, so unreadable and empty files both stop
            // at the toast below and nothing is sent.
            runCatching { activity.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        }
        if (bytes == null || bytes.isEmpty()) {
            Toast.makeText(activity, "无法读取所选图片", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(activity, "正在上传头像…", Toast.LENGTH_SHORT).show()
        val part = LayoutHelper.createPart("avatar", bytes.toRequestBody(mimeType.toMediaTypeOrNull()))
        val profile = activity.userProfile
        // A blank display name falls back to the username, and a null profile falls back to an
        // empty string.
        val nickname = profile?.displayName?.takeIf { it.isNotBlank() } ?: profile?.username.orEmpty()
        // If updateProfile fails, getOrThrow turns the whole result into a failure, so the
        // uploaded URL is not applied locally.
        val result = repository.uploadImage(part).mapCatching { uploaded ->
            repository.updateProfile(nickname, uploaded.url).getOrThrow()
            uploaded.url
        }
        result.onSuccess { url ->
            activity.userProfile = activity.userProfile?.copy(avatarUrl = url)
            activity.showProfile()
            Toast.makeText(activity, "头像已更新", Toast.LENGTH_SHORT).show()
        }.onFailure { error ->
            Toast.makeText(activity, error.message ?: "头像上传失败", Toast.LENGTH_SHORT).show()
        }
    }
}
