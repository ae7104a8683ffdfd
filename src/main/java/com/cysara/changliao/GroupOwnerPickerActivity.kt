/*
 * Shows the members of the room in the "roomId" extra through a GroupMembersPanel in select mode,
 * and closes at once if the id is blank.
 */
package com.cysara.changliao

import android.os.Bundle
import base.BaseActivity
import app.data.ChatService
import app.chat.ui.GroupMembersPanel

class GroupOwnerPickerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val roomId = intent.getStringExtra("roomId") ?: ""
        if (roomId.isBlank()) { finish(); return }
        GroupMembersPanel(this, ChatService(this), roomId, selectMode = true) { _ -> }.buildLayout()
    }
}
