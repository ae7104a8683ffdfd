/*
 * Bundles a real name, an id number and front and back URLs.
 */
package app.model

data class SubmitIdentityRequest(
    val realName: String,
    val idNumber: String,
    val frontUrl: String,
    val backUrl: String
)
