/*
 * Opens group member management for the room in the "roomId" extra through a GroupMembersPanel
 * with selectMode off. It closes at once if the id is blank and reloads the panel each time the
 * screen returns.
 */
package com.cysara.changliao

import android.os.Bundle
import base.BaseActivity
import app.data.ChatService
import app.chat.ui.GroupMembersPanel

class GroupManageActivity : BaseActivity() {

    /**
     * Stays null when onCreate finishes early, which is why onResume calls it with ?.
     */
    var presenter: GroupMembersPanel? = null
    var isFirstResume = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val roomId = intent.getStringExtra("roomId") ?: ""
        if (roomId.isBlank()) { finish(); return }
        presenter = GroupMembersPanel(this, ChatService(this), roomId, selectMode = false) { _ -> }
            .also { it.buildLayout() }
    }

    // 首次 onResume 跳过（onCreate 已加载），之后回到本页时刷新
    override fun onResume() {
        super.onResume()
        if (isFirstResume) { isFirstResume = false; return }
        presenter?.resetAndReload()
    }
}
