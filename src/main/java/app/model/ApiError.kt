/*
 * Carries error response fields; all may be null, code and message by default.
 */
package app.model

data class ApiError(
    val errcode: String?,
    val error: String?,
    val code: String? = null,
    val message: String? = null
)
