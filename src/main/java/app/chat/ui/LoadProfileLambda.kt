/*
 * Loads the room profile for the activity's roomId through the activity's repository. On success
 * it fills the ProfileActivity: it stores the profile as the group, refreshes admin controls, and
 * sets name, status, invite, admin and action rows, media counts, peer user id and avatar. On
 * failure it shows the error message in a short toast. All state it reads and writes lives on the
 * activity passed in.
 */
package app.chat.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.cysara.changliao.ProfileActivity
import com.cysara.changliao.R
import app.api.ApiConfig
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.CoroutineScope

class LoadProfileLambda(
    private val activity: ProfileActivity,
    continuation: Any? = null,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val repository = this.activity.repository
        val result = repository.getRoomProfile(this.activity.roomId, true)

        if (result.isSuccess) {
            // getOrThrow cannot throw here because isSuccess was checked first.
            val profile = result.getOrThrow()

            this.activity.group = profile
            this.activity.refreshAdminControls()

            // A null title becomes an empty string before it is shown.
            val name = profile.title ?: ""
            this.activity.showName(name.ifBlank { "" })

            this.activity.profileStatus.text = if (profile.direct) {
                if (profile.members.any { it.accountCancelled }) "" else ""
            } else {
                ProfileActivity.formatMemberSummary(profile)
            }

            // The invite row appears only in group rooms whose invitePolicy is anything other than
            // exactly "FORBIDDEN".
            val showInvite = !profile.direct && profile.invitePolicy != "FORBIDDEN"
            this.activity.inviteRow.visibility = if (showInvite) View.VISIBLE else View.GONE

            // The role match is exact and case-sensitive, so only "OWNER" or "ADMIN" counts as
            // admin.
            val admin = profile.currentUserRole == "OWNER" || profile.currentUserRole == "ADMIN"
            this.activity.adminRow.visibility =
                if (!profile.direct && admin) View.VISIBLE else View.GONE

            this.activity.findViewById<View>(R.id.actionRow)
                .visibility = if (!profile.direct) View.VISIBLE else View.GONE

            this.activity.findViewById<View>(R.id.actionDivider)
                .visibility = if (!profile.direct) View.VISIBLE else View.GONE

            // When mediaSummary is null, the four count views keep whatever text they had before.
            profile.mediaSummary?.let {
                this.activity.findViewById<TextView>(R.id.imageSummaryView).text = it.images.toString()
                this.activity.findViewById<TextView>(R.id.videoSummaryView).text = it.videos.toString()
                this.activity.findViewById<TextView>(R.id.fileSummaryView).text = it.files.toString()
                this.activity.findViewById<TextView>(R.id.audioSummaryView).text = it.audio.toString()
            }

            // 私聊时记录对方（非当前用户）的 userId
            if (profile.direct) {
                // A missing or non-numeric current id becomes null. Then the first member with any
                // non-null userId is taken as the peer.
                val currentUserId = repository.getCurrentUserId()?.toLongOrNull()
                this.activity.peerUserId =
                    profile.members.firstOrNull { it.userId != null && it.userId != currentUserId }?.userId
            }

            val avatar = profile.avatarUrl
            // A blank avatar URL counts as absent, which hides the avatar view.
            val url = if (avatar.isNullOrBlank()) null else avatar

            this.activity.findViewById<ImageView>(R.id.avatarPicture).apply {
                visibility = if (url != null) View.VISIBLE else View.GONE
                if (url != null) {
                    val baseUrl = ApiConfig.baseUrl
                    // A relative path loses its leading slash and is appended to the base
                    // unchanged.
                    val fullUrl = if (url.startsWith("http")) url else
                        baseUrl + url.trimStart('/')
                    val imageLoaderProvider = Coil.imageLoader(context)
                    val imageRequestBuilder = ImageRequest.Builder(context)
                    imageRequestBuilder.target(this)
                    imageRequestBuilder.data(fullUrl)
                    val request = imageRequestBuilder.build()
                    imageLoaderProvider.enqueue(request)
                }
            }
        }

        // A Result is either success or failure, so exactly one of the two blocks runs.
        if (result.isFailure) {
            // A failed Result always carries an exception, so this holds; its message may still be
            // null.
            val exception = requireNotNull(result.exceptionOrNull())
            Toast.makeText(
                this.activity,
                exception.message,
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
