/*
 * Shows the profile screen for one chat room from R.layout.activity_profile. onCreate reads
 * room_id from the intent and finishes at once when it is blank. Otherwise it binds the views,
 * wires each menu row to a ProfileMenuClickListener with its own code, and launches the profile
 * and room loads in lifecycleScope. The state in group and saving is turned into the invite-policy
 * row by refreshAdminControls. applyNotification updates the label and starts a save, and onResume
 * reloads the profile.
 */
package com.cysara.changliao

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.chat.ui.InviteDialog
import app.chat.ui.LoadProfileLambda
import app.chat.ui.LoadRoomLambda
import app.chat.ui.ProfileMenuClickListener
import app.chat.ui.SaveNotificationLambda
import app.data.ChatService
import app.model.RoomProfile
import com.google.android.material.materialswitch.MaterialSwitch
import base.BaseActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale

class ProfileActivity : BaseActivity() {
    companion object {
        @JvmStatic
        fun applyNotification(activity: ProfileActivity, enabled: Boolean) {
            // The label is set from the enabled flag before SaveNotificationLambda is launched, so
            // it shows the new value before the save has finished.
            activity.notificationState.text = activity.getString(
                if (enabled) R.string.notification_enabled else R.string.notification_disabled
            )
            activity.lifecycleScope.launch(block = SaveNotificationLambda(activity, enabled, null))
        }

        @JvmStatic
        fun formatMemberSummary(group: RoomProfile): String {
            // A null or blank groupId adds nothing. With memberCount 12 and groupId "abc" the
            // result is "12 位成员 · 群 ID：abc", and with groupId null it is "12 位成员".
            val groupId = group.groupId?.takeIf { it.isNotBlank() }
                ?.let { " · 群 ID：$it" }
                .orEmpty()
            return "${group.memberCount} 位成员$groupId"
        }
    }

    lateinit var repository: ChatService
    lateinit var roomId: String
    lateinit var profileName: TextView
    lateinit var profileStatus: TextView
    lateinit var heroAvatar: TextView
    lateinit var inviteRow: View
    lateinit var adminRow: View
    lateinit var notificationSwitch: MaterialSwitch
    lateinit var notificationState: TextView
    var saving = false
    /**
     * inviteValues and inviteLabels are parallel: the label for each policy value sits at the same
     * index.
     */
    val inviteValues = arrayOf("APPROVAL", "OPEN", "FORBIDDEN")
    val inviteLabels = arrayOf("需管理员审批", "无需审批", "禁止入群")
    var group: RoomProfile? = null
    var inviteDialog: InviteDialog? = null
    var peerUserId: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        repository = ChatService(this)
        // A missing extra becomes an empty string, so a missing or blank room_id closes the screen
        // before any view is bound.
        roomId = intent.getStringExtra("room_id").orEmpty()
        if (roomId.isBlank()) {
            finish()
            return
        }
        profileName = findViewById(R.id.profile_name)
        profileStatus = findViewById(R.id.profile_subtitle)
        heroAvatar = findViewById(R.id.profile_avatar)
        inviteRow = findViewById(R.id.invite_row)
        adminRow = findViewById(R.id.admin_row)
        val initialTitle = intent.getStringExtra("title").orEmpty()
        // Shows the intent title until the profile loads, with a fixed fallback when that title is
        // blank.
        showName(initialTitle.ifBlank { "聊天资料" })
        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<View>(R.id.close_button).setOnClickListener(ProfileMenuClickListener(this, 1))
        findViewById<View>(R.id.members_row).setOnClickListener(ProfileMenuClickListener(this, 2))
        inviteRow.setOnClickListener(ProfileMenuClickListener(this, 3))
        adminRow.setOnClickListener(ProfileMenuClickListener(this, 4))
        findViewById<View>(R.id.invite_policy_row).setOnClickListener(ProfileMenuClickListener(this, 5))
        notificationSwitch = findViewById(R.id.notification_switch)
        notificationState = findViewById(R.id.notification_state)
        // On first start, both this call and the following onResume call refreshProfile, so two
        // profile loads are launched.
        refreshProfile()
        lifecycleScope.launch(block = LoadRoomLambda(this, null))
        findViewById<View>(R.id.images_row).setOnClickListener(ProfileMenuClickListener(this, 6))
        findViewById<View>(R.id.files_row).setOnClickListener(ProfileMenuClickListener(this, 8))
        findViewById<View>(R.id.videos_row).setOnClickListener(ProfileMenuClickListener(this, 7))
        findViewById<View>(R.id.notices_row).setOnClickListener(ProfileMenuClickListener(this, 9))
    }

    override fun onResume() {
        super.onResume()
        // Skips the reload unless `onCreate` reached the point of creating the repository.
        if (::repository.isInitialized) refreshProfile()
    }

    /**
     * Returns the Job so a caller can wait for the load or cancel it.
     */
    fun refreshProfile(): Job = lifecycleScope.launch(block = LoadProfileLambda(this, null))

    fun openMedia(type: String, title: String) {
        // Uses the name currently shown, which is still the intent title or the fallback if the
        // profile has not loaded yet.
        val roomTitle = profileName.text.toString()
        startActivity(
            Intent(this, RoomMediaActivity::class.java)
                .putExtra("room_id", roomId)
                .putExtra("media_type", type)
                .putExtra("title", title)
                .putExtra("room_title", roomTitle)
        )
    }

    fun refreshAdminControls() {
        val currentGroup = group ?: return
        // Only the OWNER and ADMIN roles can change the invite policy. Any other role, or a null
        // role, gets the read-only state.
        val canManage = currentGroup.currentUserRole in setOf("OWNER", "ADMIN")
        val policyRow = findViewById<View>(R.id.invite_policy_row)
        // Direct chats hide the policy row completely.
        policyRow.visibility = if (currentGroup.direct) View.GONE else View.VISIBLE
        policyRow.isEnabled = canManage && !saving
        policyRow.isClickable = canManage && !saving
        // indexOf gives -1 for a null or unknown policy, which is raised to 0. So "OPEN" picks
        // index 1, and an unrecognised value shows the APPROVAL label.
        val selected = inviteValues.indexOf(currentGroup.invitePolicy).coerceAtLeast(0)
        findViewById<TextView>(R.id.invite_policy_state).text = if (saving) "保存中…" else inviteLabels[selected]
        findViewById<TextView>(R.id.invite_policy_hint).text = if (canManage) "对所有成员生效" else "由群主或管理员设置"
        findViewById<View>(R.id.invite_policy_arrow).visibility = if (canManage) View.VISIBLE else View.GONE
    }

    fun showName(name: String) {
        profileName.text = name
        // Uses the first character uppercased with Locale.ROOT, so "alice" gives "A" and an empty
        // name gives "?".
        heroAvatar.text = name.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?"
    }

}
