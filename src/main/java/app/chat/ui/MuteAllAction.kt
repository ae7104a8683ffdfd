/*
 * Disables the panel's mute-all button, awaits setAllMuted, and on success keeps the new state in
 * the button's tag, relabels it, shows a toast and calls onChanged.
 */
package app.chat.ui

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

/** Turns mute-all on or off for the group, then updates the mute-all button. */
class MuteAllAction(
    private val controller: GroupMembersPanel,
    private val muted: Boolean,
    continuation: Any? = null,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val button = controller.muteAllButton
        // Blocks taps on this button while the request runs.
        button.isEnabled = false
        controller.repository.setAllMuted(controller.roomId, muted)
            .onSuccess {
                // On failure the tag and label keep their old state.
                button.tag = muted
                button.text = if (muted) "取消全员禁言" else "开启全员禁言"
                Toast.makeText(controller.activity, if (muted) "已开启全员禁言" else "已取消全员禁言", Toast.LENGTH_SHORT).show()
                controller.onChanged()
            }
            .onFailure { error ->
                Toast.makeText(controller.activity, error.message ?: "操作失败", Toast.LENGTH_SHORT).show()
            }
        // Re-enabled after either outcome.
        button.isEnabled = true
    }
}
