/*
 * Holds a group name and the member strings to add.
 */
package app.model

data class CreateGroupRequest(
    val name: String,
    val members: List<String>
)
