package app.chat.ui

import android.widget.Toast
import com.cysara.changliao.ProfileActivity
import kotlinx.coroutines.CoroutineScope

/** Saves the remark of the other user of a direct chat ("编辑联系人" on the chat profile). */
class SaveContactRemarkTask(
    private val activity: ProfileActivity,
    private val userId: Long,
    private val remark: String,
    continuation: Any? = null,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.repository.updateFriendRemark(userId, remark)
            .onSuccess {
                Toast.makeText(activity, "备注已保存", Toast.LENGTH_SHORT).show()
                activity.refreshProfile()
            }
            .onFailure { error ->
                Toast.makeText(activity, error.message ?: "保存失败", Toast.LENGTH_SHORT).show()
            }
    }
}
