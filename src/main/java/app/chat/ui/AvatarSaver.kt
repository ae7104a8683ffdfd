/*
 * Saves the profile avatar by running a save task on the IO dispatcher with the shown profile
 * name, then toasts either success or the failure's message.
 */
package app.chat.ui

import android.widget.Toast
import com.cysara.changliao.ProfileActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AvatarSaver(
    private val activity: ProfileActivity
) {

    suspend operator fun invoke() {
        // The name is read from the view before the work moves to the IO thread.
        val displayName = activity.profileName.text.toString()
        val result = withContext(Dispatchers.IO) {
            AvatarSaveTask(
                activity = activity,
                displayName = displayName
            )()
        }
        result.onSuccess {
            Toast.makeText(activity, "头像已保存到相册", Toast.LENGTH_SHORT).show()
        }
        result.onFailure { error ->
            Toast.makeText(activity, error.message ?: "保存失败", Toast.LENGTH_SHORT).show()
        }
    }
}
