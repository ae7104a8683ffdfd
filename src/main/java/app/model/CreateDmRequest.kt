/*
 * Carries one target string as the body of a CreateDm request.
 */
package app.model

data class CreateDmRequest(val target: String)
