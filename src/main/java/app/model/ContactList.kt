package app.model

import androidx.annotation.ColorRes

/**
 * Rows of the simple contact, group and meeting lists.
 */
object ContactList {
    /**
     * avatarColor is a colour resource for the initial's circle.
     */
    data class ContactItem(
        val id: String,
        val name: String,
        val subtitle: String,
        @ColorRes val avatarColor: Int,
        val isGroup: Boolean = false,
        val avatarUrl: String? = null,
        val accountCancelled: Boolean = false
    )
}
