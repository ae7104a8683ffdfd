/*
 * One page of update events; when fields are left out it is empty, pts is zero and hasMore is
 * false.
 */
package app.model

data class UpdatesPage(
    val events: List<UpdateEvent> = emptyList(),
    val currentPts: Long = 0,
    val hasMore: Boolean = false
)
