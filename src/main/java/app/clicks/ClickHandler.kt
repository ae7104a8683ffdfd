package app.clicks

import android.content.Intent
import android.text.Editable
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.S0_2
import androidx.media3.common.f0_2
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui2.AttachmentList
import com.cysara.changliao.FriendRequestsActivity
import com.cysara.changliao.GlobalSearchActivity
import com.cysara.changliao.LoginActivity
import com.cysara.changliao.MeetingListActivity
import com.cysara.changliao.MentionPickerActivity
import com.cysara.changliao.MyGroupsActivity
import com.cysara.changliao.MyQrActivity
import com.cysara.changliao.PointsAddressActivity
import com.cysara.changliao.PointsCheckoutActivity
import com.cysara.changliao.QrScanActivity
import com.cysara.changliao.R
import com.cysara.changliao.RegisterActivity
import com.cysara.changliao.UserSearchActivity
import com.cysara.changliao.WebViewActivity
import com.tougee.recorderview.SlidePanelView
import fields.ClearTextDelegate
import fields.DropdownDelegate
import fields.PasswordToggleDelegate
import g2.B_2
import kotlin.jvm.functions.Function0
import recorder.RecordSlideCallback
import screens.SimpleActivity

/**
 * One listener class serves many views. kind selects both the action and the type target must
 * have, so a mismatched pair throws ClassCastException on click.
 */
class ClickHandler(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
) : View.OnClickListener {

    override fun onClick(view: View) {
        val target = this.target
        when (kind) {
            0 -> {
                val controls = target as PlayerControlsView
                controls.updateFullscreen(!controls.fullscreen)
            }
            1 -> {
                val controls = (target as TrackAdapter).controls
                val player: f0_2? = controls.player
                // Nothing changes unless the player exists and O(29) returns true.
                if (player != null && player.O(29)) {
                    val parameters: S0_2 = controls.player.f0()
                    controls.player.R(parameters.a().b(1).j(1, false).a())
                    val label = controls.resources.getString(R.string.subtitle_off)
                    // Slot 1 of the settings descriptions shows the subtitle state.
                    controls.settingsAdapter.descriptions[1] = label
                    controls.settingsWindow.dismiss()
                }
            }
            2 -> {
                val holder = target as SettingViewHolder
                val bindingAdapter: B_2? = holder.s
                // Stays -1 when the holder has no binding adapter, is detached, or has no adapter
                // position. That falls through to dismissing the settings window.
                var position = -1
                if (bindingAdapter != null) {
                    val recyclerView: RecyclerView? = holder.r
                    if (recyclerView != null) {
                        val adapter = recyclerView.adapter
                        if (adapter != null) {
                            val adapterPosition = holder.r.K(holder)
                            if (adapterPosition != -1) {
                                position = adapter.b(holder.s, holder, adapterPosition)
                            }
                        }
                    }
                }
                val controls = holder.controls
                val anchor = controls.anchorView
                // Row 0 opens the options list and row 1 the tracks list. Any other row, including
                // -1, closes the settings.
                if (position == 0) {
                    controls.showPopup(controls.optionsAdapter, anchor)
                } else if (position == 1) {
                    controls.showPopup(controls.tracksAdapter, anchor)
                } else {
                    controls.settingsWindow.dismiss()
                }
            }
            3 -> {
                val controls = (target as TrackAdapter).controls
                val player: f0_2? = controls.player
                if (player != null && player.O(29)) {
                    val parameters: S0_2 = controls.player.f0()
                    // Same guard as kind 1, but no description text is updated here.
                    controls.player.R(parameters.a().b(3).e().g().i().a())
                    controls.settingsWindow.dismiss()
                }
            }
            4 -> {
                val controller = target as HoldAnimationController
                // All animations are reset first. Only the two listed ids then start an animator;
                // any other id only resets.
                controller.resetAnimations()
                if (view.id == R.id.on_hold_block) {
                    controller.holdBlockAnimator.start()
                } else if (view.id == R.id.on_hold) {
                    controller.holdAnimator.start()
                }
            }
            5 -> (target as FriendRequestsActivity).finish()
            6 -> (target as GlobalSearchActivity).finish()
            7 -> (target as MeetingListActivity).finish()
            8 -> (target as MentionPickerActivity).finish()
            9 -> (target as MyGroupsActivity).finish()
            10 -> (target as MyQrActivity).finish()
            11 -> {
                val activity = target as PointsCheckoutActivity
                // Opening the address page is blocked while a submit is in progress.
                if (!activity.isSubmitting) {
                    activity.startActivity(Intent(activity, PointsAddressActivity::class.java))
                }
            }
            12 -> (target as SimpleActivity).finish()
            // Runs an arbitrary lambda as the click action.
            13 -> (target as Function0<*>).invoke()
            14 -> {
                val activity = target as QrScanActivity
                // The flag is set before the picker launches, filtered to any image MIME type.
                activity.isPickingImage = true
                activity.imagePickerLauncher.a("image/*")
            }
            15 -> {
                val activity = target as RegisterActivity
                val intent = Intent(activity, LoginActivity::class.java)
                // 268468224 = 0x10000000 + 0x8000, which is FLAG_ACTIVITY_NEW_TASK |
                // FLAG_ACTIVITY_CLEAR_TASK.
                intent.setFlags(268468224)
                activity.startActivity(intent)
                // Also finishes the activities below this one that share its affinity.
                activity.finishAffinity()
            }
            16 -> (target as UserSearchActivity).finish()
            17 -> (target as WebViewActivity).finish()
            18 -> (target as AttachmentList).onItemClick.invoke()
            19 -> {
                val delegate = target as ClearTextDelegate
                val editText: EditText? = delegate.editText
                if (editText != null) {
                    val text: Editable? = editText.text
                    // Focus moves to the field only when the clicked view holds it.
                    if (view.hasFocus()) {
                        delegate.editText.requestFocus()
                    }
                    // If text is null, clearing is skipped but the icon state is still refreshed.
                    text?.clear()
                    delegate.refreshIconState()
                }
            }
            20 -> (target as DropdownDelegate).toggleDropdown()
            21 -> {
                val delegate = target as PasswordToggleDelegate
                val editText: TextView? = delegate.editText
                if (editText != null) {
                    // Saved before the transformation is swapped and restored afterwards. A
                    // negative value means there is no selection, and it is not restored.
                    val selectionEnd = editText.selectionEnd
                    val current: TextView? = delegate.editText
                    // A password mask is removed; any other transformation, or none, is replaced
                    // by the mask.
                    if (current != null && current.transformationMethod is PasswordTransformationMethod) {
                        delegate.editText.transformationMethod = null
                    } else {
                        delegate.editText.transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                    if (selectionEnd >= 0) {
                        delegate.editText.setSelection(selectionEnd)
                    }
                    delegate.refreshIconState()
                }
            }
            else -> {
                val slidePanelView = target as SlidePanelView
                val callback = slidePanelView.callback
                // Without a callback the click does nothing. A callback of any type other than
                // RecordSlideCallback throws.
                if (callback != null) {
                    (callback as RecordSlideCallback).recordView.stopRecording(true)
                }
            }
        }
    }
}
