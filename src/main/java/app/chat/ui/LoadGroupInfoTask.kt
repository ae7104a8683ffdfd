package app.chat.ui

import android.widget.Toast

/** 加载群资料并刷新成员面板；转让群主模式下非群主直接退出。 */
suspend fun loadGroupInfo(panel: GroupMembersPanel) {
    val result = panel.repository.getRoomProfile(panel.roomId, false)
    // Only OWNER sets isOwner, and ADMIN sets isAdmin. Mute-all is enabled for both roles,
    // and its tag holds the current allMuted state.
    result.onSuccess { group ->
        panel.isOwner = group.currentUserRole == "OWNER"; panel.isAdmin = group.currentUserRole == "ADMIN"; panel.joinPolicy = group.invitePolicy; panel.roomTitle = group.title?.takeIf { it.isNotBlank() } ?: "群成员"; panel.titleText.text = if (panel.isTransfer) "选择新群主" else panel.roomTitle; panel.statusText.text = "${group.memberCount} 位成员"; panel.refreshControls(); panel.muteAllButton.isEnabled = panel.isOwner || group.currentUserRole == "ADMIN"; panel.muteAllButton.tag = group.allMuted; panel.muteAllButton.text = if (group.allMuted) "取消全员禁言" else "开启全员禁言"; panel.headerAdapter.refresh(); if (panel.isTransfer && !panel.isOwner) {
            // Transfer mode requires the owner, so anyone else leaves after the header has
            // refreshed.
            Toast.makeText(panel.activity, "仅群主可以转让群主", Toast.LENGTH_SHORT).show(); panel.activity.finish()
        }
    }
    result.onFailure { Toast.makeText(panel.activity, it.message ?: "群资料加载失败，请返回重试", Toast.LENGTH_SHORT).show() }
}
