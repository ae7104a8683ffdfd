/*
 * Reads the trimmed remark from the dialog, saves it for activity.userId, and on success pushes it
 * into the contact list and the repository's user cache before renaming the card's title.
 */
package app.chat.ui

import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.cysara.changliao.ContactManager
import com.cysara.changliao.R
import com.cysara.changliao.UserDetailActivity
import com.cysara.changliao.UserInfo
import kotlinx.coroutines.CoroutineScope

/** Saves the remark typed in the user card's dialog and shows it as the name. */
class SaveRemarkTask(
    private val activity: UserDetailActivity,
    private val input: EditText,
    continuation: Any? = null,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val remark = input.text.toString().trim()
        val profile = activity.profile
        activity.repository.updateFriendRemark(activity.userId, remark)
            .onSuccess {
                // One UserInfo built from the card's profile feeds both the contact update and the
                // cache, so both get the same fields.
                val info = UserInfo(activity.userId, profile.userName, profile.publicId, profile.avatar, profile.displayName)
                ContactManager.updateContactFromDetail(activity, activity.userId, info, remark, null)
                activity.repository.cacheUser(info, remark, null)
                // A blank remark falls back to the display name, then the user name: remark ""
                // with displayName null shows userName.
                activity.findViewById<TextView>(R.id.detail_name).text = remark.ifBlank { profile.displayName ?: profile.userName }
                Toast.makeText(activity, "备注已保存", Toast.LENGTH_SHORT).show()
            }
            .onFailure { Toast.makeText(activity, it.message ?: "保存失败", Toast.LENGTH_SHORT).show() }
    }
}
