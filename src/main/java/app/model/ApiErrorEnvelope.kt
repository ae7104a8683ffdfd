/*
 * Wraps an optional error; the field is null when no error was supplied.
 */
package app.model

data class ApiErrorEnvelope(
    val error: ApiError?
)
