/*
 * Builds and fills rows for a group members list, or hosts one footer view, depending on the
 * viewType fixed at construction. All data comes from the owner GroupMembersPanel: the loaded
 * members, the viewer's owner and admin flags, editing, transfer and busy state, and an avatar
 * cache stamp. onCreateViewHolder builds each row in code with numeric child IDs, and
 * onBindViewHolder looks those IDs up to fill the row. Taps go back to the owner's onUserClick.
 */
package app.chat.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui2.ConversationUtils
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation

internal class MemberListAdapter(
    val owner: GroupMembersPanel,
    val viewType: Int,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Member mode shows one row per loaded member; any other viewType shows only the footer.
     */
    override fun getItemCount(): Int = when (viewType) {
        0 -> owner.loadedMembers.size
        else -> 1
    }

    /**
     * Branches on the stored viewType, not the type argument. The shared footerLayout is first
     * detached from any previous parent, because Android throws when a view that still has a
     * parent is added elsewhere.
     */
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder =
        when (viewType) {
            0 -> {
                // Children get fixed IDs 1001 to 1005 so onBindViewHolder can find them without
                // holder fields.
                val row = LinearLayout(owner.activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundColor(Color.WHITE)
                    val rowLayout = LinearLayout(owner.activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(owner.dpToPx(14), owner.dpToPx(10), owner.dpToPx(16), owner.dpToPx(10))
                        // The initial-letter TextView lies under the ImageView, so a loaded
                        // picture covers the letter fallback.
                        addView(FrameLayout(owner.activity).apply {
                            addView(TextView(owner.activity).apply {
                                id = 1004
                                gravity = Gravity.CENTER
                                textSize = 19f
                                setTextColor(Color.WHITE)
                            }, FrameLayout.LayoutParams(-1, -1))
                            addView(ImageView(owner.activity).apply {
                                id = 1003
                                scaleType = ImageView.ScaleType.CENTER_CROP
                            }, FrameLayout.LayoutParams(-1, -1))
                        }, LinearLayout.LayoutParams(owner.dpToPx(42), owner.dpToPx(42)))
                        addView(LinearLayout(owner.activity).apply {
                            orientation = LinearLayout.VERTICAL
                            setPadding(owner.dpToPx(14), 0, owner.dpToPx(8), 0)
                            addView(TextView(owner.activity).apply {
                                id = 1001
                                textSize = 16f
                                setTextColor(Color.rgb(45, 45, 45))
                                maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                            })
                            addView(TextView(owner.activity).apply {
                                id = 1002
                                textSize = 12f
                                maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                                setPadding(0, owner.dpToPx(3), 0, 0)
                            })
                        }, LinearLayout.LayoutParams(0, -2, 1f))
                        addView(TextView(owner.activity).apply {
                            id = 1005
                            textSize = 12f
                            setTextColor(Color.GRAY)
                        })
                    }
                    addView(rowLayout)
                    // The divider is inset 70dp, which is 14dp row padding plus the 42dp avatar
                    // plus 14dp text padding, so it starts under the text column.
                    addView(View(owner.activity).apply {
                        setBackgroundColor(Color.rgb(240, 240, 240))
                    }, LinearLayout.LayoutParams(-1, owner.dpToPx(1)).apply { leftMargin = owner.dpToPx(70) })
                }
                MemberViewHolder(owner, row)
            }
            else -> owner.footerLayout.also { (it.parent as? ViewGroup)?.removeView(it) }.let(::FooterViewHolder)
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
        when (viewType) {
            0 -> {
                holder as MemberViewHolder
                val user = owner.loadedMembers[index]
                // A null or blank displayName falls back to username.
                val display = user.displayName?.takeIf { it.isNotBlank() } ?: user.username
                // A null mutedUntil counts as 0, so the member is muted only while that
                // epoch-millis time is in the future.
                val muted = (user.mutedUntil ?: 0L) > System.currentTimeMillis()
                val root = holder.itemView
                val panel = holder.owner
                root.findViewById<TextView>(1001).text = display
                root.findViewById<TextView>(1002).apply {
                    text = when {
                        user.accountCancelled -> ""
                        muted -> ""
                        else -> "@${user.username}"
                    }
                    setTextColor(if (muted) Color.rgb(216, 100, 72) else Color.rgb(155, 155, 155))
                }
                // True when the viewer is neither owner nor admin, when the member is the owner,
                // when a non-owner viewer looks at an admin, or when the row is the viewer's own
                // account by case-insensitive username. In editing mode these rows get a separate
                // label.
                val canAct = (!panel.isOwner && !panel.isAdmin) || user.role == "OWNER"
                    || (!panel.isOwner && user.role == "ADMIN")
                    || user.username.equals(panel.repository.sessionStore.currentUsername(), ignoreCase = true)
                root.findViewById<TextView>(1005).text = when {
                    panel.isTransfer && user.role != "OWNER" -> ""
                    panel.editing && !canAct -> ""
                    user.role == "OWNER" -> ""
                    user.role == "ADMIN" -> ""
                    else -> ""
                }
                val avatar = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(panel.activity.getColor(ConversationUtils.avatarResId(user.username)))
                }
                root.findViewById<TextView>(1004).apply {
                    // Shows the first character uppercased, or "?" when the display name is empty.
                    text = display.firstOrNull()?.toString()?.uppercase() ?: "?"
                    background = avatar
                }
                // A blank value becomes null, and http(s) URLs pass through unchanged. Anything
                // else is treated as a path on ApiConfig.baseUrl, with slashes trimmed on both
                // sides, so "/a.png" and "a.png" both end up with exactly one slash after the
                // base.
                val avatarUrl = user.avatarUrl?.trim()?.takeIf { it.isNotBlank() }?.let {
                    if (it.startsWith("http://") || it.startsWith("https://")) it
                    else "${app.api.ApiConfig.baseUrl.trimEnd('/')}/${it.trimStart('/')}"
                }
                val avatarView = root.findViewById<ImageView>(1003)
                val imageLoader = Coil.imageLoader(avatarView.context)
                val requestBuilder = ImageRequest.Builder(avatarView.context)
                requestBuilder.data(avatarUrl)
                requestBuilder.target(avatarView)
                // The key includes avatarCacheStamp, so a new stamp makes every row miss the
                // memory cache. With the disk cache disabled and a no-cache header, the image is
                // then fetched again.
                requestBuilder.memoryCacheKey("member-avatar:$avatarUrl:${panel.avatarCacheStamp}")
                requestBuilder.diskCachePolicy(CachePolicy.DISABLED)
                requestBuilder.addHeader("Cache-Control", "no-cache")
                requestBuilder.size(panel.dpToPx(42), panel.dpToPx(42))
                requestBuilder.transformations(CircleCropTransformation())
                requestBuilder.listener(androidx.media3.common.DefaultCallbacks())
                imageLoader.enqueue(requestBuilder.build())
                // The row is disabled while the panel is busy, so the click listener below does
                // not fire.
                root.isEnabled = !panel.busy
                root.setOnClickListener { panel.onUserClick(user) }
                root.contentDescription = display + (if (muted) "" else "") +
                    if (user.role == "OWNER") "" else if (user.role == "ADMIN") "" else ""
                // Rows are created without parent layout params, so full width and wrap-content
                // height are set here.
                root.layoutParams = RecyclerView.LayoutParams(-1, -2)
            }
            else -> Unit
        }
    }
}
